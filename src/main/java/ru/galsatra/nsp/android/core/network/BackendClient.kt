package ru.galsatra.nsp.android.core.network

/**
 * A suspending client for the backend API. Call-session methods address a session by callId and
 * return its updated snapshot, except sendCallSessionDtmf. Pending events are scoped to a
 * deviceId: they are listed or fetched, then acknowledged by eventId.
 */
interface BackendClient {
    suspend fun getWanStatus(): WANStatusResponse
    suspend fun controlWan(action: WanControlAction): WANControlResponse
    suspend fun getModemStatus(): ModemStatusResponse
    suspend fun getModemSchedule(): ModemScheduleResponse
    suspend fun updateModemSchedule(schedule: ModemScheduleRequest): ModemScheduleResponse
    suspend fun controlModem(action: ModemControlAction): ModemControlResponse
    suspend fun createOutgoingCallSession(remoteNumber: String): CallSessionSnapshot
    suspend fun getCallSession(callId: String): CallSessionSnapshot
    suspend fun acceptCallSession(callId: String): CallSessionSnapshot
    suspend fun sendCallSessionDtmf(callId: String, digits: String)
    suspend fun rejectCallSession(callId: String): CallSessionSnapshot
    suspend fun hangupCallSession(callId: String): CallSessionSnapshot
    suspend fun listActiveCallSessions(): List<CallSessionSnapshot>
    suspend fun sendSMS(remoteNumber: String, body: String): SMSMessageSnapshot
    suspend fun listEnrolledDevices(): List<EnrolledDeviceRecord>
    suspend fun revokeEnrolledDevice(id: String)
    suspend fun enrollDevice(request: DeviceEnrollmentRequest): DeviceEnrollmentResponse
    suspend fun listPendingEvents(deviceId: String): List<PendingEventEnvelope>
    suspend fun getPendingEvent(deviceId: String, eventId: String): PendingEventEnvelope
    suspend fun ackPendingEvent(deviceId: String, eventId: String)
    suspend fun rotateAuthToken(): RotatedAuthTokenResponse
}
