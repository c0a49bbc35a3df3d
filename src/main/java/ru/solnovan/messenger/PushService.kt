/*
 * Handles Firebase push events for the signed-in user. A new token is sent to the server after a
 * bootstrap request, blocking the calling thread for at most eight seconds. Incoming data messages
 * are dropped unless their userId matches the stored one. Call pushes start CallService as a
 * foreground service. Message pushes, and call pushes whose service cannot start, post a generic
 * notification instead.
 */
package ru.solnovan.messenger

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val api = (application as MessengerApp).api
        // A zero userId means no one is signed in, so the token is not registered at this point.
        if (api.userId == 0L) return
        runBlocking {
            // Both a timeout and a failed request are swallowed, because the results of
            // withTimeoutOrNull and runCatching are discarded.
            withTimeoutOrNull(8_000) {
                runCatching {
                    api.request("/api/chat/bootstrap")
                    api.registerPush(token)
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (
            (application as MessengerApp).api.userId == 0L ||
            data["userId"]?.toLongOrNull() != (application as MessengerApp).api.userId
        ) return
        if (data["kind"] == "call") {
            val callId = data["callId"] ?: return
            // Only a 36-character id made of lowercase hex digits and hyphens passes, such as the
            // text form of a UUID.
            if (!Regex("[a-f0-9-]{36}").matches(callId)) return
            val expiresAt = data["expiresAt"]?.toLongOrNull() ?: 0L
            // A missing or unparsable expiresAt becomes 0, which always counts as expired. A call
            // already held by CallService also causes the push to be dropped.
            if (expiresAt <= System.currentTimeMillis() || CallService.instance != null) return
            try {
                ContextCompat.startForegroundService(
                    this,
                    Intent(this, CallService::class.java).putExtra("callId", callId),
                )
            } catch (_: Exception) {
                // If the foreground service cannot be started, a missed-call notification is shown
                // in its place.
                showMessage("Пропущенный звонок SolnoVan")
            }
            return
        }
        if (data["kind"] == "message") showMessage("Новое сообщение SolnoVan")
    }

    private fun showMessage(text: String) {
        val open = PendingIntent.getActivity(
            this,
            100,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            NotificationManagerCompat.from(this).notify(
                702,
                NotificationCompat.Builder(this, "messages")
                    .setSmallIcon(R.drawable.ic_call)
                    .setContentTitle("SolnoVan")
                    .setContentText(text)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        } catch (_: SecurityException) {
        }
    }
}
