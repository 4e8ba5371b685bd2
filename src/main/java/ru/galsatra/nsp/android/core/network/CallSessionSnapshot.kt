/*
 * Immutable value that holds one call session's parties, state, string timestamps and an optional
 * media connection.
 */
package ru.galsatra.nsp.android.core.network

/**
 * Only id, direction, remoteNumber, state and updatedAt must be given; every other string defaults
 * to empty and mediaConnection defaults to null, so a snapshot can be built from partial data.
 */
data class CallSessionSnapshot(
    val id: String,
    val direction: String,
    val remoteNumber: String,
    val remoteDisplayName: String = "",
    val localNumber: String = "",
    val dongleName: String = "",
    val voiceBackendMode: String = "",
    val state: String,
    val endReason: String = "",
    val createdAt: String = "",
    val acceptedAt: String = "",
    val mediaConnectedAt: String = "",
    val endedAt: String = "",
    val updatedAt: String,
    val legacyDirection: String = "",
    val legacyState: String = "",
    val legacyActiveLeg: String = "",
    val callerNumber: String = "",
    val callerDisplayName: String = "",
    val calledNumber: String = "",
    val mediaConnection: MediaConnectionSet? = null,
)
