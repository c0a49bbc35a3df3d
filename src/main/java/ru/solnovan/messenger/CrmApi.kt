/*
 * Wraps HTTP calls to the messenger backend. request attaches the stored session cookie and CSRF
 * token, runs the call on the IO dispatcher, and saves any new cookie, token and user id into the
 * vault. A random per-install id is persisted once and sent by registerPush and logout.
 */
package ru.solnovan.messenger

import android.content.Context
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class CrmApi(context: Context) {
    val vault = SessionVault(context)
    val installationId: String
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and throws ApiFailure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    init {
        val preferences = context.getSharedPreferences("installation", Context.MODE_PRIVATE)
        val existing = preferences.getString("id", null)
        if (existing == null) {
            installationId = UUID.randomUUID().toString()
            // commit writes synchronously, so the id is stored before any request sends it.
            preferences.edit().putString("id", installationId).commit()
        } else {
            installationId = existing
        }
    }

    /**
     * 0 when no user id is stored or the stored value is not a number.
     */
    val userId: Long get() = vault.get("userId").toLongOrNull() ?: 0L

    suspend fun request(path: String, method: String = "GET", data: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // Throws IllegalArgumentException before any network call for paths outside /api/ or
            // containing "..".
            require(path.startsWith("/api/") && !path.contains(".."))
            val request = Request.Builder().url(System.getProperty("solnovan.api", "https://api.messenger.example") + path).header("Accept", "application/json")
            vault.get("cookie").takeIf { it.isNotEmpty() }?.let { request.header("Cookie", it) }
            if (method != "GET" && path != "/api/login") request.header("X-CSRF-Token", vault.get("csrf"))
            // A non-GET call with null data sends {} rather than no body.
            val body = if (method == "GET") null else (data ?: JSONObject()).toString()
                .toRequestBody("application/json".toMediaType())
            client.newCall(request.method(method, body).build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = runCatching {
                    // A top-level array such as [1,2] becomes {"items":[1,2]}. An empty or
                    // unparsable body becomes {}, so the error text falls back to the default.
                    if (text.trimStart().startsWith("[")) JSONObject().put("items", JSONArray(text)) else JSONObject(text)
                }.getOrDefault(JSONObject())
                if (!response.isSuccessful) throw ApiFailure(response.code, json.optString("error", "Нет связи с сервером"))
                // Runs only on success and keeps the name=value part: "crm_session=abc; Path=/" is
                // stored as "crm_session=abc".
                response.headers("Set-Cookie").firstOrNull { it.startsWith("crm_session=") }
                    ?.substringBefore(';')?.let { vault.put("cookie", it) }
                if (json.has("csrfToken")) vault.put("csrf", json.getString("csrfToken"))
                json.optJSONObject("currentUser")?.let { vault.put("userId", it.getLong("id").toString()) }
                json
            }
        }

    suspend fun registerPush(token: String) {
        request("/api/chat/android/devices", "POST", JSONObject().put("token", token).put("installationId", installationId))
    }

    suspend fun logout() {
        try {
            // A failed device removal is ignored, so the logout call still runs.
            runCatching { request("/api/chat/android/devices", "DELETE", JSONObject().put("installationId", installationId)) }
            request("/api/logout", "POST")
        } finally {
            vault.clear()
        }
    }
}
