/*
 * Names the three outputs a call can use, each with a display title.
 */
package ru.galsatra.nsp.android

enum class AndroidAudioRoute(val title: String) {
    Earpiece("Телефон"),
    Speaker("Динамик"),
    Bluetooth("Bluetooth"),
}
