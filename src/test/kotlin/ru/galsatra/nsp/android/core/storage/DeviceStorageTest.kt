/*
 * Checks the device-side storage. It covers the JSON codec for blocked numbers and how it treats
 * malformed input, and the settings store's switches and blocked-number list. It also checks the
 * device config store: a config must survive a new store instance, its token must stay out of the
 * plain preference values, and deauthorization must blank only the device id and token.
 */
package ru.galsatra.nsp.android.core.storage

import android.content.Context
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceStorageTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun blockedNumbersRoundTripAndSurviveBadJson() {
        val numbers = listOf(BlockedNumber("1", "+7 916 123-45-67", "9161234567", 5L))
        assertEquals(numbers, decodeBlockedNumbers(encodeBlockedNumbers(numbers)))
        // Truncated JSON decodes to an empty list rather than throwing.
        assertEquals(emptyList<BlockedNumber>(), decodeBlockedNumbers("[{\"id\":\"1\""))
        // Entries that are not objects are dropped, and so are entries with an empty number. A
        // missing numeric field decodes as 0.
        assertEquals(
            listOf(BlockedNumber("2", "8", "8", 0L)),
            decodeBlockedNumbers("""[7, {"id":"1","number":""}, {"id":"2","number":"8","normalizedKey":"8"}]"""),
        )
    }

    @Test
    fun settingsAndBlockedNumbersAreStored() = runBlocking {
        val store = SettingsPreferencesStore(context)
        store.setBoolean(SettingsPreferenceKey.ShowsRecentsTab, false)
        store.addBlockedNumber("+7 916 123-45-67", "9161234567")
        // This has the same normalized key as the line above, so the second add is dropped and the
        // first spelling is kept.
        store.addBlockedNumber("89161234567", "9161234567")
        val current = store.current()
        assertFalse(current.showsRecentsTab)
        assertEquals(listOf("+7 916 123-45-67"), current.blockedNumbers.map { it.number })
        store.removeBlockedNumber(current.blockedNumbers.single().id)
        assertEquals(emptyList<BlockedNumber>(), store.current().blockedNumbers)
    }

    @Test
    fun deviceConfigIsEncryptedAndDeauthorizedKeepsTheBackend() = runBlocking {
        val store = AndroidDeviceConfigStore(context)
        assertNull(store.current())
        val config = DeviceConfig("https://kit", "dev1", "secret-token", listOf("sha256/a", "sha256/b"), "polling", null, "pub")
        store.save(config)
        assertEquals(config, AndroidDeviceConfigStore(context).current())
        // Joins every raw value in the preferences file; the token must not appear as plain text
        // in any of them.
        val raw = context.getSharedPreferences("nsp_device_config", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw.contains("secret-token"))
        store.markDeauthorized()
        // Deauthorization keeps the backend URL, pins and keys, and blanks only deviceId and
        // authToken.
        assertEquals(config.copy(deviceId = "", authToken = ""), store.current())
        store.clear()
        assertNull(store.current())
    }
}
