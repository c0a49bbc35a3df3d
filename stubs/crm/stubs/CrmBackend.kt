/*
 * Replacement for the CRM backend, which can't be had here: an in-memory HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) serving every /api/ call the app makes, and the
 * call rooms that the LiveKit stand-in polls. Its starter seeds users, conversations and messages.
 * FCM can't be had either, so the pushes it would send are kept in `pushes`, per device token.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CrmBackend {
    class User(val id: Long, val email: String, val password: String, val name: String)
    class Conversation(val id: Long, val type: String, val name: String, val participants: List<Long>)
    class Message(val id: Long, val conversationId: Long, val senderId: Long, val body: String,
                  val attachments: List<String>, val clientMessageId: String?)
    class Member(var status: String, var heartbeat: Long = System.currentTimeMillis(), var inRoom: Boolean = false,
                 var camera: Boolean = false)
    class Call(val id: String, val conversationId: Long, val members: Map<Long, Member>)
    class Failure(val code: Int, message: String) : Exception(message)

    val users = mutableListOf<User>()
    val conversations = mutableListOf<Conversation>()
    val messages = mutableListOf<Message>()
    val calls = mutableListOf<Call>()
    /** Session cookie value to (user id, CSRF token). */
    val sessions = mutableMapOf<String, Pair<Long, String>>()
    /** Installation id to (user id, push token). */
    val devices = mutableMapOf<String, Pair<Long, String>>()
    /** (user id, conversation id) to the last message id read. */
    val reads = mutableMapOf<Pair<Long, Long>, Long>()
    /** What FCM would deliver: (device token, data). */
    val pushes = mutableListOf<Pair<String, Map<String, String>>>()
    private val roomTokens = mutableMapOf<String, Pair<String, Long>>()
    private var nextId = 1L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    @Synchronized fun user(email: String, password: String, name: String) = User(nextId++, email, password, name).also { users += it }

    @Synchronized fun conversation(type: String, name: String, vararg participants: User) =
        Conversation(nextId++, type, name, participants.map { it.id }).also { conversations += it }

    @Synchronized fun message(conversation: Conversation, sender: User, body: String, vararg attachments: String) =
        Message(nextId++, conversation.id, sender.id, body, attachments.toList(), null).also { messages += it }

    fun start() = apply {
        server.createContext("/") { exchange ->
            val (code, answer) = try {
                synchronized(this) { 200 to route(exchange) }
            } catch (failure: Failure) {
                failure.code to JSONObject().put("error", failure.message)
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Stores a message once per clientMessageId and pushes it to the other participants; also how a test's other person writes. */
    @Synchronized fun post(me: Long, conversationId: Long, text: String, clientMessageId: String): Message {
        val conversation = conversationOf(conversationId, me)
        messages.find { it.senderId == me && it.clientMessageId == clientMessageId }?.let { return it }
        if (text.isBlank()) throw Failure(422, "Пустое сообщение")
        val message = Message(nextId++, conversation.id, me, text, emptyList(), clientMessageId)
        messages += message
        push(conversation.participants - me, mapOf("kind" to "message"))
        return message
    }

    /** The caller joined, the chosen (or all other) participants invited and pushed; also how a test's other person calls. */
    @Synchronized fun startCall(me: Long, conversationId: Long, chosen: List<Long>?): Call {
        val conversation = conversationOf(conversationId, me)
        val invited = (chosen ?: conversation.participants).filter { it != me && it in conversation.participants }
        val call = Call(UUID.randomUUID().toString(), conversation.id, invited.associateWith { Member("invited") } + (me to Member("joined")))
        calls += call
        push(invited, mapOf("kind" to "call", "callId" to call.id, "expiresAt" to (System.currentTimeMillis() + 60_000).toString()))
        return call
    }

    private fun name(userId: Long) = users.first { it.id == userId }.name

    private fun userJson(userId: Long) = JSONObject().put("id", userId).put("name", name(userId))

    /** A direct conversation is named after the other person. */
    private fun title(conversation: Conversation, userId: Long) =
        if (conversation.type == "direct") name(conversation.participants.first { it != userId }) else conversation.name

    private fun conversationOf(id: Long, userId: Long) = (conversations.find { it.id == id } ?: throw Failure(404, "Чат не найден"))
        .also { if (userId !in it.participants) throw Failure(403, "Нет доступа к чату") }

    private fun push(userIds: Collection<Long>, data: Map<String, String>) {
        devices.values.filter { it.first in userIds }.forEach { pushes += it.second to data + ("userId" to it.first.toString()) }
    }

    /** Counts a joined member silent for 30 s as left; a call is over with fewer than two not left. */
    private fun over(call: Call): Boolean {
        val now = System.currentTimeMillis()
        call.members.values.filter { it.status == "joined" && now - it.heartbeat > 30_000 }.forEach { it.status = "left" }
        return call.members.values.count { it.status != "left" } < 2
    }

    private fun callJson(call: Call, userId: Long) = JSONObject().put("id", call.id).put("conversationId", call.conversationId)
        .put("name", title(conversationOf(call.conversationId, userId), userId))
        .put("participantStatus", call.members.getValue(userId).status)

    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = exchange.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (path.startsWith("/room/")) return room(path.removePrefix("/room/"), query)
        if (method == "POST" && path == "/api/login") {
            val user = users.find { it.email == body.optString("email") && it.password == body.optString("password") }
                ?: throw Failure(422, "Неверная почта или пароль")
            val cookie = UUID.randomUUID().toString()
            val csrf = UUID.randomUUID().toString()
            sessions[cookie] = user.id to csrf
            exchange.responseHeaders.add("Set-Cookie", "crm_session=$cookie; Path=/; HttpOnly")
            return JSONObject().put("csrfToken", csrf).put("currentUser", userJson(user.id))
        }
        val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
            .find { it.startsWith("crm_session=") }?.substringAfter('=')
        val (me, csrf) = sessions[cookie] ?: throw Failure(401, "Сессия истекла")
        if (method != "GET" && exchange.requestHeaders.getFirst("X-CSRF-Token") != csrf) throw Failure(403, "Неверный CSRF-токен")
        val parts = path.removePrefix("/api/chat/").split('/')
        val ok = JSONObject().put("ok", true)
        when {
            method == "POST" && path == "/api/logout" -> { sessions.remove(cookie); return ok }
            method == "GET" && path == "/api/chat/bootstrap" -> {
                val mine = conversations.filter { me in it.participants }.map { conversation ->
                    JSONObject().put("id", conversation.id).put("name", title(conversation, me)).put("type", conversation.type)
                        .put("lastMessage", messages.lastOrNull { it.conversationId == conversation.id }?.body.orEmpty())
                        .put("participants", JSONArray(conversation.participants.map(::userJson)))
                }
                return JSONObject().put("csrfToken", csrf).put("currentUser", userJson(me))
                    .put("conversations", JSONArray(mine)).put("users", JSONArray(users.map { userJson(it.id) }))
            }
            method == "POST" && path == "/api/chat/direct" -> {
                val other = users.find { it.id == body.optLong("recipientUserId") } ?: throw Failure(404, "Пользователь не найден")
                val direct = conversations.find { it.type == "direct" && it.participants.toSet() == setOf(me, other.id) }
                    ?: Conversation(nextId++, "direct", "", listOf(me, other.id)).also { conversations += it }
                return JSONObject().put("id", direct.id).put("name", title(direct, me)).put("type", "direct")
            }
            parts.size == 3 && parts[0] == "conversations" -> {
                val conversation = conversationOf(parts[1].toLongOrNull() ?: throw Failure(404, "Чат не найден"), me)
                val clientMessageId = body.optString("clientMessageId")
                when ("$method ${parts[2]}") {
                    "GET messages" -> return JSONArray(messages.filter { it.conversationId == conversation.id }
                        .takeLast(query["limit"]?.toIntOrNull() ?: 50).map { message ->
                            JSONObject().put("id", message.id).put("senderName", name(message.senderId)).put("body", message.body)
                                .put("attachments", JSONArray(message.attachments.map { JSONObject().put("fileName", it) }))
                        })
                    "POST messages" -> return JSONObject().put("id", post(me, conversation.id, body.optString("body"), clientMessageId).id)
                    "POST cancel-send" -> {
                        messages.removeAll { it.senderId == me && it.clientMessageId == clientMessageId }
                        return ok
                    }
                    "POST read" -> { reads[me to conversation.id] = body.getLong("messageId"); return ok }
                }
            }
            path == "/api/chat/android/devices" && method == "POST" -> {
                devices[body.getString("installationId")] = me to body.getString("token"); return ok
            }
            path == "/api/chat/android/devices" && method == "DELETE" -> { devices.remove(body.getString("installationId")); return ok }
            path == "/api/chat/calls" && method == "POST" -> {
                val chosen = body.optJSONArray("participantIds")?.let { ids -> (0 until ids.length()).map(ids::getLong) }
                return callJson(startCall(me, body.getLong("conversationId"), chosen), me)
            }
            path == "/api/chat/calls" && method == "GET" ->
                return JSONObject().put("calls", JSONArray(calls.filter { me in it.members && !over(it) }.map { callJson(it, me) }))
            parts.size == 3 && parts[0] == "calls" && method == "POST" -> {
                val call = calls.find { it.id == parts[1] && me in it.members } ?: throw Failure(404, "Звонок не найден")
                val member = call.members.getValue(me)
                when (parts[2]) {
                    "join" -> {
                        if (over(call)) throw Failure(410, "Звонок завершен")
                        member.status = "joined"
                        member.heartbeat = System.currentTimeMillis()
                        val token = UUID.randomUUID().toString()
                        roomTokens[token] = call.id to me
                        return JSONObject().put("url", "$url/room/${call.id}").put("token", token)
                    }
                    "heartbeat" -> { member.heartbeat = System.currentTimeMillis(); return ok }
                    "leave" -> { member.status = "left"; return ok }
                }
            }
        }
        throw Failure(404, "Не найдено")
    }

    /** The media room: records who polls and whose camera is on, and lists the others present. */
    private fun room(callId: String, query: Map<String, String>): JSONObject {
        val (id, me) = roomTokens[query["token"]]?.takeIf { it.first == callId } ?: throw Failure(404, "Нет такой комнаты")
        val call = calls.first { it.id == id }
        val member = call.members.getValue(me)
        member.inRoom = true
        member.camera = query["camera"] == "true"
        val present = call.members.filter { (user, other) -> user != me && other.inRoom && other.status != "left" }
        return JSONObject().put("over", over(call) || member.status == "left")
            .put("participants", JSONArray(present.map { (user, other) -> JSONObject().put("id", user).put("camera", other.camera) }))
    }
}
