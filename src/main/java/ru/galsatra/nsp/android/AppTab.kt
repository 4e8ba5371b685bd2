/*
 * Lists the app's five tabs, each carrying a Russian title and a one-line subtitle describing what
 * the tab offers.
 */
package ru.galsatra.nsp.android

/**
 * Declaration order fixes each constant's ordinal and the order of values(), so reordering entries
 * changes both.
 */
enum class AppTab(
    val title: String,
    val subtitle: String,
) {
    Favorites(
        title = "Избранные",
        subtitle = "Быстрый доступ к важным контактам.",
    ),
    Calls(
        title = "Недавние",
        subtitle = "История входящих, исходящих и пропущенных вызовов.",
    ),
    Contacts(
        title = "Контакты",
        subtitle = "Адресная книга устройства для вызовов и SMS.",
    ),
    Keypad(
        title = "Клавиши",
        subtitle = "Набор номера и управление активным вызовом.",
    ),
    Messages(
        title = "Сообщения",
        subtitle = "SMS с удаленной SIM и уведомления pending-event.",
    ),
}
