/*
 * Enumerates three WAN control actions, each paired with its lowercase wireValue string.
 */
package ru.galsatra.nsp.android.core.network

enum class WanControlAction(val wireValue: String) {
    Disable("disable"),
    Enable("enable"),
    Restart("restart"),
}
