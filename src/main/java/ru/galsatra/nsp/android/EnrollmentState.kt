/*
 * Immutable enrollment inputs and outcome; the defaults describe an unenrolled device, with empty
 * strings and polling push mode.
 */
package ru.galsatra.nsp.android

import ru.galsatra.nsp.android.core.network.AndroidPushMode

data class EnrollmentState(
    val backendBaseUrl: String = "",
    val enrollmentKitId: String = "",
    val enrollmentToken: String = "",
    val tlsPins: String = "",
    val deviceId: String = "",
    val pushMode: AndroidPushMode = AndroidPushMode.Polling,
    val status: EnrollmentStatus = EnrollmentStatus.NotEnrolled,
    val message: String = "Устройство не зарегистрировано",
)
