package ru.galsatra.nsp.android.core.storage

interface DeviceConfigStore {
    suspend fun current(): DeviceConfig?
    suspend fun save(config: DeviceConfig)
    suspend fun markDeauthorized()
    suspend fun clear()
}
