package ru.galsatra.nsp.android

import android.app.Activity
import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.galsatra.nsp.stub.backend.BackendStub

/**
 * Starts the app as its users do, in Robolectric (its host here), against the backend stand-in:
 * README's "Start the app". Settings (-D): nsp.activity=main|incoming, nsp.enroll=true to enroll
 * through the onboarding screen first, nsp.target=messages|recents|settings for a notification
 * tap, nsp.ring=<number> to have the stand-in ring a call, nsp.seconds=<how long it runs>. It
 * prints the texts on screen and saves target/screenshots/<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val stub = BackendStub().start()
        try {
            val incoming = System.getProperty("nsp.activity") == "incoming"
            if (System.getProperty("nsp.enroll") == "true" || incoming) {
                with(Robolectric.buildActivity(MainActivity::class.java).setup().get()) {
                    awaitTrue("onboarding") { Screen.shows("Подключить") }
                    Screen.type("Server URL", stub.baseUrl)
                    Screen.type("Kit Password", stub.kitPassword)
                    Screen.tap("Подключить")
                    awaitTrue("enrolled") { !Screen.shows("Подключить") }
                    finish()
                }
            }
            val ringing = System.getProperty("nsp.ring")?.let { stub.ringIncomingCall(it) }
            val intent = if (incoming) {
                Intent(app, IncomingCallActivity::class.java)
                    .putExtra(EXTRA_CALL_SESSION_ID, ringing?.id ?: stub.ringIncomingCall("+79161234567").id)
                    .putExtra(EXTRA_CALL_REMOTE_NUMBER, ringing?.remoteNumber ?: "+79161234567")
            } else {
                Intent(app, MainActivity::class.java).putExtra(EXTRA_NOTIFICATION_TARGET, System.getProperty("nsp.target"))
            }
            val activity: Activity = Robolectric.buildActivity(if (incoming) IncomingCallActivity::class.java else MainActivity::class.java, intent)
                .setup().get()
            val runMs = (System.getProperty("nsp.seconds") ?: "3").toLong() * 1000
            val until = System.currentTimeMillis() + runMs
            awaitTrue("the app to run", timeoutMs = runMs + 1000) { System.currentTimeMillis() > until }
            println("On screen (${activity.javaClass.simpleName}):")
            Screen.texts().distinct().forEach { println("  $it") }
            val screenshot = File("target/screenshots/${if (incoming) "incoming" else "main"}.png")
            Screen.saveScreenshot(screenshot)
            println("Screenshot: ${screenshot.absolutePath}")
        } finally {
            stub.stop()
        }
    }
}
