/*
 * Describes a downloaded, verified update APK with its version and size.
 */
package ru.galsatra.nsp.android

import java.io.File

data class AndroidAppUpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val apkSizeBytes: Long,
    val apkFile: File
)
