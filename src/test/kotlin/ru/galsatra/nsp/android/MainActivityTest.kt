/*
 * Checks how MainActivity opens. Onboarding enrolls a device on the BackendStub and leads to the
 * tabs, an app that is already enrolled skips onboarding, and a notification intent picks the tab.
 * Each test launches through Robolectric and waits on what the Compose screen shows.
 */
package ru.galsatra.nsp.android

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.galsatra.nsp.stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val stub = BackendStub().start()

    @After
    fun stopStub() = stub.stop()

    private fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun onboardingEnrollsTheDeviceAndOpensTheTabs() {
        launch()
        awaitTrue("onboarding") { Screen.shows("Подключение NSP") }
        // Typed into the fields labelled Server URL and Kit Password.
        Screen.type("Server URL", stub.baseUrl)
        Screen.type("Kit Password", stub.kitPassword)
        Screen.tap("Подключить")
        awaitTrue("tab shell") { Screen.shows("Клавиши") }
        // One onboarding must enroll exactly one device on the backend.
        assertEquals(1, stub.devices.size)
    }

    @Test
    fun anEnrolledAppOpensOnItsTabsAndSwitchesThem() {
        AppViewModel(RuntimeEnvironment.getApplication()).enrollWith(stub)
        launch()
        awaitTrue("tab shell") { Screen.shows("Недавние") }
        // The onboarding title must be absent once the tabs show.
        assertTrue(!Screen.shows("Подключение NSP"))
        Screen.tap("Контакты")
        awaitTrue("contacts tab") { Screen.shows(AppTab.Contacts.subtitle) }
    }

    @Test
    fun aMessagesNotificationOpensMessages() {
        AppViewModel(RuntimeEnvironment.getApplication()).enrollWith(stub)
        // The Messages target's wire value selects the tab, as a message notification's intent
        // does.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(EXTRA_NOTIFICATION_TARGET, NotificationTarget.Messages.wireValue)
        launch(intent)
        awaitTrue("messages tab") { Screen.shows(AppTab.Messages.subtitle) }
    }
}
