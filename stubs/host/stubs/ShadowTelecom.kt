/*
 * Stand-in for the system telecom service under Robolectric, which has none for API 34's
 * TelecomManager.addCall. It accepts every call, offers earpiece and speaker, reports the current
 * endpoint and mute state, and keeps each call's system side (ShadowTelecom.calls) so that a test
 * can answer, disconnect, hold and unhold it as the system would.
 */
package stubs

import android.os.OutcomeReceiver
import android.os.ParcelUuid
import android.os.ResultReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallControl
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

@Implements(TelecomManager::class)
class ShadowTelecom : ShadowTelecomManager() {
    class Call(val system: CallControlCallback, val events: CallEventCallback, val executor: Executor) {
        val earpiece = CallEndpoint("Телефон", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
        val speaker = CallEndpoint("Динамик", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))
        var endpoint = earpiece
        var disconnected: DisconnectCause? = null
    }

    companion object {
        // Not reset between tests: each test finds its own call as the last one added.
        val calls = mutableListOf<Call>()
    }

    @Implementation(minSdk = 34)
    fun addCall(attributes: CallAttributes, executor: Executor, receiver: OutcomeReceiver<CallControl, CallException>,
                system: CallControlCallback, events: CallEventCallback) {
        val call = Call(system, events, executor)
        calls += call
        val control = object : ICallControl.Default() {
            private fun ok(result: ResultReceiver?) = result?.send(0, null) ?: Unit
            override fun setActive(id: String?, result: ResultReceiver?) = ok(result)
            override fun setInactive(id: String?, result: ResultReceiver?) = ok(result)
            override fun answer(videoState: Int, id: String?, result: ResultReceiver?) = ok(result)
            override fun disconnect(id: String?, cause: DisconnectCause?, result: ResultReceiver?) { call.disconnected = cause; ok(result) }
            override fun requestVideoState(videoState: Int, id: String?, result: ResultReceiver?) = ok(result)
            override fun requestCallEndpointChange(endpoint: CallEndpoint, result: ResultReceiver?) {
                call.endpoint = endpoint
                ok(result)
                executor.execute { events.onCallEndpointChanged(endpoint) }
            }
        }
        // Reported before the call is handed over: core-telecom waits for them first.
        executor.execute {
            events.onAvailableCallEndpointsChanged(listOf(call.earpiece, call.speaker))
            events.onCallEndpointChanged(call.earpiece)
            events.onMuteStateChanged(false)
            receiver.onResult(CallControl(UUID.randomUUID().toString(), control))
        }
    }
}
