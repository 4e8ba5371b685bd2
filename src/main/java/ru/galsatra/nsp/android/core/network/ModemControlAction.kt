/*
 * Lists three modem control actions, each paired with a lowercase string.
 */
package ru.galsatra.nsp.android.core.network

enum class ModemControlAction(val wireValue: String) {
    Disable("disable"),
    Enable("enable"),
    Restart("restart")
}
