/*
 * Stand-in for the LiveKit SDK's Room (see LiveKit.kt). While connected it polls the room that the
 * CRM backend replacement serves about once a second, publishing its own camera state, and turns
 * what changed into events: another participant joining, another's camera going on or off, and
 * the call being over.
 */
package io.livekit.android.room

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LocalParticipant {
    var isMicrophoneEnabled = true
    var isCameraEnabled = false

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean { isMicrophoneEnabled = enabled; return true }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean { isCameraEnabled = enabled; return true }
}

class Room internal constructor() {
    val localParticipant = LocalParticipant()
    val events = EventListenable(MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64))
    private var polling: Job? = null
    private val present = mutableSetOf<Long>()
    private val cameras = mutableMapOf<Long, VideoTrack>()

    /** Null when the room is gone (the call is over or this token is unknown). */
    private fun poll(url: String, token: String): JSONObject? {
        val query = "?token=" + URLEncoder.encode(token, "UTF-8") + "&camera=" + localParticipant.isCameraEnabled
        val connection = URL(url + query).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode == 404) return null
            if (connection.responseCode != 200) throw IOException("room answered ${connection.responseCode}")
            return JSONObject(connection.inputStream.bufferedReader().readText()).takeUnless { it.optBoolean("over") }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun connect(url: String, token: String) {
        withContext(Dispatchers.IO) { poll(url, token) } ?: throw IOException("room is gone")
        polling = CoroutineScope(Dispatchers.IO).launch {
            // Events have no replay, so nothing is polled before the app listens.
            events.flow.subscriptionCount.first { it > 0 }
            while (isActive) {
                val room = try { poll(url, token) } catch (_: IOException) { delay(1_000); continue }
                if (room == null) { events.flow.emit(RoomEvent.Disconnected()); break }
                val others = room.getJSONArray("participants")
                val ids = (0 until others.length()).map { others.getJSONObject(it) }
                for (other in ids) {
                    val id = other.getLong("id")
                    if (present.add(id)) events.flow.emit(RoomEvent.ParticipantConnected(id))
                    if (other.optBoolean("camera") && id !in cameras) {
                        val track = VideoTrack(id)
                        cameras[id] = track
                        events.flow.emit(RoomEvent.TrackSubscribed(track))
                    }
                }
                val cameraOn = ids.filter { it.optBoolean("camera") }.map { it.getLong("id") }
                for (id in cameras.keys - cameraOn.toSet()) events.flow.emit(RoomEvent.TrackUnsubscribed(cameras.remove(id)!!))
                delay(1_000)
            }
        }
    }

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {}

    fun disconnect() { polling?.cancel() }

    fun release() = disconnect()
}
