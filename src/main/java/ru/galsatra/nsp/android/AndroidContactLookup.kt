/*
 * Looks up one phone number in the device contacts through the PhoneLookup filter URI and returns
 * the first row's display name and photo URI. resolvePhoneNumber returns null for blank input, a
 * missing READ_CONTACTS permission, a null cursor, no rows, or a row with neither a name nor a
 * photo. displayNameForPhoneNumber only reads the name from that result.
 */
package ru.galsatra.nsp.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

class AndroidContactLookup(
    private val context: Context,
) {
    fun displayNameForPhoneNumber(number: String): String? = resolvePhoneNumber(number)?.displayName

    fun resolvePhoneNumber(number: String): ResolvedAndroidContact? {
        val trimmed = number.trim()
        if (trimmed.isBlank()) return null

        val granted =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS,
            ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return null

        val uri =
            Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(trimmed),
            )
        val projection =
            arrayOf(
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_URI,
            )
        val cursor = context.contentResolver.query(uri, projection, null, null, null) ?: return null
        cursor.use { rows ->
            if (!rows.moveToFirst()) return null
            // Indexes 0 and 1 follow the projection order, with the name first and the photo
            // second.
            val displayName = rows.getString(0)?.ifBlank { null }
            val photoUri = rows.getString(1)?.ifBlank { null }
            // A row with only a photo still resolves, with an empty display name.
            if (displayName == null && photoUri == null) return null
            return ResolvedAndroidContact(
                displayName = displayName.orEmpty(),
                photoUri = photoUri,
            )
        }
    }
}
