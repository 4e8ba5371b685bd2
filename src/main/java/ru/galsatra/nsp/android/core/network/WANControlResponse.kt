/*
 * Plain data holder pairing an action string with an interface name and a state string.
 */
package ru.galsatra.nsp.android.core.network

data class WANControlResponse(
    val action: String,
    val interfaceName: String,
    val state: String,
)
