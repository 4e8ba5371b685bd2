/*
 * Reads the device's phone-number rows into one record per contact and matches saved favorites
 * against those records. loadAll queries the contacts provider's phone data table only when
 * READ_CONTACTS is granted. It groups rows by contact id and keeps each contact at the position of
 * its first row in the name-sorted results. resolvedFavorite and label take the list that loadAll
 * returns and share findFavoriteContact and matchedPhone, which try the contact id first and then
 * phone lookup keys. When nothing matches, both fall back to the favorite's own stored fields.
 */
package ru.galsatra.nsp.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

class AndroidContactBook(
    private val context: Context,
) {
    /**
     * Collects one contact while the rows are scanned. Later rows with the same id add numbers and
     * fill photo fields, and the finished record is copied into an AddressBookContact at the end.
     */
    private class MutableContact(
        val id: String,
        val displayName: String,
        val phoneNumbers: MutableList<ContactPhone>,
        var photoUri: String?,
        var photoVersion: String?,
    )

    /**
     * Only a granted READ_CONTACTS permission gives Authorized. Every other state, including a
     * denied permission, is reported as NotDetermined.
     */
    fun accessState(): ContactsAccessState {
        val granted =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS,
            ) == PackageManager.PERMISSION_GRANTED
        return if (granted) {
            ContactsAccessState.Authorized
        } else {
            ContactsAccessState.NotDetermined
        }
    }

    fun loadAll(): List<AddressBookContact> {
        // Without permission the provider is never queried. The result is also empty when the
        // query throws or returns a null cursor.
        if (accessState() != ContactsAccessState.Authorized) {
            return emptyList()
        }

        val contentResolver = context.contentResolver
        val projection =
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
            )
        // An insertion-ordered map keeps each contact where its first row appeared in the
        // case-insensitive name order of the query.
        val contacts = linkedMapOf<String, MutableContact>()
        val cursor =
            runCatching {
                contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    null,
                    null,
                    "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC",
                )
            }.getOrNull()

        cursor?.use { rows ->
            val contactIdIndex = rows.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val nameIndex = rows.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val normalizedIndex = rows.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
            val numberIndex = rows.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val typeIndex = rows.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE)
            val labelIndex = rows.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL)
            val photoUriIndex = rows.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)
            // This is the only lookup that tolerates a missing column. PHOTO_ID then yields -1,
            // which the photoId line checks.
            val photoIdIndex = rows.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID)

            while (rows.moveToNext()) {
                // Rows with a blank number are dropped entirely.
                val phoneNumber = rows.getString(numberIndex)?.trim().orEmpty()
                if (phoneNumber.isBlank()) {
                    continue
                }

                val contactId = rows.getLong(contactIdIndex).toString()
                // A missing or blank name becomes a fixed placeholder, so every contact has a
                // non-blank display name.
                val displayName = rows.getString(nameIndex)?.trim()?.ifBlank { null } ?: "Контакт"
                // When the provider gives no normalized number, normalizedPhoneNumber is applied
                // to the trimmed raw number.
                val normalized = rows.getString(normalizedIndex)?.trim()?.ifBlank { null } ?: normalizedPhoneNumber(phoneNumber)
                val type = rows.getInt(typeIndex)
                val customLabel = rows.getString(labelIndex)?.trim().orEmpty()
                val label = phoneTypeLabel(type, customLabel)
                val photoUri = rows.getString(photoUriIndex)?.trim()?.ifBlank { null }
                // photoId is empty when the column is missing or null. The version key then uses
                // only the URI. For example, a thumbnail URI U with photo id 7 gives "U:7", only
                // id 7 gives "7", and neither gives null.
                val photoId = if (photoIdIndex >= 0 && !rows.isNull(photoIdIndex)) rows.getLong(photoIdIndex).toString() else ""
                // Version key built from the thumbnail URI and the photo id.
                val photoVersion = listOfNotNull(photoUri, photoId.takeIf { it.isNotBlank() }).joinToString(":").takeIf { it.isNotBlank() }
                val phone = ContactPhone(phoneNumber, normalized, label, label)

                val existing = contacts[contactId]
                if (existing == null) {
                    contacts[contactId] =
                        MutableContact(
                            id = contactId,
                            displayName = displayName,
                            phoneNumbers = mutableListOf(phone),
                            photoUri = photoUri,
                            photoVersion = photoVersion,
                        )
                } else {
                    // Duplicates are detected by normalized number only. Two rows whose raw
                    // numbers differ in formatting but share a normalized form keep only the first
                    // row's number and label.
                    val exists = existing.phoneNumbers.any { it.normalizedNumber == phone.normalizedNumber }
                    if (!exists) {
                        existing.phoneNumbers += phone
                    }
                    // Photo fields are only filled while still null, so the first non-null value
                    // seen for a contact wins.
                    if (existing.photoUri == null && photoUri != null) {
                        existing.photoUri = photoUri
                    }
                    if (existing.photoVersion == null && photoVersion != null) {
                        existing.photoVersion = photoVersion
                    }
                }
            }
        }

        // toList copies each phone list, so the returned contacts do not share the mutable lists
        // used while scanning.
        return contacts.values.map {
            AddressBookContact(
                id = it.id,
                displayName = it.displayName,
                phoneNumbers = it.phoneNumbers.toList(),
                photoUri = it.photoUri,
                photoVersion = it.photoVersion,
            )
        }
    }

    /**
     * For a matched contact, the address book supplies the name, initials and photo. The number
     * comes from the matched phone, or from the favorite when no phone matches. An unmatched
     * favorite yields isKnown false with no photo.
     */
    fun resolvedFavorite(favorite: FavoriteContact, addressBook: List<AddressBookContact>): ResolvedContact {
        val contact = findFavoriteContact(addressBook, favorite)
        if (contact != null) {
            val phone = matchedPhone(favorite, contact)
            return ResolvedContact(
                displayName = contact.displayName,
                phoneNumber = phone?.phoneNumber ?: favorite.phoneNumber,
                initials = contact.initials,
                photoUri = contact.photoUri,
                photoVersion = contact.photoVersion,
                isKnown = true,
            )
        }

        // A blank saved name shows the number instead. Initials are still computed from the
        // original, possibly blank, saved name.
        val fallbackDisplayName = favorite.displayName.ifBlank { favorite.phoneNumber }
        return ResolvedContact(
            displayName = fallbackDisplayName,
            phoneNumber = favorite.phoneNumber,
            initials = initialsFromDisplayName(favorite.displayName),
            photoUri = null,
            photoVersion = null,
            isKnown = false,
        )
    }

    /**
     * Prefers the non-blank type label of the matched phone, then the favorite's stored label,
     * then a dash.
     */
    fun label(favorite: FavoriteContact, addressBook: List<AddressBookContact>): String {
        val contact = findFavoriteContact(addressBook, favorite)
        val role = contact?.let { matchedPhone(favorite, it)?.label?.takeIf(String::isNotBlank) }
        return role ?: favorite.label.ifBlank { "—" }
    }

    private fun findFavoriteContact(addressBook: List<AddressBookContact>, favorite: FavoriteContact): AddressBookContact? {
        // An id match wins even if that contact's numbers no longer include the favorite's number.
        addressBook.find { it.id == favorite.contactId }?.let { return it }

        val favoriteLookup = phoneLookupKey(favorite.normalizedNumber)
        val favoriteDigits = phoneLookupKey(favorite.phoneNumber)

        // Returns the first contact with any phone whose lookup key, taken from either its
        // normalized or raw number, equals the favorite's key for its normalized or raw number.
        // Blank keys are excluded, so two empty numbers never count as a match.
        return addressBook.firstOrNull { contact ->
            contact.phoneNumbers.any { phone ->
                val normalizedDigits = listOf(
                    phoneLookupKey(phone.normalizedNumber),
                    phoneLookupKey(phone.phoneNumber),
                )
                if (favoriteLookup.isNotBlank() && favoriteLookup in normalizedDigits) {
                    return@any true
                }
                favoriteDigits.isNotBlank() && favoriteDigits in normalizedDigits
            }
        }
    }

    private fun matchedPhone(favorite: FavoriteContact, contact: AddressBookContact): ContactPhone? {
        // Exact equality of normalized numbers is tried first. Lookup keys are used only if that
        // fails.
        contact.phoneNumbers.firstOrNull { it.normalizedNumber == favorite.normalizedNumber }?.let { return it }

        val candidates = listOf(
            phoneLookupKey(favorite.normalizedNumber),
            phoneLookupKey(favorite.phoneNumber),
        ).filter { it.isNotBlank() }.toSet()
        // With no usable key, no phone matches. The caller then falls back to the favorite's
        // number and stored label.
        if (candidates.isEmpty()) return null
        return contact.phoneNumbers.firstOrNull { phone ->
            val normalizedDigits = listOf(phoneLookupKey(phone.phoneNumber), phoneLookupKey(phone.normalizedNumber))
            normalizedDigits.any { it in candidates }
        }
    }

    /**
     * Maps provider phone type codes to Russian display labels. TYPE_CUSTOM and any unknown code
     * use the provider's custom label, and a blank custom label gives the same text as TYPE_OTHER.
     */
    private fun phoneTypeLabel(type: Int, custom: String): String {
        return when (type) {
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "Мобильный"
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> "Рабочий мобильный"
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "Домашний"
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "Рабочий"
            ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> "Основной"
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK -> "Факс рабочий"
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME -> "Факс домашний"
            ContactsContract.CommonDataKinds.Phone.TYPE_PAGER -> "Пейджер"
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER -> "Другой"
            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM -> custom.ifBlank { "Другой" }
            else -> custom.ifBlank { "Другой" }
        }
    }
}
