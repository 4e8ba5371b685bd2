/*
 * Drives the Favourites, Contacts and Messages tabs of MainActivity against a TestContactsProvider
 * address book and a BackendStub. Each test starts enrolled with three contacts, one of whom has
 * both a mobile and a work number. The activity is created lazily on the first launch and is torn
 * down after the test only if it was created. Permission dialogs are answered by hand through
 * answerPermissionRequest, and list order is checked through showsInOrder over the texts that
 * Screen reads.
 */
package ru.galsatra.nsp.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.galsatra.nsp.stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TabScreensTest {
    /**
     * A getter, so every use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val stub = BackendStub().start()

    @Before
    fun enrollWithAnAddressBook() {
        // Анна has two numbers, so picking her as a favourite asks which one; the second number is
        // typed as work.
        contacts = Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY).apply {
            phone(1, "Анна Смирнова", "+79161112233")
            phone(1, "Анна Смирнова", "+74951112233", Phone.TYPE_WORK)
            phone(2, "Борис Петров", "+79162223344")
            phone(3, "Вера Иванова", "+79163334455")
        }
        AppViewModel(app).enrollWith(stub)
    }

    /**
     * Kept so that a test can add photos to the same provider after setup.
     */
    private lateinit var contacts: TestContactsProvider

    /**
     * Lazy, so that stop can tell whether the test built an activity.
     */
    private val activity = lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }

    // The activity ends with its test and its last frame runs, so the next test's frames are not
    // held up behind it.
    @After
    fun stop() {
        if (activity.isInitialized()) activity.value.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        stub.stop()
    }

    private fun launch(): MainActivity = activity.value.get()

    /**
     * Each text's first index in the shown texts must be found and must be smaller than the next
     * text's index. With shown [Вера, Борис, Анна], the query (Анна, Борис) gives 2 then 1 and
     * fails; a missing text gives -1 and fails.
     */
    private fun Screen.showsInOrder(vararg texts: String) = texts().let { shown -> texts.map(shown::indexOf).zipWithNext().all { (a, b) -> a in 0 until b } }

    @Test
    fun favoritesAreAddedFromContactsMovedRemovedAndCalled() {
        // Granted before launch, so the contact picker reads the address book without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        launch()
        Screen.tap("Избранные")
        awaitTrue("no favorites") { Screen.shows("Нет избранных") }
        Screen.tap("Добавить")
        awaitTrue("the contact picker") { Screen.shows("Борис Петров") }
        Screen.tap("Борис Петров")
        Screen.tap("Добавить")
        Screen.tap("Анна Смирнова")
        // Picks Анна's work number, and the call at the end must go to it.
        Screen.tap("Рабочий")
        Screen.tap("Добавить")
        Screen.tap("Вера Иванова")
        // Favourites appear in the order they were added.
        awaitTrue("three favorites") { Screen.showsInOrder("Борис Петров", "Анна Смирнова", "Вера Иванова") }
        Screen.tap("Изменить")
        // The 800 ms hold starts the drag as a long press, and 80 upward moves Анна one place.
        Screen.drag("Анна Смирнова", 0f, -80f, holdMs = 800)
        awaitTrue("Анна moved up") { Screen.showsInOrder("Анна Смирнова", "Борис Петров", "Вера Иванова") }
        // The same row a second time, from the index it has now.
        Screen.drag("Анна Смирнова", 0f, 80f, holdMs = 800)
        awaitTrue("Анна moved down") { Screen.showsInOrder("Борис Петров", "Анна Смирнова", "Вера Иванова") }
        // Two rows in one motion.
        Screen.drag("Вера Иванова", 0f, -140f, holdMs = 800)
        awaitTrue("Вера moved to the top") { Screen.showsInOrder("Вера Иванова", "Борис Петров", "Анна Смирнова") }
        Screen.tap("Удалить")
        awaitTrue("Вера removed") { !Screen.shows("Вера Иванова") }
        Screen.tap("Готово")
        Screen.tap("Анна Смирнова")
        // The number ending 4951112233 is Анна's work number, so the favourite kept the number
        // that was chosen.
        awaitTrue("a call to Анна at work") { stub.sessions.any { it.remoteNumber.endsWith("4951112233") } }
    }

    // Answers the activity's oldest permission request as the system's dialog does.
    private fun MainActivity.answerPermissionRequest(granted: Boolean) {
        // The permission request arrives as an activity started for result.
        val request = shadowOf(this).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
        // The permissions are granted in the app before the result is delivered, so checks made on
        // the result see them.
        if (granted) shadowOf(app).grantPermissions(*names)
        // One result per requested name, either all granted or all denied.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(this).receiveResult(
            request,
            Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results),
        )
    }

    /**
     * Writes a 96×96 PNG of one colour to the cache dir. The colour in the file name gives each
     * colour its own URI.
     */
    private fun photoFile(color: Int): String {
        val file = File(app.cacheDir, "photo-$color.png")
        file.outputStream().use { Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file).toString()
    }

    @Test
    fun contactsAskForAccessThenShowTheAddressBookInSections() {
        val activity = launch()
        // The microphone and notifications, asked for at the start.
        activity.answerPermissionRequest(granted = true)
        Screen.tap("Контакты")
        awaitTrue("the access request") { Screen.shows("Разрешить") }
        Screen.tap("Разрешить")
        // Denying the first contacts request leads to a retry button rather than the address book.
        activity.answerPermissionRequest(granted = false)
        awaitTrue("a retry") { Screen.shows("Повторить") }
        Screen.tap("Повторить")
        activity.answerPermissionRequest(granted = true)
        awaitTrue("the address book") { Screen.shows("Вера Иванова") }
        // Contacts are sorted by name, each under its letter heading.
        assertTrue(Screen.showsInOrder("А", "Анна Смирнова", "Б", "Борис Петров", "В", "Вера Иванова"))
        // Анна's photo shows, and a new photo of hers replaces it.
        contacts.photo(1, photoFile(Color.RED))
        // Notifying the Contacts URI makes the open screen read the contacts again and pick up the
        // photo.
        app.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
        awaitTrue("Анна's photo") { Screen.showsColor(Color.RED) }
        contacts.photo(1, photoFile(Color.BLUE))
        app.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
        // The blue photo must replace the red one, not sit beside it.
        awaitTrue("Анна's new photo") { Screen.showsColor(Color.BLUE) && !Screen.showsColor(Color.RED) }
        Screen.tap("Анна Смирнова")
        // Opening Анна lists both of her numbers with their type labels.
        awaitTrue("Анна's numbers") { Screen.shows("Рабочий") && Screen.shows("Мобильный") }
    }

    @Test
    fun aThreadIsAnsweredAndAMessageAndTheThreadDeleted() {
        // Delivered before launch, so the thread is already there when Messages opens.
        stub.deliverIncomingSms("+79165556677", "Перезвоните на 8 916 555-66-77")
        launch()
        Screen.tap("Сообщения")
        awaitTrue("the thread") { Screen.shows("Перезвоните") }
        Screen.tap("Перезвоните на 8 916 555-66-77")
        awaitTrue("the open thread") { Screen.shows("Поле") }
        // While the thread is open, SMS from its lookup key are not notified.
        assertTrue(NspRuntimeEvents.shouldSuppressIncomingSmsNotification("9165556677"))
        Screen.type("Поле", "Хорошо")
        Screen.tap("Отправить")
        awaitTrue("the answer sent") { stub.sentSms.any { it.body == "Хорошо" } && Screen.shows("Хорошо") }
        // Only the sent message is deleted; the thread stays until it is swiped away below.
        Screen.tap("Хорошо")
        Screen.tap("Удалить")
        awaitTrue("the answer deleted") { !Screen.shows("Хорошо") }
        Screen.tap("Назад")
        // Leaving the thread ends the suppression.
        assertFalse(NspRuntimeEvents.shouldSuppressIncomingSmsNotification("9165556677"))
        // Swiping the thread 250 to the left deletes it.
        Screen.drag("Перезвоните на 8 916 555-66-77", -250f, 0f)
        awaitTrue("the thread deleted") { Screen.shows("Нет сообщений") }
    }
}
