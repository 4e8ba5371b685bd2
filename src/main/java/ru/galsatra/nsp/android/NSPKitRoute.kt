package ru.galsatra.nsp.android

/**
 * What the kit resolver answers: the kit's backend and the secret that enrolls a device there.
 */
data class NSPKitRoute(
    val backendUrl: String,
    val enrollmentSecret: String,
)
