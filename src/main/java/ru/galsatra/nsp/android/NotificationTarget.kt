/*
 * Names the screens the app can open from a notification, each with its intent string.
 */
package ru.galsatra.nsp.android

enum class NotificationTarget(val wireValue: String) {
    Messages("messages"),
    Recents("recents"),
    IncomingCall("incoming_call"),
    Settings("settings"),
}
