/*
 * Marks whether a call was placed toward the local side or away from it.
 */
package ru.galsatra.nsp.android.feature.calls

enum class CallDirection {
    Inbound,
    Outbound,
}
