package ru.galsatra.nsp.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache

/**
 * Decoded contact photos by uri, size and photo version, so a changed photo is decoded again
 * while an unchanged one shows at once from memory.
 */
internal object ContactAvatarBitmapCache {
    private val bitmaps = LruCache<String, Bitmap>(MAX_ENTRIES)

    fun get(uri: String?, targetPx: Int, photoVersion: String?): Bitmap? =
        uri?.let { bitmaps.get(key(it, targetPx, photoVersion)) }

    // A photo that cannot be read or decoded gives null, and the avatar shows its initials.
    fun load(context: Context, uri: String, targetPx: Int, photoVersion: String?): Bitmap? {
        get(uri, targetPx, photoVersion)?.let { return it }
        val bitmap = runCatching { decode(context, Uri.parse(uri), targetPx) }.getOrNull() ?: return null
        bitmaps.put(key(uri, targetPx, photoVersion), bitmap)
        return bitmap
    }

    // Decodes at the smallest power-of-two sample size that keeps both sides at least targetPx.
    private fun decode(context: Context, uri: Uri, targetPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= targetPx && bounds.outHeight / (sampleSize * 2) >= targetPx) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun key(uri: String, targetPx: Int, photoVersion: String?) = "$uri|$targetPx|${photoVersion.orEmpty()}"

    private const val MAX_ENTRIES = 64
}
