/*
 * Holds one SMS message record, with its direction, status and timestamps kept as unparsed
 * strings.
 */
package ru.galsatra.nsp.android.core.network

data class SMSMessageSnapshot(
    val id: String,
    val direction: String,
    val remoteNumber: String,
    val dongleName: String,
    val body: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
)
