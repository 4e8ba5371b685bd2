/*
 * Stores avatar load arguments; invoking the object passes them unchanged to
 * ContactAvatarBitmapCache.load.
 */
package ru.galsatra.nsp.android.ui

import android.content.Context

internal class ContactAvatarBitmapLoader(
    private val context: Context,
    private val uri: String,
    private val targetPx: Int,
    private val photoVersion: String?
) {
    operator fun invoke() = ContactAvatarBitmapCache.load(context, uri, targetPx, photoVersion)
}
