package ru.solnovan.messenger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Every 5 seconds checks that the current call is still listed and not left,
// ending it otherwise; while not ringing, sends a heartbeat for it.
internal suspend fun heartbeatLoop(
    scope: CoroutineScope,
    service: CallService,
) {
    while (true) {
        // Checked only before the wait; a request may still follow an end during it.
        if (!scope.isActive || service.ending) {
            break
        }
        delay(5_000)
        try {
            val calls = service.api.request("/api/chat/calls").getJSONArray("calls")
            // A null current call matches no item, so it ends below.
            val call = (0 until calls.length()).map(calls::getJSONObject)
                .find { it.optString("id") == service.call?.optString("id") }

            if (call == null || call.optString("participantStatus") == "left") {
                service.end()
                break
            }

            if (!CallService.state.value.ringing) {
                // Cannot fail here: a matched item implies a current call.
                service.api.request("/api/chat/calls/${checkNotNull(service.call).getString("id")}/heartbeat", "POST")
            }
        } catch (exception: Exception) {
            // Only 401 ends the call; other failures retry after the next delay.
            if (exception is ApiFailure && exception.code == 401) {
                service.end()
                break
            }
        }
    }
}
