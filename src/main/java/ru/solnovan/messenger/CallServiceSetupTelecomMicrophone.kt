/*
 * Applies the stored microphone setting to the room's local participant; does nothing without a
 * room.
 */
package ru.solnovan.messenger

internal suspend fun CallService.setupTelecomMicrophone() {
    room?.localParticipant?.setMicrophoneEnabled(CallService.state.value.microphone)
}
