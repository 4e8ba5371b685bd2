/*
 * Plain record of a blocked number, its id, its normalized key and an addedAt Long.
 */
package ru.galsatra.nsp.android.core.storage

data class BlockedNumber(
    val id: String,
    val number: String,
    val normalizedKey: String,
    val addedAt: Long,
)
