/*
 * Turns room events into call state. A joining participant stops the tone and marks the call
 * active. Video tracks are added, or removed by identity. A disconnect calls end unless ending is
 * already set.
 */
package ru.solnovan.messenger

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

/**
 * Suspends for as long as the room's event flow emits, so it takes up the coroutine that calls it.
 */
internal suspend fun CallService.collectRoomEvents(live: Room) { live.events.events.collect { event -> when(event) { is RoomEvent.ParticipantConnected -> {
    tone?.release()
    tone = null
    control?.setActive()
    CallService.state.value = CallService.state.value.copy(status = "Разговор", connected = true) }
    is RoomEvent.TrackSubscribed -> event.track.let { if(it is VideoTrack) CallService.state.value = CallService.state.value.copy(videos = CallService.state.value.videos+it) }
    is RoomEvent.TrackUnsubscribed -> { CallService.state.value = CallService.state.value.copy(videos = CallService.state.value.videos.filterNot{it === event.track}) }
    is RoomEvent.Disconnected -> { if(!ending) end() }
    else -> {}
} } }
