/*
 * Push delivery modes; the empty companion lets wire-value parsing attach as an extension.
 */
package ru.galsatra.nsp.android.core.network

enum class AndroidPushMode {
    Fcm,
    Polling,
    PersistentChannel,
    ;

    companion object
}
