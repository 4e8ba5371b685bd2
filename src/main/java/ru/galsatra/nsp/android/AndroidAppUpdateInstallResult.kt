/*
 * Results of starting an app update install.
 */
package ru.galsatra.nsp.android

import android.content.Intent

sealed interface AndroidAppUpdateInstallResult {
    data object Started : AndroidAppUpdateInstallResult

    /**
     * The alternative to Started, carrying an Intent for the caller to handle.
     */
    data class PermissionRequired(
        val intent: Intent,
    ) : AndroidAppUpdateInstallResult
}
