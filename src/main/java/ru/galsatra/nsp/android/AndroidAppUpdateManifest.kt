/*
 * Describes an APK release: version code and name, SHA-256 digest, size in bytes and download URL.
 */
package ru.galsatra.nsp.android

data class AndroidAppUpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val apkSha256: String,
    val apkSizeBytes: Long,
    val downloadUrl: String,
)
