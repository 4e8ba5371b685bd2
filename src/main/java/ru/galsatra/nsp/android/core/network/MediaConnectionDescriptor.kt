/*
 * Groups one media connection's transport, endpoint, tokens, audio format, priority and latency
 * and loss budgets as one plain value.
 */
package ru.galsatra.nsp.android.core.network

data class MediaConnectionDescriptor(
    val transportKind: String,
    val endpointUrl: String,
    val authorizationToken: String,
    val audioCodec: String,
    val sampleRateHz: Int,
    val frameDurationMs: Int,
    val priority: Int,
    val rttBudgetMs: Int,
    val lossBudgetPct: Int,
    val reconnectToken: String
)
