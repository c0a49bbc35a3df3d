package ru.solnovan.messenger

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CrmBackend

/** Seeds the backend replacement with the people and chats the tests and the start example use. */
class Seed(val backend: CrmBackend = CrmBackend()) {
    val anna = backend.user("anna@solnovan.ru", "anna-pass", "Анна Петрова")
    val boris = backend.user("boris@solnovan.ru", "boris-pass", "Борис Иванов")
    val vera = backend.user("vera@solnovan.ru", "vera-pass", "Вера Смирнова")
    val direct = backend.conversation("direct", "", anna, boris)
    val group = backend.conversation("group", "Отдел продаж", anna, boris, vera)

    init {
        backend.message(direct, boris, "Привет, Анна!")
        backend.message(direct, anna, "Договор во вложении", "dogovor.pdf")
        backend.message(group, vera, "Планёрка в 10:00")
        backend.start()
        System.setProperty("solnovan.api", backend.url)
    }
}

/**
 * Runs the main looper, where the app's coroutines resume, until the condition holds; with a
 * clock step it also moves the looper's clock on by that much each round, for the app's delays.
 */
fun waitFor(seconds: Int = 10, clockStep: Duration = Duration.ZERO, condition: () -> Boolean) {
    val until = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idleFor(clockStep)
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("timed out", condition())
}

fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

fun button(view: View, text: String) = views(view).filterIsInstance<Button>().first { it.text.toString() == text }

/** Signs in through the app's own CrmApi, as the login screen would. */
fun signIn(email: String, password: String) = runBlocking {
    (RuntimeEnvironment.getApplication() as MessengerApp).api.request("/api/login", "POST",
        JSONObject().put("email", email).put("password", password))
}
