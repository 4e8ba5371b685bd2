package ru.galsatra.nsp.android

import android.content.pm.PackageInfo
import android.os.Build
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.Locale
import org.json.JSONObject

private const val ANDROID_UPDATE_MANIFEST_URL = "https://updates.example/downloads/android/latest.json"
private const val ANDROID_UPDATE_SHA256_URL = "https://updates.example/downloads/android/latest.apk.sha256"
private const val ANDROID_UPDATE_APK_URL = "https://updates.example/downloads/android/latest.apk"
private const val DOWNLOAD_TIMEOUT_MS = 20_000
private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

/**
 * Any status outside 2xx becomes an IOException carrying the code, so callers never read an error
 * body as update data.
 */
private fun HttpURLConnection.requireSuccessStream() = if (responseCode in 200..299) {
    inputStream
} else {
    throw IOException("HTTP $responseCode")
}

private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

private fun PackageInfo.androidLongVersionCode(): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        longVersionCode
    } else {
        @Suppress("DEPRECATION")
        versionCode.toLong()
    }
}

/**
 * Takes the first whitespace-separated token that is exactly 64 hex digits, so "<hash>
 * latest.apk" lines work; returns null when none is found, lowercased for comparison with toHex
 * output.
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
    // "apk_sha256" wins over "sha256"; a missing or malformed hash rejects the whole manifest.
    val sha256 = parseAndroidApkSha256(json.optString("apk_sha256", json.optString("sha256")))
    val downloadUrl = json.optString("download_url", defaultDownloadUrl).takeIf { it.isNotBlank() }
    // A manifest is usable only with a positive version code, a valid hash and a non-blank URL;
    // anything else yields null rather than a partial update.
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
 * Equal codes are not newer, so reinstalling the same build is never offered.
 */
internal fun isNewerAndroidApkVersion(
    remoteVersionCode: Long,
    currentVersionCode: Long,
): Boolean = remoteVersionCode > currentVersionCode
