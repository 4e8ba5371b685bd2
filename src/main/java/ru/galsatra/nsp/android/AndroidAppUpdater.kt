package ru.galsatra.nsp.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidAppUpdater(
    private val context: Context,
    private val manifestUrl: String = "https://app.example/downloads/android/latest.json",
    private val apkUrl: String = "https://app.example/downloads/android/latest.apk",
    private val sha256Url: String = "https://app.example/downloads/android/latest.apk.sha256"
) {
    suspend fun checkForUpdate(): AndroidAppUpdateRelease? = withContext(Dispatchers.IO) {
        // Any failure fetching or parsing the manifest yields null and falls through to the
        // checksum path below.
        runCatching { parseAndroidAppUpdateManifest(downloadText(manifestUrl), apkUrl) }
            .getOrNull()?.let { manifest ->
                if (!isNewerAndroidApkVersion(manifest.versionCode, currentVersionCode())) return@withContext null
                val apkFile = downloadApk(manifest.downloadUrl, manifest.apkSha256)
                // A size of zero or less in the manifest means unknown, so the length check is
                // skipped.
                if (manifest.apkSizeBytes > 0 && apkFile.length() != manifest.apkSizeBytes) {
                    apkFile.delete()
                    throw IOException("APK size mismatch")
                }
                val packageInfo = verifyArchivePackage(apkFile)
                if (androidLongVersionCode(packageInfo) != manifest.versionCode) {
                    apkFile.delete()
                    // The archive's own version code must match the manifest, so a manifest cannot
                    // advertise a version the APK does not carry.
                    throw IOException("APK version mismatch")
                }
                val versionName = manifest.versionName
                    .ifBlank { packageInfo.versionName.orEmpty() }
                    .ifBlank { manifest.versionCode.toString() }
                return@withContext AndroidAppUpdateRelease(
                    versionCode = manifest.versionCode,
                    versionName = versionName,
                    apkSizeBytes = apkFile.length(),
                    apkFile = apkFile
                )
            }

        // Without a usable manifest, fall back to the checksum file and the APK itself.
        val expectedSha256 = parseAndroidApkSha256(downloadText(sha256Url))
            ?: throw IOException("invalid APK checksum response")
        val apkFile = downloadApk(apkUrl, expectedSha256)
        val packageInfo = verifyArchivePackage(apkFile)
        val versionCode = androidLongVersionCode(packageInfo)
        // In the fallback path the version is only known after the full download, so an APK that
        // is not newer is deleted here.
        if (!isNewerAndroidApkVersion(versionCode, currentVersionCode())) {
            apkFile.delete()
            return@withContext null
        }
        AndroidAppUpdateRelease(
            versionCode = versionCode,
            versionName = packageInfo.versionName.orEmpty().ifBlank { versionCode.toString() },
            apkSizeBytes = apkFile.length(),
            apkFile = apkFile
        )
    }

    fun install(apkFile: File): AndroidAppUpdateInstallResult {
        // Without the unknown-sources permission no install intent is sent; the caller gets the
        // settings intent to show instead.
        if (!canRequestPackageInstalls()) {
            return AndroidAppUpdateInstallResult.PermissionRequired(installPermissionIntent())
        }
        // The authority must match the FileProvider declared for this package, and the provider
        // must expose the cache's app_updates folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .also(context::startActivity)
        return AndroidAppUpdateInstallResult.Started
    }

    fun canRequestPackageInstalls(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    private fun installPermissionIntent(): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun currentVersionCode(): Long =
        androidLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    private fun verifyArchivePackage(apkFile: File): PackageInfo {
        @Suppress("DEPRECATION")
        val packageInfo = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?: throw IOException("downloaded file is not an APK")
        // An archive for a different package is rejected and deleted; a file that is not an APK at
        // all is left in place.
        if (packageInfo.packageName != context.packageName) {
            apkFile.delete()
            throw IOException("APK package mismatch: ${packageInfo.packageName}")
        }
        return packageInfo
    }

    private fun downloadApk(url: String, expectedSha256: String): File {
        val updateDirectory = File(context.cacheDir, "app_updates").apply { mkdirs() }
        val apkFile = File(updateDirectory, "latest.apk")
        val tempFile = File(updateDirectory, "latest.apk.tmp")
        // A leftover partial file from an interrupted download is removed so bytes are never
        // appended to stale data.
        tempFile.delete()

        val digest = MessageDigest.getInstance("SHA-256")
        val connection = openConnection(url)
        try {
            connection.requireSuccessStream().use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        // Hashing while writing avoids reading the file a second time; the digest
                        // covers exactly the bytes stored.
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }

        val actualSha256 = digest.digest().toHex()
        // The comparison is exact string equality, so the expected value must be in the same hex
        // form and letter case that toHex produces.
        if (actualSha256 != expectedSha256) {
            tempFile.delete()
            throw IOException("APK checksum mismatch")
        }
        // The old APK is deleted first because renameTo may fail when the target exists; the
        // cached copy is only replaced after the checksum passes.
        if (apkFile.exists() && !apkFile.delete()) {
            tempFile.delete()
            throw IOException("could not replace cached APK")
        }
        if (!tempFile.renameTo(apkFile)) {
            tempFile.delete()
            throw IOException("could not store cached APK")
        }
        return apkFile
    }

    private fun downloadText(url: String): String {
        val connection = openConnection(url)
        return try {
            connection.requireSuccessStream().use { input ->
                input.bufferedReader().use { it.readText() }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun openConnection(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds: 20 seconds to connect and 20 seconds of silence
            // between reads.
            connectTimeout = 20_000
            readTimeout = 20_000
            requestMethod = "GET"
            instanceFollowRedirects = true
            setRequestProperty("Accept", "*/*")
        }
}
