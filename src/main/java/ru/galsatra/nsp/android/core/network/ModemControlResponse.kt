/*
 * Holds an action, a dongle name and a state, all as strings.
 */
package ru.galsatra.nsp.android.core.network

data class ModemControlResponse(
    val action: String,
    val dongleName: String,
    val state: String
)
