/*
 * Exercises the call screens end to end. MainActivity and IncomingCallActivity run under
 * Robolectric with native graphics, the Screen helper taps and reads the Compose UI, and a
 * BackendStub records the call sessions that result. Each test starts enrolled, with contacts
 * access granted and one contact, Анна, whose stored number is formatted differently from the one
 * the calls use. Assertions read both what the screen shows and what the backend holds: session
 * states, DTMF digits, the block list and the media offers. Waits poll through awaitTrue rather
 * than asserting at once.
 */
package ru.galsatra.nsp.android

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.provider.ContactsContract
import android.provider.Settings
import android.telecom.Connection
import android.telecom.TelecomManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.galsatra.nsp.stub.backend.BackendStub

/** The calls on screen through the shell: the keypad and in-call screen, Recents, the incoming call. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = BackendStub().start()
    /**
     * Анна's number in the form the backend sessions carry. The contact stores it as "+7 916
     * 123-45-67", so showing her name proves that matching ignores formatting.
     */
    private val anna = "+79161234567"

    @Before
    fun enrollWithOneContact() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY).phone(1, "Анна", "+7 916 123-45-67")
        AppViewModel(app).enrollWith(stub)
    }

    @After
    fun stopStub() = stub.stop()

    private fun launch(intent: Intent? = null): Activity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Opens the app on Recents holding a call the stand-in recorded as missed. */
    private fun launchOnRecentsWithAMissedCall(): Activity {
        stub.recordMissedCall(anna)
        // A separate AppViewModel refreshes and waits until the call is in its state before the
        // activity starts, so Recents has the row at launch.
        AppViewModel(app).run {
            refreshRecentCalls()
            awaitTrue("missed call stored") { state.value.recentCalls.isNotEmpty() }
        }
        return launch().also { awaitTrue("Recents row") { Screen.shows("Анна") } }
    }

    /**
     * Polls only the newest session, so in a test with several calls it follows the latest one.
     */
    private fun awaitCall(state: String) = awaitTrue("call $state") { stub.sessions.lastOrNull()?.state == state }

    @Test
    fun dialsANumberAndHangsUp() {
        launch()
        Screen.tap("Клавиши")
        Screen.tap("Вызов")
        // An empty dial must show a prompt and must start no session.
        assertTrue("nothing to call yet", Screen.shows("Введите номер") && stub.sessions.isEmpty())
        // The long press on 0 has to enter the plus, since the number shown later is "+7 (916)
        // 123-45-67".
        Screen.longTap("0")
        "79161234567".forEach { Screen.tap(it.toString()) }
        // An extra 9 followed by Удалить checks that delete takes back exactly the last digit.
        Screen.tap("9")
        Screen.tap("Удалить")
        awaitTrue("number and its contact") { Screen.shows("+7 (916) 123-45-67") && Screen.shows("Анна") }
        Screen.tap("Вызов")
        awaitCall("active")
        assertEquals(anna, stub.sessions.single().remoteNumber)
        awaitTrue("in-call screen") { Screen.shows("Соединен") }
        Screen.tap("5")
        // Keypad digits on the in-call screen reach the session as DTMF.
        awaitTrue("DTMF sent") { stub.sessions.single().dtmfDigits == "5" }
        Screen.tap("Отбой")
        awaitCall("ended")
        // Recents shows the finished call labelled "Исходящий".
        awaitTrue("back on Recents") { Screen.shows("Исходящий") }
        Screen.tap("Клавиши")
        // Вызов on an empty keypad after a call refills the last dialled number instead of
        // prompting.
        Screen.tap("Вызов")
        assertTrue("the last number is offered again", Screen.shows("+7 (916) 123-45-67"))
    }

    @Test
    fun callsBackFromRecents() {
        launchOnRecentsWithAMissedCall()
        Screen.tap("Анна")
        awaitTrue("in-call screen") { Screen.shows("Соединен") }
        // Tapping the row calls back rather than opening the details: the new session is outgoing
        // to Анна's number.
        assertEquals("outgoing" to anna, stub.sessions.last().let { it.direction to it.remoteNumber })
    }

    @Test
    fun deletesARecentCallBySwiping() {
        val activity = launchOnRecentsWithAMissedCall()
        // Swipes the row to the left by 80% of the window width.
        Screen.drag("Анна", -0.8f * activity.window.decorView.width, 0f)
        awaitTrue("row deleted") { !Screen.shows("Анна") }
        // A new AppViewModel also sees no recent calls, so the deletion is stored and not only
        // hidden.
        assertTrue(AppViewModel(app).state.value.recentCalls.isEmpty())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height: the sheet's lazy list composes only what fits
    fun blocksAndUnblocksFromTheDetailSheet() {
        launchOnRecentsWithAMissedCall()
        // Clicking the row itself calls back. Clicking the first clickable descendant inside the
        // row opens the detail sheet instead.
        Screen.nodeWith("Анна", SemanticsActions.OnClick).descendants().first { it.config.getOrNull(SemanticsActions.OnClick) != null }.click()
        awaitTrue("detail sheet") { Screen.shows("Заблокировать абонента") && Screen.shows("Пропущенный вызов") }
        // Reads the block list that the backend keeps in the device's enrollment; it is null if
        // the array is absent.
        fun blockedKeys() = stub.devices.single().enrollment.optJSONArray("blocked_lookup_keys")?.toString()
        Screen.tap("Заблокировать абонента")
        // The blocked entry is the ten-digit lookup key, not the full number.
        awaitTrue("blocked") { Screen.shows("Разблокировать абонента") && blockedKeys() == "[\"9161234567\"]" }
        Screen.tap("Разблокировать абонента")
        awaitTrue("unblocked") { Screen.shows("Заблокировать абонента") && blockedKeys() == "[]" }
        Screen.tap("История вызовов")
        awaitTrue("history page") { !Screen.shows("Заблокировать абонента") && Screen.shows("История вызовов") }
    }

    @Test
    fun answersAnIncomingCallThatRingsThenAMainScreenCallRecoversItsMedia() {
        val noCall = Robolectric.buildActivity(IncomingCallActivity::class.java, Intent(app, IncomingCallActivity::class.java)).setup()
        // Without a call id in its intent, the call screen finishes at once.
        assertTrue("no call to show", noCall.get().isFinishing)
        noCall.pause().stop().destroy()
        // ShadowMediaPlayer needs media info registered for a data source before a player can use
        // it, so the default ringtone gets an empty one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo())
        val audio = app.getSystemService(AudioManager::class.java)!!
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // The app is open, then goes under the call screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        // Runs the next queued service, which rings the call. The finally destroys it even when an
        // assertion in between fails.
        val listener = runNextStartedService()
        try {
            // The listener rings the call; Telecom's connection asks for the call screen.
            val call = stub.ringIncomingCall(anna)
            awaitTrue("ringing notification") { notifications.getNotification(call.id.hashCode()) != null }
            val connection = telecom.allowIncomingCall(telecom.onlyIncomingCall)!!
            connection.onShowIncomingCallUi()
            // Builds the call screen from the intent that the connection asked to start.
            val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            awaitTrue("caller from contacts") { Screen.shows("Анна") && Screen.shows("Ответить") }
            // Ringing switches the audio to MODE_RINGTONE, and answering must leave that mode.
            assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
            Screen.tap("Ответить")
            awaitCall("active")
            awaitTrue("in-call screen") { Screen.shows("Отбой") }
            assertTrue("ringing stopped", audio.mode != AudioManager.MODE_RINGTONE)
            assertEquals(Connection.STATE_ACTIVE, connection.state)
            assertNull(notifications.getNotification(call.id.hashCode()))
            Screen.tap("Отбой")
            // Hanging up finishes the call screen. It is then destroyed so that only MainActivity
            // remains.
            awaitTrue("call screen closed") { screen.get().isFinishing }
            screen.pause().stop().destroy()
        } finally {
            listener.destroy()
        }

        // Back in the app, a call back from Recents whose media drops is joined again: the
        // stand-in gets a new offer.
        main.restart().resume()
        awaitTrue("Recents row") { Screen.shows("Анна") }
        Screen.tap("Анна")
        awaitTrue("in-call screen") { Screen.shows("Соединен") }
        val callBack = stub.sessions.last()
        val offer = callBack.mediaOfferSdp
        // Reports a media drop for the call back by hand. The !! fails the test if the runtime has
        // set no handler.
        NspCallRuntime.onMediaInterrupted!!(callBack.id, "ice-disconnected")
        // A new offer SDP on the same session shows that the media was joined again.
        awaitTrue("media joined again") { callBack.mediaOfferSdp != offer }
    }

    @Test
    fun rejectsAnIncomingCall() {
        // incoming rings a fresh call in the backend while the intent is being built, and the
        // IncomingCall target opens the ringing UI inside MainActivity.
        launch(incoming(MainActivity::class.java).putExtra(EXTRA_NOTIFICATION_TARGET, NotificationTarget.IncomingCall.wireValue))
        awaitTrue("ringing") { Screen.shows("Сброс") }
        Screen.tap("Сброс")
        awaitCall("rejected")
        // After rejecting, the ringing controls are gone and Recents shows.
        awaitTrue("back on Recents") { Screen.shows("Недавние") && !Screen.shows("Сброс") }
    }

    /**
     * Each use rings a new call, so the intent always carries a live session id.
     */
    private fun incoming(activity: Class<out Activity>) = Intent(app, activity)
        .putExtra(EXTRA_CALL_SESSION_ID, stub.ringIncomingCall(anna).id)
        .putExtra(EXTRA_CALL_REMOTE_NUMBER, anna)

    /**
     * Depth-first, with each parent listed before its children.
     */
    private fun SemanticsNode.descendants(): List<SemanticsNode> = children.flatMap { listOf(it) + it.descendants() }
    /**
     * Fails if the node has no OnClick action, and otherwise runs the action directly rather than
     * through a touch.
     */
    private fun SemanticsNode.click() { config[SemanticsActions.OnClick].action!!() }
}
