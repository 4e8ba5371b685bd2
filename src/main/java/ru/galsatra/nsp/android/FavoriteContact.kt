/*
 * Holds one contact phone entry; id joins contactId and normalizedNumber with a pipe.
 */
package ru.galsatra.nsp.android

data class FavoriteContact(
    val contactId: String,
    val displayName: String,
    val phoneNumber: String,
    val normalizedNumber: String,
    val label: String,
) {
    val id: String
        get() = "$contactId|$normalizedNumber"
}
