/*
 * Lists the four settings toggles by name.
 */
package ru.galsatra.nsp.android

enum class AndroidSettingsPreference {
    HideSmsBody,
    SilenceUnknownCallers,
    ShowFavoritesTab,
    ShowRecentsTab
}
