/*
 * Names the three push delivery modes that PushDiagnostics reports.
 */
package ru.galsatra.nsp.android.feature.settings

enum class PushMode {
    Fcm,
    Polling,
    PersistentChannel,
}
