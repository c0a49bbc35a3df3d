/*
 * A single activity that builds every screen in code on one vertical root layout and switches
 * screens by clearing it: login, chat list, contacts, settings and an open conversation. A
 * bootstrap request to CrmApi fills the `bootstrap` object, and the chat and contact screens read
 * from it. Opening a conversation starts a coroutine that polls its messages every three seconds
 * and marks them read. Outgoing text goes into MessageOutbox first, is shown as pending and is
 * then sent. A 401 from the server sends the user to the login screen, and onStop/onRestart pause
 * and resume the open chat.
 */
package ru.solnovan.messenger

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Read again from the application on each access, so the application must be a MessengerApp or
     * the cast throws.
     */
    internal val api: CrmApi get() = (application as MessengerApp).api
    /**
     * Created on first use and shared by every chat opened in this activity, so pending entries
     * from other conversations are kept and only filtered when drawn.
     */
    internal val outbox by lazy { MessageOutbox(api) }
    private lateinit var root: LinearLayout
    /**
     * The message-polling loop of the open conversation. login, chats and openChat cancel it
     * before building their screen, so at most one loop runs.
     */
    private var polling: Job? = null
    /**
     * The last bootstrap response. Its `conversations` and `users` arrays feed the chat and
     * contact screens, and it stays an empty object until the first refresh succeeds.
     */
    internal var bootstrap = JSONObject()
    /**
     * Set while an outbox send or cancel is running. The send button and the pending-entry dialog
     * both check it, so only one of them runs at a time.
     */
    internal var sendBusy = false
    /**
     * The conversation on screen, or null after login or chats. onRestart uses it to decide what
     * to show.
     */
    private var selected: JSONObject? = null
    /**
     * The result callback is empty, so grant results are ignored. The launcher is registered as a
     * field initializer because registration must happen before the activity starts.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prepare()
        refresh()
    }

    private fun prepare() {
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(18, 18, 18, 18)
            setBackgroundColor(Color.rgb(15, 20, 25))
        }
        setContentView(root)
        // The root is padded for the system bars each time insets arrive, adding 12 above and
        // below. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(18, insets.systemWindowInsetTop + 12, 18,
                insets.systemWindowInsetBottom + 12)
            insets
        }
    }

    private fun label(text: String, size: Float = 18f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(10, 12, 10, 12)
    }

    /**
     * The button is added to `target` at once and also returned, so callers can replace the click
     * listener when the handler must refer to the button itself.
     */
    private fun action(text: String, target: LinearLayout = root, fn: () -> Unit) =
        Button(this).apply {
            this.text = text
            isAllCaps = false
            setOnClickListener { fn() }
            target.addView(this)
        }

    /**
     * Cancellations are dropped silently, a 401 shows the login screen, and any other failure
     * shows its message or a fallback text.
     */
    internal fun error(e: Throwable) {
        if (e is CancellationException) return
        if (e is ApiFailure && e.code == 401) login()
        else Toast.makeText(this, e.message ?: "Нет связи с сервером", Toast.LENGTH_LONG).show()
    }

    /**
     * On success the chat list is drawn first, then notification permission is requested on API
     * 33+ and the FCM token is registered. A push failure only shows a toast and leaves the list
     * in place.
     */
    internal fun refresh() {
        lifecycleScope.launch {
            try {
                bootstrap = api.request("/api/chat/bootstrap")
                chats()
                if (Build.VERSION.SDK_INT >= 33) permissions.launch(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                runCatching {
                    val token = FirebaseMessaging.getInstance().token.await()
                    api.registerPush(token)
                }.onFailure {
                    Toast.makeText(this@MainActivity,
                        "Push-уведомления пока не подключены", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Any other failure replaces the screen with an offline message and a retry button
                // that runs refresh again.
                if (e is ApiFailure && e.code == 401) login() else {
                    root.removeAllViews()
                    root.addView(label("Нет связи с сервером"))
                    action("Повторить") { refresh() }
                }
            }
        }
    }

    /**
     * Clearing `selected` makes a later onRestart call refresh instead of reopening a chat.
     */
    internal fun login() {
        polling?.cancel()
        selected = null
        root.removeAllViews()
        root.addView(label("SolnoVan", 30f))
        val email = EditText(this).apply {
            hint = "Почта"; inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        root.addView(email)
        val pass = EditText(this).apply {
            hint = "Пароль"; inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        root.addView(pass)
        // Created with a no-op handler and then given its real listener, so that listener can
        // disable the button while the request runs.
        val login = action("Войти") {}
        login.setOnClickListener {
            login.isEnabled = false
            lifecycleScope.launch {
                try {
                    api.request("/api/login", "POST", JSONObject()
                        .put("email", email.text.toString())
                        .put("password", pass.text.toString()))
                    // The password is cleared only after a successful login. refresh then reloads
                    // bootstrap under the new session.
                    pass.text.clear()
                    refresh()
                } catch (e: Exception) {
                    error(e)
                } finally {
                    login.isEnabled = true
                }
            }
        }
    }

    /**
     * The ScrollView gets height 0 with weight 1, so it fills the space between the header and any
     * buttons added after it. openChat relies on the returned list's parent being this ScrollView.
     */
    private fun listArea(): LinearLayout {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(list) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return list
    }

    private fun chats() {
        polling?.cancel()
        selected = null
        root.removeAllViews()
        root.addView(label("Чаты", 26f))
        val area = listArea()
        // A missing array is treated as empty, so the screen still shows its buttons.
        val items = bootstrap.optJSONArray("conversations") ?: JSONArray()
        for (i in 0 until items.length()) {
            val chat = items.getJSONObject(i)
            // Each chat button shows the name and the last message on two lines.
            action("${chat.optString("name")}\n${chat.optString("lastMessage")}",
                area) { openChat(chat) }
        }
        action("Контакты") { contacts() }
        action("Обновить") { refresh() }
        action("Настройки") { settings() }
    }

    private fun contacts() {
        root.removeAllViews()
        action("Назад") { chats() }
        root.addView(label("Контакты", 26f))
        val area = listArea()
        val users = bootstrap.optJSONArray("users") ?: JSONArray()
        for (i in 0 until users.length()) {
            val user = users.getJSONObject(i)
            // The current user is hidden by comparing with api.userId. optLong yields 0 when an id
            // is missing.
            if (user.optLong("id") != api.userId)
                action(user.optString("name"), area) {
                    lifecycleScope.launch {
                        try {
                            // Asks the server for a direct chat with this user, then reloads
                            // bootstrap so the chat appears when the user goes back. The chat is
                            // opened with a minimal object of id, name and type "direct", so its
                            // call button starts a direct call.
                            val chat = api.request("/api/chat/direct", "POST",
                                JSONObject().put("recipientUserId", user.getLong("id")))
                            bootstrap = api.request("/api/chat/bootstrap")
                            openChat(JSONObject()
                                .put("id", chat.getLong("id"))
                                .put("name", user.optString("name"))
                                .put("type", "direct"))
                        } catch (e: Exception) { error(e) }
                    }
                }
        }
    }

    private fun settings() {
        root.removeAllViews()
        action("Назад") { chats() }
        root.addView(label("Настройки", 26f))
        action("Разрешить микрофон и камеру") {
            permissions.launch(arrayOf(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
        }
        action("Настройки уведомлений Android") {
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        }
        // The full-screen intent settings page exists only from Android 14 (UPSIDE_DOWN_CAKE), so
        // the button is shown only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            action("Полноэкранные входящие звонки") {
                startActivity(Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:$packageName")))
            }
        }
        action("Настройки батареи и автозапуска") {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
        }
        action("Выйти") {
            lifecycleScope.launch {
                // The login screen appears only after logout succeeds. A failed logout goes
                // through error instead.
                try { api.logout(); login() } catch (e: Exception) { error(e) }
            }
        }
    }

    internal fun openChat(chat: JSONObject) {
        polling?.cancel()
        selected = chat
        root.removeAllViews()
        action("Назад") { chats() }
        root.addView(label(chat.optString("name"), 24f))
        action("Позвонить") {
            // Direct chats start CallActivity straight away with the conversation id and name. Any
            // other type opens the participant picker.
            if (chat.optString("type") == "direct") startActivity(
                Intent(this, CallActivity::class.java)
                    .putExtra("conversationId", chat.getLong("id"))
                    .putExtra("name", chat.optString("name")))
            else conference(chat)
        }
        val messages = listArea()
        val pending = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(pending)
        // Rebuilds the pending strip from the outbox entries of this conversation, each marked
        // with " !". A long press offers retry (item 0) or cancel (item 1).
        fun renderPending() {
            pending.removeAllViews()
            for (entry in outbox.entries().filter {
                it.getLong("conversationId") == chat.getLong("id") }) {
                pending.addView(label("${entry.getString("body")}  !", 16f).apply {
                    setOnLongClickListener {
                        AlertDialog.Builder(this@MainActivity)
                            .setItems(arrayOf("Отправить снова", "Отменить")) { _, which ->
                                if (sendBusy) return@setItems
                                sendBusy = true
                                lifecycleScope.launch {
                                try {
                                    if (which == 0) outbox.send(entry) else outbox.cancel(entry)
                                } catch (e: Exception) { error(e) }
                                finally { sendBusy = false; renderPending() }
                            } }
                            .show()
                        true
                    }
                })
            }
        }
        renderPending()
        val input = EditText(this).apply { hint = "Сообщение"; maxLines = 5 }
        root.addView(input)
        val send = action("Отправить") {}
        send.setOnClickListener {
            // A blank or busy send is ignored and the typed text is kept.
            if (sendBusy || input.text.isBlank()) return@setOnClickListener
            sendBusy = true
            send.isEnabled = false
            // The entry goes into the outbox before sending, so after a failed send it stays
            // listed and can be retried by long press.
            val entry = outbox.add(chat.getLong("id"), input.text.toString())
            input.text.clear()
            renderPending()
            lifecycleScope.launch {
                try {
                    outbox.send(entry)
                } catch (e: Exception) {
                    error(e)
                } finally {
                    sendBusy = false
                    send.isEnabled = true
                    renderPending()
                }
            }
        }
        // Loops until cancelled. Each pass fetches the latest messages with limit=100.
        polling = lifecycleScope.launch {
            // An empty snapshot means nothing has been drawn yet, so the first successful load
            // always renders and scrolls to the bottom.
            var renderedSnapshot = ""
            while (isActive) {
                try {
                    val body = api.request("/api/chat/conversations/${chat.getLong("id")}/messages?limit=100")
                    val items = body.optJSONArray("items") ?: JSONArray()
                    val snapshot = items.toString()
                    // Redraw only on change; stay at the bottom if the user was already there
                    if (snapshot != renderedSnapshot) {
                        val scroll = messages.parent as ScrollView
                        val position = scroll.scrollY
                        // Example: with content 2000 px tall, a 800 px viewport and scrollY 1150,
                        // the gap is 50 < 80, so the view counts as at the bottom and follows new
                        // messages. With scrollY 1000 the gap is 200, so position 1000 is
                        // restored.
                        val atBottom = renderedSnapshot.isEmpty() ||
                            messages.height - scroll.height - position < 80
                        messages.removeAllViews()
                        for (i in 0 until items.length()) {
                        val message = items.getJSONObject(i)
                        val author = message.optString("senderName")
                        messages.addView(label("$author\n${message.optString("body")}"))
                        val attachments = message.optJSONArray("attachments") ?: JSONArray()
                        for (j in 0 until attachments.length()) messages.addView(
                            label("Вложение: ${attachments.getJSONObject(j).optString("fileName")}", 14f))
                        }
                        // The scroll is posted because the new children are not laid out yet, so
                        // their height is still unknown at this point.
                        scroll.post { if (atBottom) scroll.fullScroll(View.FOCUS_DOWN)
                            else scroll.scrollTo(0, position) }
                        // Marks read up to the last shown id. This runs only when the list
                        // changed, so unchanged polls send nothing; the snapshot is kept only
                        // once the marker is sent, so a failed one is sent again on the next poll.
                        if (items.length() > 0) api.request("/api/chat/conversations/${chat.getLong("id")}/read",
                            "POST", JSONObject().put("messageId",
                                items.getJSONObject(items.length() - 1).getLong("id")))
                        renderedSnapshot = snapshot
                    }
                } catch (e: Exception) {
                    // Other errors are swallowed and the next pass retries. A 401 shows login and
                    // ends the loop.
                    if (e is ApiFailure && e.code == 401) { login(); return@launch }
                }
                // The 3-second wait also follows failed passes, so an outage does not cause tight
                // retries.
                delay(3_000)
            }
        }
    }

    /**
     * Lists the other participants, keeping `ids` and `checked` index-aligned with `names`. A call
     * starts only if at least one is ticked, otherwise the dialog just closes. Chats opened from
     * contacts carry no participants array, but those are direct and never reach here.
     */
    private fun conference(chat: JSONObject) {
        val items = chat.optJSONArray("participants") ?: JSONArray()
        val ids = mutableListOf<Long>()
        val names = mutableListOf<String>()
        for (i in 0 until items.length()) {
            val user = items.getJSONObject(i)
            if (user.optLong("id") != api.userId) {
                ids += user.getLong("id"); names += user.optString("name")
            }
        }
        val checked = BooleanArray(ids.size)
        AlertDialog.Builder(this)
            .setTitle("Участники конференции")
            .setMultiChoiceItems(names.toTypedArray(), checked) { _, i, value -> checked[i] = value }
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Позвонить") { _, _ ->
                val selected = ids.filterIndexed { i, _ -> checked[i] }
                if (selected.isNotEmpty()) startActivity(Intent(this, CallActivity::class.java)
                    .putExtra("conversationId", chat.getLong("id"))
                    .putExtra("name", chat.optString("name"))
                    .putExtra("participants", selected.toLongArray()))
            }
            .show()
    }

    /**
     * Polling stops while the activity is hidden, so no requests or read markers are sent in the
     * background.
     */
    override fun onStop() {
        super.onStop()
        polling?.cancel()
    }

    override fun onRestart() {
        super.onRestart()
        // onCreate does not run again on restart, so the last chat is reopened (restarting its
        // poll and redrawing) or, if none was open, the list is reloaded.
        selected?.let { openChat(it) } ?: refresh()
    }

}
