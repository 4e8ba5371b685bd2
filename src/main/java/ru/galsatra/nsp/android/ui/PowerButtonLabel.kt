/*
 * Power button text: Enable reads "switch on", every other action "switch off".
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.core.network.ModemControlAction

internal val ModemControlAction.label: String
    get() = if (this == ModemControlAction.Enable) "Включить" else "Выключить"
