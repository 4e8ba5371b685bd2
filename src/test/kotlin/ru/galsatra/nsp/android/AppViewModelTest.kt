package ru.galsatra.nsp.android

import android.app.Application
import android.app.role.RoleManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.galsatra.nsp.android.core.network.HttpBackendClient
import ru.galsatra.nsp.android.core.network.ModemControlAction
import ru.galsatra.nsp.android.core.network.ModemScheduleRequest
import ru.galsatra.nsp.android.core.network.WanControlAction
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore
import ru.galsatra.nsp.android.core.storage.SettingsPreferencesStore
import ru.galsatra.nsp.stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val stub = BackendStub().start()
    private lateinit var viewModel: AppViewModel
    private val state get() = viewModel.state.value

    @Before
    fun enroll() {
        viewModel = AppViewModel(app)
        viewModel.enrollWith(stub)
    }

    @After
    fun stopStub() = stub.stop()

    @Test
    fun enrollsWithTheKitAndShowsAWrongPassword() {
        assertEquals(EnrollmentStatus.Enrolled, state.enrollment.status)
        assertEquals(stub.devices.single().id, state.enrollment.deviceId)
        assertEquals(stub.devices.single().token, runBlocking { AndroidDeviceConfigStore(app).current()!!.authToken })

        viewModel.clearEnrollment()
        awaitTrue("enrollment cleared") { state.enrollment.deviceId.isBlank() }
        assertNull(runBlocking { AndroidDeviceConfigStore(app).current() })
        viewModel.enrollWith(stub, kitPassword = "wrong")
        assertEquals(EnrollmentStatus.Failed, state.enrollment.status)
        assertTrue(state.enrollment.message, state.enrollment.message.contains("401"))
    }

    @Test
    fun placesAnOutgoingCallThroughToHangup() {
        viewModel.startOutgoingCall("+7 916 123-45-67")
        awaitTrue("call active") { state.activeCall?.state == "active" }
        val callId = state.activeCall!!.id
        assertEquals("+79161234567", stub.session(callId)!!.remoteNumber)
        viewModel.sendActiveCallDtmf("5")
        awaitTrue("dtmf sent") { state.activeCall?.lastDtmfDigit == "5" }
        assertEquals("5", stub.session(callId)!!.dtmfDigits)
        viewModel.toggleActiveCallMicrophoneMute()
        assertTrue(state.activeCall!!.isMicrophoneMuted)
        viewModel.hangupActiveCall()
        awaitTrue("call cleared") { state.activeCall == null }
        assertEquals("ended", stub.session(callId)!!.state)
        assertEquals(AppTab.Calls, state.selectedTab)
        assertTrue(state.recentCalls.any { it.id == callId && it.isOutgoing })
    }

    @Test
    fun pollingClearsACallTheFarSideEnded() {
        viewModel.startOutgoingCall("+79161234567")
        awaitTrue("call active") { state.activeCall?.state == "active" }
        stub.endCallFromFarSide(state.activeCall!!.id)
        awaitTrue("call cleared by polling") { state.activeCall == null }
    }

    @Test
    fun refusesAnEmptyNumberAndSendsAnSms() {
        viewModel.startOutgoingCall(" - ")
        assertEquals("Номер для вызова пустой", state.lastError)
        assertNull(state.activeCall)

        viewModel.sendSMS("+7 916 123-45-67", " Привет ")
        awaitTrue("sms stored") { state.recentMessages.isNotEmpty() }
        assertEquals("Привет", stub.sentSms.single().body)
        assertEquals("+79161234567", state.recentMessages.single().remoteNumber)
    }

    @Test
    fun blocksAndUnblocksANumberAndSyncsThePolicy() {
        fun syncedKeys() = stub.devices.single().enrollment.optJSONArray("blocked_lookup_keys") ?: JSONArray()
        viewModel.addBlockedNumber("+7 (916) 123-45-67")
        awaitTrue("blocked number in state") { state.blockedNumbers.isNotEmpty() }
        assertEquals("9161234567", state.blockedNumbers.single().normalizedKey)
        awaitTrue("policy synced") { syncedKeys().toString() == "[\"9161234567\"]" }

        viewModel.removeBlockedNumber(state.blockedNumbers.single().id)
        awaitTrue("unblocked") { state.blockedNumbers.isEmpty() && syncedKeys().length() == 0 }

        viewModel.addBlockedNumber("abc")
        assertEquals("Номер блокировки пустой", state.lastError)

        // A connection check with the kit out of reach ends as a failure that can be retried.
        stub.stop()
        viewModel.checkEnrollment()
        awaitTrue("check failed") { state.enrollment.status == EnrollmentStatus.Failed }
    }

    @Test
    fun settingsSwitchesAreStoredAppliedAndHideTabs() {
        viewModel.selectTab(AppTab.Calls)
        viewModel.updateSettingsPreference(AndroidSettingsPreference.ShowRecentsTab, false)
        viewModel.updateSettingsPreference(AndroidSettingsPreference.ShowFavoritesTab, false)
        viewModel.updateSettingsPreference(AndroidSettingsPreference.HideSmsBody, true)
        viewModel.updateSettingsPreference(AndroidSettingsPreference.SilenceUnknownCallers, true)
        assertEquals(listOf(AppTab.Contacts, AppTab.Keypad, AppTab.Messages), state.visibleTabs())
        assertEquals(AppTab.Contacts, state.selectedTab)
        assertTrue(state.smsNotificationsHideMessageBody && state.silenceUnknownCallers)
        awaitTrue("silencing synced") { stub.devices.single().enrollment.optBoolean("silence_unknown_callers") }
        awaitTrue("switches stored") {
            val stored = runBlocking { SettingsPreferencesStore(app).current() }
            !stored.showsRecentsTab && !stored.showsFavoritesTab && stored.smsHideMessageBody && stored.silenceUnknownCallers
        }
    }

    @Test
    fun readsAndControlsTheModemAndItsSchedule() {
        viewModel.refreshModemStatus()
        awaitTrue("modem status") { state.modemStatus != null && !state.isLoadingModemStatus }
        viewModel.controlModem(ModemControlAction.Disable)
        awaitTrue("modem disabled") { !stub.modemEnabled && !state.isPerformingModemAction }
        viewModel.controlModem(ModemControlAction.Restart)
        awaitTrue("modem restarted") { stub.modemRestarts == 1 && !state.isPerformingModemAction }

        viewModel.updateModemSchedule(ModemScheduleRequest(enabled = true, timezone = "Europe/Moscow", startMinuteOfDay = 480, endMinuteOfDay = 1320))
        awaitTrue("schedule saved") { state.modemSchedule?.startMinuteOfDay == 480 && !state.isSavingModemSchedule }
        assertEquals(1320, stub.modemSchedule.endMinuteOfDay)
        viewModel.refreshModemSchedule()
        awaitTrue("schedule read") { !state.isLoadingModemSchedule }
        assertEquals("Europe/Moscow", state.modemSchedule!!.timezone)
    }

    @Test
    fun readsAndControlsTheWan() {
        viewModel.refreshWanStatus()
        awaitTrue("wan status") { state.wanStatus != null && !state.isLoadingWanStatus }
        viewModel.controlWan(WanControlAction.Disable)
        awaitTrue("wan disabled") { !stub.wanEnabled && !state.isPerformingWanAction && state.wanStatus?.exitRoute == "eth0" }
    }

    @Test
    fun reportsTheCallerIdRole() {
        viewModel.refreshCallerIdStatus()
        awaitTrue("role read") { state.callerIdSnapshot.checkedAtMillis > 0 }
        assertFalse(state.callerIdSnapshot.isCallScreeningRoleHeld)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        viewModel.refreshCallerIdStatus()
        awaitTrue("role held") { state.callerIdSnapshot.isCallScreeningRoleHeld }
    }

    @Test
    fun keepsFavoritesInOrder() {
        val phone = ContactPhone("+7 916 123-45-67", "+79161234567", "мобильный", "мобильный")
        val anna = AddressBookContact("1", "Анна", listOf(phone), null)
        val boris = AddressBookContact("2", "Борис", listOf(phone.copy(normalizedNumber = "+79160000000")), null)
        viewModel.addFavorite(anna, anna.phoneNumbers.single())
        viewModel.addFavorite(boris, boris.phoneNumbers.single())
        viewModel.moveFavorite(0, 1)
        assertEquals(listOf("Борис", "Анна"), AppViewModel(app).state.value.favorites.map { it.displayName })
        assertTrue(viewModel.isFavorite("1", "+79161234567"))
        viewModel.removeFavorite(state.favorites.first())
        assertEquals(listOf("Анна"), FavoritesStore(app).load().map { it.displayName })
    }

    @Test
    fun aRevokedDeviceIsSignedOutWithItsNotice() {
        val device = stub.devices.single()
        runBlocking { HttpBackendClient(stub.baseUrl, device.token).revokeEnrolledDevice(device.id) }
        viewModel.refreshModemStatus()
        awaitTrue("revocation notice") { state.authorizationRevocationMessage != null }
        assertTrue(state.enrollment.deviceId.isBlank())
        assertFalse(state.isLoadingModemStatus)
        awaitTrue("credentials blanked") { runBlocking { AndroidDeviceConfigStore(app).current()?.authToken } == "" }
        val restarted = AppViewModel(app)
        awaitTrue("stored enrollment read") { restarted.state.value.hasLoadedEnrollment }
        assertEquals(EnrollmentStatus.NotEnrolled, restarted.state.value.enrollment.status)
        viewModel.clearAuthorizationRevocationNotice()
        assertNull(state.authorizationRevocationMessage)
    }
}
