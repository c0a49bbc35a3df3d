/*
 * Immutable snapshot of a call's screen and media state; the defaults describe an idle call with
 * the microphone on, camera and speaker off, and no video tracks.
 */
package ru.solnovan.messenger

import io.livekit.android.room.track.VideoTrack

data class NativeCallState(
    val name: String = "",
    val status: String = "",
    val ringing: Boolean = false,
    val active: Boolean = false,
    val microphone: Boolean = true,
    val camera: Boolean = false,
    val speaker: Boolean = false,
    val videos: List<VideoTrack> = emptyList(),
    val connecting: Boolean = false,
    val connected: Boolean = false,
)
