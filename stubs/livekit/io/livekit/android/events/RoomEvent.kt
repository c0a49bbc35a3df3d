/*
 * Stand-in for the LiveKit SDK's room events (see LiveKit.kt): only those the app handles.
 */
package io.livekit.android.events

import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent {
    class ParticipantConnected(val participantId: Long) : RoomEvent()
    class TrackSubscribed(val track: Track) : RoomEvent()
    class TrackUnsubscribed(val track: Track) : RoomEvent()
    class Disconnected : RoomEvent()
}

class EventListenable<T>(internal val flow: MutableSharedFlow<T>) {
    val events: SharedFlow<T> = flow
}
