@file:JvmName("DebugEnrollmentReceiverKt")

package ru.galsatra.nsp.android

import ru.galsatra.nsp.android.core.network.AndroidPushMode

// The debug value is currently ignored; debug enrollment always uses polling.
internal fun AndroidPushMode.Companion.fromDebugValue(value: String?): AndroidPushMode {
    return AndroidPushMode.Polling
}
