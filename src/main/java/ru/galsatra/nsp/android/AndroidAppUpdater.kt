/*
 * Checks for a newer build of the running app, downloads and verifies it into the cache, and
 * launches the system installer. checkForUpdate tries a JSON manifest first and otherwise uses a
 * checksum file plus the APK itself. Both paths go through downloadApk for the SHA-256 check and
 * verifyArchivePackage for the package check. Both write the same cache file, so each download
 * replaces the last. install takes the returned file and either starts the installer or returns
 * the settings intent needed first.
 */
package ru.galsatra.nsp.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AndroidAppUpdater(
    private val context: Context,
    private val manifestUrl: String = "https://app.example/downloads/android/latest.json",
    private val apkUrl: String = "https://app.example/downloads/android/latest.apk",
    private val sha256Url: String = "https://app.example/downloads/android/latest.apk.sha256"
) {
    /**
     * Runs on the IO dispatcher because every branch does blocking network and file work; null
     * means no newer build, and failed checks throw.
     */
    suspend fun checkForUpdate(): AndroidAppUpdateRelease? = withContext(Dispatchers.IO) {
        // runCatching covers only fetching and parsing the manifest, so a missing or invalid
        // manifest falls through to the checksum path, while later failures propagate.
        runCatching { parseAndroidAppUpdateManifest(downloadText(manifestUrl), apkUrl) }
            .getOrNull()?.let { manifest ->
                if (!isNewerAndroidApkVersion(manifest.versionCode, currentVersionCode())) return@withContext null
                val apkFile = downloadApk(manifest.downloadUrl, manifest.apkSha256)
                // A size of zero or less means the manifest gave none, so the check is skipped.
                if (manifest.apkSizeBytes > 0 && apkFile.length() != manifest.apkSizeBytes) {
                    apkFile.delete()
                    throw IOException("APK size mismatch")
                }
                val packageInfo = verifyArchivePackage(apkFile)
                // Rejects a manifest whose version_code disagrees with the APK, even when the
                // checksum matched.
                if (packageInfo.androidLongVersionCode() != manifest.versionCode) {
                    apkFile.delete()
                    throw IOException("APK version mismatch")
                }
                // With blank names and code 42, the result is "42".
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
        // The whole APK must be downloaded just to learn its version, and it is deleted if not
        // newer.
        val apkFile = downloadApk(apkUrl, expectedSha256)
        val packageInfo = verifyArchivePackage(apkFile)
        val versionCode = packageInfo.androidLongVersionCode()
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

    /**
     * Started only means the installer was launched; the user still confirms and the outcome is
     * not reported here.
     */
    fun install(apkFile: File): AndroidAppUpdateInstallResult {
        if (!canRequestPackageInstalls()) {
            return AndroidAppUpdateInstallResult.PermissionRequired(installPermissionIntent())
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        // The read grant lets the installer open the content URI, and NEW_TASK is required because
        // context need not be an activity.
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME_TYPE)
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
        context.packageManager.getPackageInfo(context.packageName, 0).androidLongVersionCode()

    private fun verifyArchivePackage(apkFile: File): PackageInfo {
        @Suppress("DEPRECATION")
        val packageInfo = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?: throw IOException("downloaded file is not an APK")
        // Only an APK of this same package is offered as an update.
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
        // Clears any leftover partial download before writing.
        tempFile.delete()

        val digest = MessageDigest.getInstance("SHA-256")
        val connection = openConnection(url)
        try {
            connection.requireSuccessStream().use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Hashing while streaming means the file is read once and never re-read from
                    // disk.
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }

        val actualSha256 = digest.digest().toHex()
        // Both sides are lowercase hex, so the string comparison is exact.
        if (actualSha256 != expectedSha256) {
            tempFile.delete()
            throw IOException("APK checksum mismatch")
        }
        // The old file is removed first because renameTo may fail when the target exists.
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
            // Connect and each read time out separately, so a slow but steady download is not cut
            // off.
            connectTimeout = DOWNLOAD_TIMEOUT_MS
            readTimeout = DOWNLOAD_TIMEOUT_MS
            requestMethod = "GET"
            instanceFollowRedirects = true
            setRequestProperty("Accept", "*/*")
        }
}

private const val DOWNLOAD_TIMEOUT_MS = 20_000
private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

/**
 * Any non-2xx status throws, e.g. "HTTP 404", so an error body is never read as data.
 */
private fun HttpURLConnection.requireSuccessStream() = if (responseCode in 200..299) {
    inputStream
} else {
    throw IOException("HTTP $responseCode")
}

/**
 * Each byte becomes two lowercase digits, negative ones as unsigned: 0x0f gives "0f", -1 gives
 * "ff".
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

private fun PackageInfo.androidLongVersionCode(): Long {
    // From API 28 longVersionCode also holds versionCodeMajor in its upper 32 bits.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        longVersionCode
    } else {
        @Suppress("DEPRECATION")
        versionCode.toLong()
    }
}

/**
 * Returns the first 64-digit hex token of any line, lowercased, so a bare hash and "<hash>
 * latest.apk" both work; otherwise null.
 */
internal fun parseAndroidApkSha256(raw: String): String? {
    return raw
        .lineSequence()
        .flatMap { it.trim().split(Regex("\\s+")).asSequence() }
        .firstOrNull { it.matches(Regex("[A-Fa-f0-9]{64}")) }
        ?.lowercase(Locale.US)
}

internal fun parseAndroidAppUpdateManifest(
    raw: String,
    defaultDownloadUrl: String,
): AndroidAppUpdateManifest? {
    val json = JSONObject(raw)
    val versionCode = json.optLong("version_code", -1L)
    // Prefers apk_sha256 over sha256; with neither present the empty string parses to null.
    val sha256 = parseAndroidApkSha256(json.optString("apk_sha256", json.optString("sha256")))
    // A missing download_url uses the default, but a blank one rejects the manifest.
    val downloadUrl = json.optString("download_url", defaultDownloadUrl).takeIf { it.isNotBlank() }
    if (versionCode <= 0L || sha256 == null || downloadUrl == null) return null
    return AndroidAppUpdateManifest(
        versionCode = versionCode,
        versionName = json.optString("version_name"),
        apkSha256 = sha256,
        apkSizeBytes = json.optLong("apk_size_bytes", json.optLong("size_bytes", -1L)),
        downloadUrl = downloadUrl,
    )
}

/**
 * Strictly greater: remote 42 against installed 42 is no update.
 */
internal fun isNewerAndroidApkVersion(
    remoteVersionCode: Long,
    currentVersionCode: Long,
): Boolean = remoteVersionCode > currentVersionCode
