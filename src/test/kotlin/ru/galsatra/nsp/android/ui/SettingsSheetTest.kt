package ru.galsatra.nsp.android.ui

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.galsatra.nsp.android.AppTab
import ru.galsatra.nsp.android.AppViewModel
import ru.galsatra.nsp.android.EXTRA_NOTIFICATION_TARGET
import ru.galsatra.nsp.android.MainActivity
import ru.galsatra.nsp.android.NotificationTarget
import ru.galsatra.nsp.android.Screen
import ru.galsatra.nsp.android.awaitTrue
import ru.galsatra.nsp.android.core.storage.SettingsPreferencesStore
import ru.galsatra.nsp.android.enrollWith
import ru.galsatra.nsp.stub.backend.BackendStub

/** The settings sheet as MainActivity shows it, against the backend stand-in; a tall screen holds the whole list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h4000dp")
class SettingsSheetTest {
    private val stub = BackendStub().start()
    /**
     * A getter, so each use reads the Application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stopStub() = stub.stop()

    /** Enrolls, then opens the sheet as a settings notification does. */
    private fun openSettings() {
        // Enrolls through a view model built by hand, so the activity opened next starts past
        // onboarding.
        AppViewModel(app).enrollWith(stub)
        // The extra carries the Settings target's wire value, as a notification's intent would, so
        // the activity opens straight onto the sheet.
        val intent = Intent(app, MainActivity::class.java).putExtra(EXTRA_NOTIFICATION_TARGET, NotificationTarget.Settings.wireValue)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        awaitTrue("settings with the modem") { Screen.shows("Проверить подключение") && Screen.shows("NSP stand-in") }
    }

    @Test
    fun theGearOpensSettings() {
        AppViewModel(app).enrollWith(stub)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitTrue("tab shell") { Screen.shows("Недавние") }
        // Screen.tap finds the text or content description, then climbs to the nearest node that
        // has a click action.
        Screen.tap("Настройки")
        // The sheet refreshes the modem as it opens.
        awaitTrue("settings sheet") { Screen.shows("Проверить подключение") && Screen.shows("NSP stand-in") }
    }

    @Test
    fun aTabSwitchIsStoredAndApplied() {
        openSettings()
        // Reads the stored value before the tap, so the test holds whichever way the switch
        // starts.
        val shown = runBlocking { SettingsPreferencesStore(app).current() }.showsFavoritesTab
        Screen.tap("Раздел «Избранное»")
        // The Favorites tab title must flip from its starting presence, which the stored value
        // describes.
        awaitTrue("favorites tab toggled") { (AppTab.Favorites.title in Screen.texts()) != shown }
        awaitTrue("switch stored") { runBlocking { SettingsPreferencesStore(app).current() }.showsFavoritesTab != shown }
    }

    @Test
    fun aBlockedNumberIsAddedAndRemovedAndAnEmptyOneRefused() {
        openSettings()
        Screen.tap("Заблокированные")
        awaitTrue("blocked numbers screen") { Screen.shows("Номер телефона") }
        Screen.tap("Заблокировать")
        // Blocking with an empty field shows this error instead of adding a row.
        awaitTrue("empty number refused") { Screen.shows("Номер блокировки пустой") }
        Screen.type("Номер телефона", "+7 916 123-45-67")
        Screen.tap("Заблокировать")
        // Each listed number gets a remove control labelled with the number, which is how the test
        // finds and taps it.
        awaitTrue("number listed") { Screen.shows("Удалить +7 916 123-45-67") }
        Screen.tap("Удалить +7 916 123-45-67")
        awaitTrue("number removed") { !Screen.shows("Удалить +7 916 123-45-67") }
    }

    @Test
    fun aModemRestartRunsOnceConfirmed() {
        openSettings()
        Screen.tap("Перезапустить")
        awaitTrue("confirm dialog") { Screen.shows("Перезапустить модем?") }
        assertEquals(0, stub.modemRestarts)
        Screen.tap("Подтвердить")
        awaitTrue("modem restarted") { stub.modemRestarts == 1 }
    }

    @Test
    fun theScheduleIsSavedWithTheTimePicked() {
        openSettings()
        Screen.tap("Работа по расписанию")
        Screen.tap("Старт")
        Screen.type("for hour", "7")
        Screen.type("for minutes", "30")
        Screen.tap("Сохранить")
        Screen.tap("Сохранить расписание")
        awaitTrue("schedule saved") { stub.modemSchedule.enabled && stub.modemSchedule.startMinuteOfDay == 7 * 60 + 30 }
    }

    @Test
    fun disconnectingReturnsToOnboarding() {
        openSettings()
        Screen.tap("Отключить устройство")
        Screen.tap("Отключить")
        // Both checks are needed: the onboarding title must be shown and the sheet's connection
        // check must be gone.
        awaitTrue("onboarding, sheet closed") { Screen.shows("Подключение NSP") && !Screen.shows("Проверить подключение") }
    }
}
