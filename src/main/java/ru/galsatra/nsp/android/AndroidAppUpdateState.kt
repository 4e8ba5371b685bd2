/*
 * Holds update UI state: checking, installing, errors, and a dismissed version.
 */
package ru.galsatra.nsp.android

import android.content.Intent

data class AndroidAppUpdateState(
    val isChecking: Boolean = false,
    val update: AndroidAppUpdateRelease? = null,
    val isInstalling: Boolean = false,
    val errorMessage: String? = null,
    val permissionIntent: Intent? = null,
    val dismissedVersionCode: Long? = null
) {
    /**
     * Hidden only while the dismissed code matches: dismissing 42 hides 42, but 43 shows.
     */
    val visibleUpdate: AndroidAppUpdateRelease?
        get() = update?.takeIf { dismissedVersionCode == null || it.versionCode != dismissedVersionCode }
}
