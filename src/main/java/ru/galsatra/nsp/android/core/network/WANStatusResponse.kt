/*
 * Carries a WAN status snapshot: the exit route plus presence, link state and optional details of
 * a Huawei interface.
 */
package ru.galsatra.nsp.android.core.network

data class WANStatusResponse(
    val exitRoute: String,
    val huaweiPresent: Boolean,
    val huaweiInterfaceUp: Boolean,
    val huaweiModel: String?,
    val huaweiCarrier: String?,
    val huaweiNetworkType: String?,
    val huaweiSignal: String?,
    val huaweiConnectionStatus: String?,
)

/**
 * True only if the interface is present and up and the route is non-blank and not eth0 in any
 * case, so "ETH0" gives false.
 */
fun WANStatusResponse.isUsingHuaweiAsDataExitRoute(): Boolean =
    huaweiPresent && huaweiInterfaceUp && exitRoute.isNotBlank() && !exitRoute.equals("eth0", ignoreCase = true)
