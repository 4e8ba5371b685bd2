package ru.galsatra.nsp.android

import android.app.Application
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.view.Choreographer
import android.net.Uri
import android.os.SystemClock
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import ru.galsatra.nsp.stub.backend.BackendStub

/** Runs the main looper until the condition holds, as the app's coroutines and the stand-in answer. */
fun awaitTrue(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        rearmComposeDispatchers()
        ShadowLooper.idleMainLooper()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what: ${Screen.texts()}")
        Thread.sleep(20)
    }
}

/**
 * Robolectric empties the main looper between tests, and with it any dispatch that Compose's
 * process-wide UI dispatchers had just posted: they would wait for it forever and nothing would
 * recompose again. Posting their dispatch callback anew frees them; with nothing pending it does
 * nothing.
 */
private fun rearmComposeDispatchers() {
    val type = Class.forName("androidx.compose.ui.platform.AndroidUiDispatcher")
    fun field(name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    val main = (field("Main\$delegate").get(null) as Lazy<*>).takeIf { it.isInitialized() }?.value
    val current = (field("currentThread").get(null) as ThreadLocal<*>).get()
    listOfNotNull(main, current).map { (it as CoroutineContext)[ContinuationInterceptor]!! }.distinct().forEach { dispatcher ->
        val callback = field("dispatchCallback").get(dispatcher)
        if (field("scheduledTrampolineDispatch").getBoolean(dispatcher)) (field("handler").get(dispatcher) as Handler).post(callback as Runnable)
        if (field("scheduledFrameDispatch").getBoolean(dispatcher)) (field("choreographer").get(dispatcher) as Choreographer).postFrameCallback(callback as Choreographer.FrameCallback)
    }
}

/**
 * The Application of every test (robolectric.properties): before each test it drops what an earlier
 * test's Application left in statics: the activities' AppViewModel and the activities holding it, the view-model factory, which would make an activity's
 * AppViewModel start activities and keep files there (robolectric issue 6251), and the settings
 * DataStore, which would keep that test's settings.
 */
class TestApplication : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        ProcessViewModelStore.viewModelStore.clear()
        ProcessViewModelStore.holders.clear()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val settings = Class.forName("ru.galsatra.nsp.android.core.storage.SettingsPreferencesStoreKt")
            .getDeclaredField("settingsDataStore\$delegate").apply { isAccessible = true }.get(null)
        settings.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(settings, null)
    }

    override fun prepareTest(test: Any) = Unit

    override fun afterTest(method: Method) = Unit
}

/** The device's address book as a test fills it: the phone rows the contacts provider serves. */
class TestContactsProvider : ContentProvider() {
    private val phones = mutableListOf<Map<String, Any>>()

    fun phone(contactId: Long, name: String, number: String, type: Int = Phone.TYPE_MOBILE) {
        phones += mapOf(Phone.CONTACT_ID to contactId, Phone.DISPLAY_NAME to name, Phone.NUMBER to number, Phone.TYPE to type)
    }

    /** Gives the contact a photo, as the address book's thumbnail uri of each of its phone rows. */
    fun photo(contactId: Long, uri: String) {
        phones.replaceAll { row -> if (row[Phone.CONTACT_ID] == contactId) row + (Phone.PHOTO_THUMBNAIL_URI to uri) else row }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection.orEmpty()
        return MatrixCursor(columns).apply {
            if (uri == Phone.CONTENT_URI) phones.forEach { row -> addRow(columns.map { row[it] }) }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

/** Runs the next service the app asked to start, as the system would; the test destroys it. */
fun runNextStartedService(): ServiceController<out Service> {
    val app = RuntimeEnvironment.getApplication()
    awaitTrue("a service start") { shadowOf(app).peekNextStartedService() != null }
    val intent = shadowOf(app).nextStartedService
    val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
    return Robolectric.buildService(type, intent).create().startCommand(0, 1)
}

/** Enrolls the view model with the stand-in as a user does on the onboarding screen. */
fun AppViewModel.enrollWith(stub: BackendStub, kitPassword: String = stub.kitPassword) {
    awaitTrue("stored enrollment read") { state.value.hasLoadedEnrollment }
    updateBackendBaseUrl(stub.baseUrl)
    updateEnrollmentToken(kitPassword)
    enrollDevice()
    awaitTrue("enrollment to finish") {
        state.value.enrollment.status.let { it == EnrollmentStatus.Enrolled || it == EnrollmentStatus.Failed }
    }
}

/**
 * What the app's windows show, read from their Compose semantics: the texts a user sees and the
 * controls a user taps or types into (dialogs and bottom sheets are windows of their own).
 */
object Screen {
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    private fun roots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> {
        ShadowLooper.idleMainLooper()
        // Lazy lists compose their items as they are measured, so the roots are laid out first.
        return windows().flatMap(::roots).onEach { it.measureAndLayoutForTest() }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.EditableText)?.text.let(::listOfNotNull) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    private fun find(text: String): SemanticsNode =
        nodes().firstOrNull { node -> node.words().any { it == text } }
            ?: nodes().firstOrNull { node -> node.words().any { it.contains(text) } }
            ?: throw AssertionError("\"$text\" is not on screen: ${texts()}")

    /** The node that shows the text, or the nearest node around it that has the action. */
    fun nodeWith(text: String, action: SemanticsPropertyKey<*>): SemanticsNode {
        var node = find(text)
        while (node.config.getOrNull(action) == null) node = node.parent ?: throw AssertionError("\"$text\" has no ${action.name}")
        return node
    }

    /** Taps the control that shows the text (or the nearest tappable node around it). */
    fun tap(text: String) {
        nodeWith(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()
        ShadowLooper.idleMainLooper()
    }

    /** Long-presses the control that shows the text (or the nearest such node around it). */
    fun longTap(text: String) {
        nodeWith(text, SemanticsActions.OnLongClick).config[SemanticsActions.OnLongClick].action!!()
        ShadowLooper.idleMainLooper()
    }

    /** Types into the text field labelled or showing the given text. */
    fun type(label: String, value: String) {
        nodeWith(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Touches the text's node, holds it holdMs (a long press from 500), moves the finger by dx, dy
     * in ten steps and lifts it.
     */
    fun drag(text: String, dx: Float, dy: Float, holdMs: Long = 0) {
        val node = find(text)
        val view = windows().flatMap(::roots).first { root -> all(root.semanticsOwner.unmergedRootSemanticsNode).any { it.id == node.id } } as View
        val start = node.boundsInRoot.center
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, start.x + dx * step / 10, start.y + dy * step / 10, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
        send(MotionEvent.ACTION_DOWN, 0)
        // Compose times a long press with a real-time delay, so both clocks move on.
        val until = System.currentTimeMillis() + holdMs
        while (System.currentTimeMillis() < until) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, 10)
    }

    /** Draws every window of the app into one bitmap. */
    fun screenshot(): Bitmap {
        val views = windows()
        val width = views.maxOf { it.width }.coerceAtLeast(1)
        val height = views.maxOf { it.height }.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach { it.draw(canvas) }
        return bitmap
    }

    /** Whether a pixel on screen has exactly this colour. */
    fun showsColor(color: Int): Boolean = screenshot().let { shot ->
        IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }.contains(color)
    }

    /** Draws every window of the app into one PNG. */
    fun saveScreenshot(file: File) {
        file.parentFile?.mkdirs()
        file.outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
