/*
 * Mutes the local microphone but leaves the stored microphone setting unchanged.
 */
package ru.solnovan.messenger

internal suspend fun CallService.setupTelecomMuteMicrophone() {
    room?.localParticipant?.setMicrophoneEnabled(false)
}
