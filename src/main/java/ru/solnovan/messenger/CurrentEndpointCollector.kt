/*
 * Mirrors the call's current audio endpoint into the shared speaker flag.
 */
package ru.solnovan.messenger

import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.flow.FlowCollector

internal object CurrentEndpointCollector : FlowCollector<CallEndpointCompat> {
    override suspend fun emit(value: CallEndpointCompat) {
        // Copies the state with only speaker changed; any endpoint type other than TYPE_SPEAKER
        // sets it false.
        CallService.state.value = CallService.state.value.copy(
            speaker = value.type == CallEndpointCompat.TYPE_SPEAKER,
        )
    }
}
