/*
 * Applies each mute change to the microphone and the shared state.
 */
package ru.solnovan.messenger

import kotlinx.coroutines.flow.FlowCollector

internal class MuteCollector(
    private val service: CallService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A mute value of true disables the microphone; with no room, only the state below
        // changes.
        service.room?.localParticipant?.setMicrophoneEnabled(!value)
        CallService.state.value = CallService.state.value.copy(
            microphone = !value,
        )
    }
}
