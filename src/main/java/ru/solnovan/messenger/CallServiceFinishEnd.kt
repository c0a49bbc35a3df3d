/*
 * Tears down a call: it tells the server the call was left, can disconnect the telecom connection,
 * releases the room, publishes an ended state and stops the service.
 */
package ru.solnovan.messenger

import android.app.Service
import android.telecom.DisconnectCause

internal suspend fun CallService.finishEnd(disconnectTelecom: Boolean) {
    // runCatching swallows failures of the leave request, so the cleanup below still runs.
    runCatching { call?.getString("id")?.let { id -> api.request("/api/chat/calls/$id/leave", "POST") } }
    if (disconnectTelecom) runCatching { control?.disconnect(DisconnectCause(DisconnectCause.LOCAL)) }
    telecomJob?.cancel()
    room?.release()
    room = null
    CallService.state.value = CallService.state.value.copy(status = "Звонок завершен", connecting = false, connected = false, videos = emptyList())
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    stopSelf()
}
