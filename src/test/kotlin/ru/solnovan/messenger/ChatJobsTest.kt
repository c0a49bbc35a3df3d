/*
 * Drives MainActivity and PushService under Robolectric against a seeded CrmBackend, mostly signed
 * in as Anna: sign-in, chat list, contacts, polling with read markers, the outbox, settings,
 * logout and push handling. Tests change the backend's lists or point solnovan.api at an
 * unreachable port to force failures, then wait on the screen's texts or on the backend's records.
 */
package ru.solnovan.messenger

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private val seed = Seed()
    private val backend = seed.backend
    private val app get() = RuntimeEnvironment.getApplication() as MessengerApp
    /**
     * Lazy, so the activity is built on first use; chats() signs in through the API first, and the
     * screen then opens with a session.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity get() = controller.get()
    private val screen get() = texts(activity.window.decorView)
    private fun click(text: String) = button(activity.window.decorView, text).performClick()
    /**
     * EditTexts in view order; the sign-in test takes them as email and then password.
     */
    private fun fields() = views(activity.window.decorView).filterIsInstance<EditText>()

    @After
    fun stop() = backend.stop()

    private fun chats() { signIn("anna@solnovan.ru", "anna-pass"); waitFor { "Чаты" in screen } }

    private fun openDirect() {
        chats(); click("Борис Иванов\nДоговор во вложении")
        waitFor { "Вложение: dogovor.pdf" in screen }
    }

    @Test
    fun signInShowsChatsAndWrongPasswordStays() {
        waitFor { "Войти" in screen }
        val (email, password) = fields()
        email.setText("anna@solnovan.ru"); password.setText("anna-wrong")
        click("Войти")
        waitFor { ShadowToast.getTextOfLatestToast() == "Неверная почта или пароль" }
        // A rejected sign-in keeps the typed password in its field.
        assertEquals("anna-wrong", password.text.toString())
        password.setText("anna-pass"); click("Войти")
        waitFor { "Чаты" in screen }
    }

    @Test
    fun chatListShowsLastMessagesAndLosesSessionToLogin() {
        chats()
        assertTrue("Отдел продаж\nПланёрка в 10:00" in screen)
        // With no sessions the refresh gets a 401 and the app falls back to the login screen.
        backend.sessions.clear()
        click("Обновить")
        waitFor { "Войти" in screen }
    }

    @Test
    fun contactsLeaveOutMeAndOpenDirectChatFromServer() {
        chats(); click("Контакты")
        assertTrue("Вера Смирнова" in screen && "Анна Петрова" !in screen)
        click("Вера Смирнова")
        waitFor { "Позвонить" in screen }
        assertTrue(backend.conversations.any { it.type == "direct" && it.participants.toSet() == setOf(seed.anna.id, seed.vera.id) })
    }

    @Test
    fun chatPollsMarksReadAndStopsWithScreen() {
        openDirect()
        assertTrue("Борис Иванов\nПривет, Анна!" in screen)
        // messages[1] is the seeded contract message, id 7, after three users and two
        // conversations took ids 1 to 5; it is the last message of the direct chat.
        waitFor { backend.reads[seed.anna.id to seed.direct.id] == backend.messages[1].id }
        val next = backend.message(seed.direct, seed.boris, "Новости")
        waitFor(clockStep = Duration.ofMillis(500)) { "Борис Иванов\nНовости" in screen && backend.reads[seed.anna.id to seed.direct.id] == next.id }
        // A read marker that fails once (here a stale CSRF token) is sent again on a later poll
        val csrf = app.api.vault.get("csrf")
        // A stale token makes every non-GET request fail with 403, so polling still shows new
        // messages but the read marker fails.
        app.api.vault.put("csrf", "stale")
        val late = backend.message(seed.direct, seed.boris, "Срочно")
        waitFor(clockStep = Duration.ofMillis(500)) { "Борис Иванов\nСрочно" in screen }
        // Keeps the stale token until the failing marker request is done, then restores the real
        // one.
        Thread.sleep(500); app.api.vault.put("csrf", csrf)
        waitFor(clockStep = Duration.ofMillis(500)) { backend.reads[seed.anna.id to seed.direct.id] == late.id }
        // Once the screen stops, polling must stop: six seconds of looper time pass and the marker
        // stays on the earlier message.
        controller.pause().stop()
        backend.message(seed.direct, seed.boris, "Позже")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(late.id, backend.reads[seed.anna.id to seed.direct.id])
    }

    @Test
    fun sendGoesThroughOutboxAndFailedSendCanBeResent() {
        openDirect()
        val count = backend.messages.size
        click("Отправить")
        // Sending with an empty field posts nothing.
        assertEquals(count, backend.messages.size)
        val input = fields().single()
        input.setText("Первое"); click("Отправить")
        waitFor { backend.messages.any { it.body == "Первое" } && activity.outbox.entries().isEmpty() }
        // An unreachable API makes the send fail; the message stays on screen with the failure
        // mark.
        System.setProperty("solnovan.api", "http://127.0.0.1:9")
        input.setText("Второе"); click("Отправить")
        waitFor { !activity.sendBusy && "Второе  !" in screen }
        // The outbox is kept per user.
        app.api.vault.put("userId", seed.boris.id.toString())
        assertTrue(activity.outbox.entries().isEmpty())
        app.api.vault.put("userId", seed.anna.id.toString())
        System.setProperty("solnovan.api", backend.url)
        views(activity.window.decorView).filterIsInstance<TextView>().first { it.text == "Второе  !" }.performLongClick()
        // Item 0 of the long-click menu resends the failed message, which then loses its mark.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor { backend.messages.any { it.body == "Второе" } && "Второе  !" !in screen }
    }

    @Test
    fun settingsOpenAndroidScreensAndLogoutClearsSession() {
        // A registered device lets logout be checked for removing it.
        chats(); runBlocking { app.api.registerPush("anna-token") }
        click("Настройки")
        click("Разрешить микрофон и камеру")
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        click("Настройки уведомлений Android")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click("Выйти")
        waitFor { "Войти" in screen }
        assertTrue(backend.devices.isEmpty() && backend.sessions.isEmpty())
        // A userId of 0 is what the app keeps when nobody is signed in.
        assertEquals(0L, app.api.userId)
    }

    @Test
    fun logoutClearsVaultEvenWhenServerFails() {
        chats(); click("Настройки")
        // Logout still clears the vault when the server cannot be reached.
        System.setProperty("solnovan.api", "http://127.0.0.1:9")
        click("Выйти")
        waitFor { app.api.userId == 0L }
    }

    @Test
    fun pushTokenIsRegisteredOnlyForSignedInUser() {
        val push = Robolectric.buildService(PushService::class.java).create().get()
        // Without a session the token is not sent to the server.
        push.onNewToken("nobody-token")
        assertTrue(backend.devices.isEmpty())
        signIn("anna@solnovan.ru", "anna-pass")
        push.onNewToken("anna-token")
        // Devices are keyed by the installation id, holding the user and the token.
        assertEquals(seed.anna.id to "anna-token", backend.devices[app.api.installationId])
    }

    @Test
    fun pushesNotifyOrStartTheCallAndOthersAreDropped() {
        signIn("anna@solnovan.ru", "anna-pass"); runBlocking { app.api.registerPush("anna-token") }
        val push = Robolectric.buildService(PushService::class.java).create().get()
        fun deliver(data: Map<String, String>) = push.onMessageReceived(RemoteMessage.Builder("fcm").setData(data).build())
        backend.post(seed.boris.id, seed.direct.id, "Ты тут?", "boris-1")
        deliver(backend.pushes.removeAt(0).second)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("messages", notices.single().channelId)
        val call = backend.startCall(seed.boris.id, seed.direct.id, null)
        val data = backend.pushes.single().second
        // Three altered pushes: another user, a callId in upper case (UUID strings are lower case)
        // and an expiresAt already past; none of them starts the call service.
        deliver(data + ("userId" to seed.vera.id.toString()))
        deliver(data + ("callId" to call.id.uppercase()))
        deliver(data + ("expiresAt" to (System.currentTimeMillis() - 1).toString()))
        assertNull(shadowOf(app).nextStartedService)
        deliver(data)
        // Only the untouched push starts CallService, carrying the callId.
        assertEquals(call.id, shadowOf(app).nextStartedService.getStringExtra("callId"))
    }
}
