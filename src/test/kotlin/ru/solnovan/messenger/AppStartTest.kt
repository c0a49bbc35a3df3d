/*
 * Launches MainActivity with the API pointed at a loopback port where no server answers, checks
 * that the application class comes from the manifest, and waits for the no-server message and its
 * retry button.
 */
package ru.solnovan.messenger

import android.app.Activity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsFromTheManifestAndOffersRetryWithoutServer() {
        System.setProperty("solnovan.api", "http://127.0.0.1:9")
        val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is MessengerApp)
        waitFor { "Нет связи с сервером" in texts(activity.window.decorView) }
        assertTrue(button(activity.window.decorView, "Повторить").isShown)
    }
}
