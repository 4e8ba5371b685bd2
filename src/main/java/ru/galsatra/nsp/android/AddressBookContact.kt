/*
 * Represents one address-book entry with its phone numbers and an optional photo reference.
 */
package ru.galsatra.nsp.android

data class AddressBookContact(
    val id: String,
    val displayName: String,
    val phoneNumbers: List<ContactPhone>,
    val photoUri: String?,
    val photoVersion: String? = null,
) {
    /**
     * Recomputed from displayName on every read.
     */
    val initials: String
        get() = initialsFromDisplayName(displayName)

    /**
     * The first number in list order, or null when the list is empty.
     */
    val primaryPhone: ContactPhone?
        get() = phoneNumbers.firstOrNull()
}
