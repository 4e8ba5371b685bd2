/*
 * Immutable pairing of a phone number, its normalized form, and two labels.
 */
package ru.galsatra.nsp.android

data class ContactPhone(
    val phoneNumber: String,
    val normalizedNumber: String,
    val label: String,
    val displayLabel: String,
)
