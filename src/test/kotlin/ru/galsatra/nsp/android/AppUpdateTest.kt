package ru.galsatra.nsp.android

import android.content.Intent
import android.provider.Settings
import java.io.File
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
import org.robolectric.annotation.GraphicsMode
import ru.galsatra.nsp.stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    /** This app as version 2 ("1.1"), made by build/android-prep.sh. */
    private val apk = File("target/latest.apk")
    private val stub = BackendStub(apk = apk, apkVersionCode = 2, apkVersionName = "1.1").start()

    @After
    fun stopStub() = stub.stop()

    @Test
    fun anEnrolledAppOffersTheNewerApkAndHandsItToTheInstallerOnceAllowed() {
        val standaloneUrl = System.setProperty("nsp.appUpdateBaseUrl", stub.baseUrl)
        try {
            AppViewModel(app).enrollWith(stub)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            awaitTrue("update offer") { Screen.shows("Версия 1.1") }
            shadowOf(app).clearNextStartedActivities()

            Screen.tap("Установить")
            Screen.tap("Разрешить")
            val permission = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
            assertEquals("package:${app.packageName}", permission.dataString)

            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            activity.pause().resume()
            Screen.tap("Установить")
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("content://ru.galsatra.nsp.android.fileprovider/app_updates/latest.apk", install.dataString)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

            Screen.tap("Позже")
            awaitTrue("offer dismissed") { !Screen.shows("Доступно обновление") }
        } finally {
            System.setProperty("nsp.appUpdateBaseUrl", standaloneUrl)
        }
    }

    @Test
    fun aManifestThatMisstatesTheApkIsRefusedAndTheSameVersionIsNotOffered() {
        val latest = "${stub.baseUrl}/downloads/android/latest"
        val updater = AndroidAppUpdater(app, "$latest.json", "$latest.apk", "$latest.apk.sha256")
        fun check() = runBlocking { updater.checkForUpdate() }
        stub.updateManifestOverrides = mapOf("apk_sha256" to "0".repeat(64))
        assertEquals("APK checksum mismatch", runCatching(::check).exceptionOrNull()?.message)
        stub.updateManifestOverrides = mapOf("apk_size_bytes" to apk.length() + 1)
        assertEquals("APK size mismatch", runCatching(::check).exceptionOrNull()?.message)
        stub.updateManifestOverrides = mapOf("version_code" to 1)
        assertNull(check())
    }
}
