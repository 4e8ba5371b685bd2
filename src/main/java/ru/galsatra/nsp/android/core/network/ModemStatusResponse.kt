package ru.galsatra.nsp.android.core.network

/**
 * Functional level and state are the only nullable fields; rssi comes as a raw value, in dBm and
 * as display text.
 */
data class ModemStatusResponse(
    val dongleName: String,
    val status: String,
    val functionalLevel: Int?,
    val functionalState: String?,
    val providerName: String,
    val subscriberNumber: String,
    val registrationStatus: String,
    val mode: String,
    val submode: String,
    val voiceCapable: Boolean,
    val smsCapable: Boolean,
    val rssi: Int,
    val rssiDbm: Int,
    val rssiDisplay: String,
    val packetDataAttached: Boolean
)
