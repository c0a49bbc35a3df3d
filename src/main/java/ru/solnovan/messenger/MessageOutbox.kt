/*
 * Keeps unsent chat messages as a JSON array in the shared vault, under a key per user. add queues
 * a message with a random clientMessageId, and send or cancel posts it and then removes it by that
 * id.
 */
package ru.solnovan.messenger

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MessageOutbox(private val api: CrmApi) {
    /**
     * With no stored user id, the key is outbox-0.
     */
    private val key get() = "outbox-${api.userId}"

    @Synchronized
    fun entries(): List<JSONObject> {
        // Missing or unparsable data yields an empty list, which the next add overwrites.
        val array = runCatching { JSONArray(api.vault.get(key)) }.getOrDefault(JSONArray())
        return (0 until array.length()).map(array::getJSONObject)
    }

    @Synchronized
    fun add(conversationId: Long, text: String): JSONObject {
        val message = JSONObject()
            .put("clientMessageId", UUID.randomUUID().toString())
            .put("conversationId", conversationId)
            .put("body", text)
        api.vault.put(key, JSONArray(entries() + message).toString())
        return message
    }

    @Synchronized
    fun remove(id: String) {
        api.vault.put(key, JSONArray(entries().filterNot { it.getString("clientMessageId") == id }).toString())
    }

    suspend fun send(item: JSONObject) {
        // The entry is removed only after the request returns, so a throwing request leaves it
        // queued.
        api.request("/api/chat/conversations/${item.getLong("conversationId")}/messages", "POST", item)
        remove(item.getString("clientMessageId"))
    }

    suspend fun cancel(item: JSONObject) {
        api.request("/api/chat/conversations/${item.getLong("conversationId")}/cancel-send", "POST", item)
        remove(item.getString("clientMessageId"))
    }
}
