package ru.galsatra.nsp.android.ui

/** Какую границу расписания (начало или конец) редактирует picker. */
internal enum class SchedulePickerTarget { Start, End }
