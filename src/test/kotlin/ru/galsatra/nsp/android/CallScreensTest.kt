package ru.galsatra.nsp.android

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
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
    private val anna = "+79161234567"

    @Before
    fun enrollWithOneContact() {
        forgetEarlierTestsApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(OneContact::class.java, ContactsContract.AUTHORITY)
        AppViewModel(app).enrollWith(stub)
    }

    @After
    fun stopStub() = stub.stop()

    private fun launch(intent: Intent? = null): Activity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Opens the app on Recents holding a call the stand-in recorded as missed. */
    private fun launchOnRecentsWithAMissedCall(): Activity {
        stub.recordMissedCall(anna)
        AppViewModel(app).run {
            refreshRecentCalls()
            awaitTrue("missed call stored") { state.value.recentCalls.isNotEmpty() }
        }
        return launch().also { awaitTrue("Recents row") { Screen.shows("Анна") } }
    }

    private fun awaitCall(state: String) = awaitTrue("call $state") { stub.sessions.lastOrNull()?.state == state }

    @Test
    fun dialsANumberAndHangsUp() {
        launch()
        Screen.tap("Клавиши")
        Screen.tap("Вызов")
        assertTrue("nothing to call yet", Screen.shows("Введите номер") && stub.sessions.isEmpty())
        onNode("0", SemanticsActions.OnLongClick)
        "79161234567".forEach { Screen.tap(it.toString()) }
        Screen.tap("9")
        Screen.tap("Удалить")
        awaitTrue("number and its contact") { Screen.shows("+7 (916) 123-45-67") && Screen.shows("Анна") }
        Screen.tap("Вызов")
        awaitCall("active")
        assertEquals(anna, stub.sessions.single().remoteNumber)
        awaitTrue("in-call screen") { Screen.shows("Соединен") }
        Screen.tap("5")
        awaitTrue("DTMF sent") { stub.sessions.single().dtmfDigits == "5" }
        Screen.tap("Отбой")
        awaitCall("ended")
        awaitTrue("back on Recents") { Screen.shows("Исходящий") }
        Screen.tap("Клавиши")
        Screen.tap("Вызов")
        assertTrue("the last number is offered again", Screen.shows("+7 (916) 123-45-67"))
    }

    @Test
    fun callsBackFromRecents() {
        launchOnRecentsWithAMissedCall()
        Screen.tap("Анна")
        awaitTrue("in-call screen") { Screen.shows("Соединен") }
        assertEquals("outgoing" to anna, stub.sessions.last().let { it.direction to it.remoteNumber })
    }

    @Test
    fun deletesARecentCallBySwiping() {
        val activity = launchOnRecentsWithAMissedCall()
        val row = onNode("Анна").boundsInWindow
        val view = activity.window.decorView
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, step: Int) = MotionEvent.obtain(start, start + step * 16L, action, view.width * (0.9f - step * 0.08f), row.center.y, 0)
            .also { view.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 10)
        awaitTrue("row deleted") { !Screen.shows("Анна") }
        assertTrue(AppViewModel(app).state.value.recentCalls.isEmpty())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height: the sheet's lazy list composes only what fits
    fun blocksAndUnblocksFromTheDetailSheet() {
        launchOnRecentsWithAMissedCall()
        onNode("Анна").clickable().descendants().first { it.config.getOrNull(SemanticsActions.OnClick) != null }.click()
        awaitTrue("detail sheet") { Screen.shows("Заблокировать абонента") && Screen.shows("Пропущенный вызов") }
        fun blockedKeys() = stub.devices.single().enrollment.optJSONArray("blocked_lookup_keys")?.toString()
        Screen.tap("Заблокировать абонента")
        awaitTrue("blocked") { Screen.shows("Разблокировать абонента") && blockedKeys() == "[\"9161234567\"]" }
        Screen.tap("Разблокировать абонента")
        awaitTrue("unblocked") { Screen.shows("Заблокировать абонента") && blockedKeys() == "[]" }
        Screen.tap("История вызовов")
        awaitTrue("history page") { !Screen.shows("Заблокировать абонента") && Screen.shows("История вызовов") }
    }

    @Test
    fun answersAnIncomingCallThatRings() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo())
        val audio = app.getSystemService(AudioManager::class.java)!!
        launch(incoming(MainActivity::class.java).putExtra(EXTRA_NOTIFICATION_TARGET, NotificationTarget.IncomingCall.wireValue))
        awaitTrue("caller from contacts") { Screen.shows("Анна") && Screen.shows("Ответить") }
        assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
        Screen.tap("Ответить")
        awaitCall("active")
        awaitTrue("in-call screen") { Screen.shows("Отбой") }
        assertTrue("ringing stopped", audio.mode != AudioManager.MODE_RINGTONE)
    }

    @Test
    fun rejectsAnIncomingCall() {
        val activity = Robolectric.buildActivity(IncomingCallActivity::class.java, incoming(IncomingCallActivity::class.java)).setup().get()
        awaitTrue("ringing") { Screen.shows("Сброс") }
        Screen.tap("Сброс")
        awaitCall("rejected")
        awaitTrue("call screen closed") { activity.isFinishing }
    }

    private fun incoming(activity: Class<out Activity>) = Intent(app, activity)
        .putExtra(EXTRA_CALL_SESSION_ID, stub.ringIncomingCall(anna).id)
        .putExtra(EXTRA_CALL_REMOTE_NUMBER, anna)

    private fun onNode(text: String): SemanticsNode =
        Screen.nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    private fun onNode(text: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<() -> Boolean>>) {
        var node: SemanticsNode? = onNode(text)
        while (node != null && node.config.getOrNull(action) == null) node = node.parent
        node!!.config[action].action!!()
    }

    private fun SemanticsNode.clickable(): SemanticsNode = if (config.getOrNull(SemanticsActions.OnClick) != null) this else parent!!.clickable()
    private fun SemanticsNode.descendants(): List<SemanticsNode> = children.flatMap { listOf(it) + it.descendants() }
    private fun SemanticsNode.click() { config[SemanticsActions.OnClick].action!!() }
}

/** The device's contacts as the contacts provider lists their phones: one contact, Анна. */
class OneContact : ContentProvider() {
    private val row = mapOf(Phone.CONTACT_ID to 1, Phone.DISPLAY_NAME to "Анна", Phone.NUMBER to "+7 916 123-45-67", Phone.TYPE to Phone.TYPE_MOBILE)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection.orEmpty()).apply { if (uri == Phone.CONTENT_URI) addRow(projection.orEmpty().map { row[it] }) }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
