/*
 * Drives background delivery through the app's services under Robolectric, against a BackendStub
 * that is started for each test instance. Enrollment starts the listener service. Backend events
 * become notifications, Telecom connections, stored records and acknowledgements, and notification
 * actions feed back into the backend. Started services are run by hand through runStartedService,
 * which records each controller so that stop can destroy it. Pending events are pulled through
 * reconcile, which blocks until the sync returns so that the assertions see its result.
 */
package ru.galsatra.nsp.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telecom.Connection
import android.telecom.TelecomManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore
import ru.galsatra.nsp.stub.backend.BackendStub

/** Calls and messages reaching the phone in the background: the listener, pending events, call actions, debug enrollment. */
@RunWith(RobolectricTestRunner::class)
class BackgroundDeliveryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = BackendStub().start()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val services = mutableListOf<ServiceController<*>>()

    @After
    fun stop() {
        services.forEach { it.destroy() }
        stub.stop()
    }

    private fun runStartedService() = runNextStartedService().also(services::add).get()

    /**
     * EXTRA_TEXT may be absent, and calling toString on the null then gives the string "null"
     * rather than throwing.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun reconcile() = runBlocking { PendingEventSyncer(app).reconcileAll() }

    @Test
    fun theListenerRingsAnIncomingCallAndItsAnswerActionJoinsIt() {
        val viewModel = AppViewModel(app).apply { enrollWith(stub) }
        assertEquals(NoGmsCallListenerService::class.java, runStartedService().javaClass)
        // Robolectric grants no full-screen intents, so the call rings as the notification.
        val call = stub.ringIncomingCall("+79161234567")
        // The ringing notification's id is the call id's hashCode, so the test finds it directly.
        awaitTrue("incoming-call notification") { notifications.getNotification(call.id.hashCode()) != null }
        val ringing = notifications.getNotification(call.id.hashCode())
        assertEquals("+79161234567", ringing.text())
        // Keys each action by the action string of the intent saved in its PendingIntent, so the
        // next assertion checks for exactly answer and reject.
        val actions = ringing.actions.associateBy { shadowOf(it.actionIntent).savedIntent.action }
        assertEquals(setOf(NspCallActionService.ACTION_ANSWER, NspCallActionService.ACTION_REJECT), actions.keys)

        // Telecom creates the call's connection, which asks for the call screen.
        val connection = telecom.allowIncomingCall(telecom.onlyIncomingCall)!!
        assertEquals(Connection.STATE_RINGING, connection.state)
        connection.onShowIncomingCallUi()
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        assertEquals(call.id, screen.getStringExtra(EXTRA_CALL_SESSION_ID))

        // Sending the PendingIntent only records a start of NspCallActionService under
        // Robolectric; runStartedService then actually runs it.
        actions.getValue(NspCallActionService.ACTION_ANSWER).actionIntent.send()
        runStartedService()
        awaitTrue("call answered") { notifications.getNotification(22001)?.text() == "Разговор активен" }
        assertEquals("active", stub.session(call.id)!!.state)
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        assertNull(notifications.getNotification(call.id.hashCode()))

        viewModel.clearEnrollment()
        // peekNextStartedService leaves the intent queued, so the wait can poll it repeatedly.
        // Clearing enrollment must ask the listener to stop.
        awaitTrue("listener stopped") { shadowOf(app).peekNextStartedService()?.action?.endsWith("STOP_NO_GMS_LISTENER") == true }
    }

    @Test
    fun anIncomingSmsIsStoredNotifiedAndAcknowledgedUnlessItsThreadIsOpen() {
        AppViewModel(app).enrollWith(stub)
        val sms = stub.deliverIncomingSms("+79161234567", "Привет")
        // The first SMS goes the whole way: it is stored locally, notified with its body, and
        // acknowledged to the backend by its id.
        reconcile()
        val stored = LocalCallTimelineStore(app).loadRecentMessages().single()
        assertEquals(sms.id, stored.id)
        assertEquals(listOf("Привет"), notifications.allNotifications.map { it.text() })
        assertEquals(listOf(sms.id), stub.ackedEvents.map { it.entityId })

        // The finally clears the open thread even if reconcile throws, so the mark does not
        // outlast this test.
        NspRuntimeEvents.setActiveMessageThread(stored.threadKey)
        try {
            stub.deliverIncomingSms("+79161234567", "Ещё")
            reconcile()
        } finally {
            NspRuntimeEvents.clearActiveMessageThread(stored.threadKey)
        }
        // With its thread open, the second SMS is still stored and acknowledged, but no second
        // notification appears.
        assertEquals(2, LocalCallTimelineStore(app).loadRecentMessages().size)
        assertEquals(2, stub.ackedEvents.size)
        assertEquals(1, notifications.size())
    }

    @Test
    fun aMissedCallLandsInRecents() {
        AppViewModel(app).enrollWith(stub)
        val call = stub.recordMissedCall("+79161234567")
        reconcile()
        // single with a predicate fails unless exactly one stored call has this id.
        assertTrue(LocalCallTimelineStore(app).loadRecentCalls().single { it.id == call.id }.isMissed)
        assertEquals("Пропущенный вызов", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun theDebugBroadcastEnrollsAndStartsTheListener() {
        val onboarding = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitTrue("onboarding") { Screen.shows("Подключение NSP") }
        // Built once and sent twice. The first send is a copy without the token; the second adds
        // the token and the listener flag to this instance.
        val broadcast = Intent("ru.galsatra.nsp.android.action.DEBUG_ENROLL").setPackage(app.packageName)
            .putExtra("ru.galsatra.nsp.android.extra.DEBUG_BACKEND_URL", stub.baseUrl)
        // Without a token the broadcast enrolls nothing.
        app.sendBroadcast(Intent(broadcast))
        // Runs the queued main-looper work, so the receiver has handled the token-less broadcast
        // before the config is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(runBlocking { AndroidDeviceConfigStore(app).current() })
        app.sendBroadcast(
            broadcast.putExtra("ru.galsatra.nsp.android.extra.DEBUG_ENROLLMENT_TOKEN", stub.kitPassword)
                .putExtra("ru.galsatra.nsp.android.extra.DEBUG_START_NO_GMS_LISTENER", true),
        )
        // Enrolling through the broadcast must also start NoGmsCallListenerService.
        awaitTrue("listener started") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(NoGmsCallListenerService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        assertEquals(stub.devices.single().id, runBlocking { AndroidDeviceConfigStore(app).current()!!.deviceId })
        // The app closed and opened again reads the new enrollment.
        onboarding.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitTrue("tab shell") { Screen.shows("Избранные") }
    }
}
