/*
 * Holds a modem status snapshot and derives display labels from it through extension properties.
 * Raw strings are trimmed and lowercased before substring matching. isModemEnabled feeds both
 * registrationBadgeLabel and functionalStateLabel, so changing it changes both of them. Several
 * labels fall back to the raw text or a fixed default.
 */
package ru.galsatra.nsp.android.core.network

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

/**
 * A non-null functionalLevel decides alone, with only 1 meaning enabled; otherwise the modem
 * counts as enabled unless the state or status text says disabled.
 */
val ModemStatusResponse.isModemEnabled: Boolean
    get() = functionalLevel?.let { it == 1 } ?: run {
        val normalizedFunctionalState = functionalState.orEmpty().trim().lowercase()
        val reportsDisabled =
            normalizedFunctionalState.contains("rf disabled") || normalizedFunctionalState.contains("minimum functionality") ||
                status.trim().lowercase().contains("disabled")
        !reportsDisabled
    }

/**
 * Matches any of three keywords anywhere in the normalized status.
 */
val ModemStatusResponse.isRegisteredOnNetwork: Boolean
    get() = registrationStatus.trim().lowercase().let { normalized ->
        normalized.contains("registered") || normalized.contains("home") || normalized.contains("roaming")
    }

/**
 * A null or blank state falls back to a label from isModemEnabled.
 */
val ModemStatusResponse.functionalStateLabel: String
    get() = functionalState
        ?.takeIf(String::isNotBlank)
        ?: if (isModemEnabled) "Full functionality" else "Disabled"

val ModemStatusResponse.networkTypeLabel: String
    get() {
        val normalizedMode = mode.trim().lowercase()
        val normalizedSubmode = submode.trim().lowercase()
        // Both fields are searched together, so a keyword in either one matches.
        val combined = "$normalizedMode $normalizedSubmode".trim()
        return when {
            // Branch order sets priority: mode 'LTE' with submode '5G NR' yields 5G, since that
            // check runs first.
            combined.isBlank() || combined.contains("no service") -> "Нет сети"
            combined.contains("5g") || combined.contains("nr") -> "5G"
            combined.contains("lte") || combined.contains("e-utran") -> "LTE"
            combined.contains("wcdma") || combined.contains("umts") || combined.contains("hspa") || combined.contains("3g") -> "3G"
            combined.contains("edge") || combined.contains("gprs") || combined.contains("gsm") || combined.contains("2g") -> "2G"
            // Unmatched text returns the raw submode before the mode.
            submode.isNotBlank() -> submode
            mode.isNotBlank() -> mode
            else -> "Неизвестно"
        }
    }

val ModemStatusResponse.registrationBadgeLabel: String
    get() = when {
        // Off overrides any registration text.
        !isModemEnabled -> "Off"
        registrationStatus.trim().lowercase().let { normalized ->
            normalized.contains("registered") || normalized.contains("home")
        } -> "Registered"
        registrationStatus.trim().lowercase().contains("roaming") -> "Roaming"
        registrationStatus.trim().lowercase().contains("search") -> "Searching"
        registrationStatus.isNotBlank() -> registrationStatus
        else -> "Unknown"
    }

val ModemStatusResponse.signalQualityLabel: String
    get() {
        // A non-zero dBm picks the thresholds below and also becomes the suffix.
        val normalizedRssiDbm = rssiDbm.takeIf { it != 0 }
        // A zero dBm value means it is unavailable, so the raw RSSI level is used instead
        val bars = when {
            rssiDbm != 0 -> when {
                rssiDbm >= -85 -> 4
                rssiDbm >= -95 -> 3
                rssiDbm >= -105 -> 2
                rssiDbm >= -112 -> 1
                else -> 0
            }
            // For example, rssi 12 gives three bars.
            rssi >= 16 -> 4
            rssi >= 10 -> 3
            rssi >= 5 -> 2
            rssi >= 1 -> 1
            else -> 0
        }.coerceIn(0, 4)
        val bar = "●".repeat(bars) + "○".repeat(4 - bars)
        // The suffix prefers dBm, then a non-blank rssiDisplay; for example, rssiDbm -90 yields
        // '●●●○ (-90 dBm)'.
        val suffix = normalizedRssiDbm?.let { "$it dBm" } ?: rssiDisplay.ifBlank { null }
        return suffix?.let { "$bar ($it)" } ?: bar
    }
