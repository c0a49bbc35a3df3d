/*
 * Stand-in for the LiveKit SDK's tracks (see LiveKit.kt): a remote camera, with the renderers it
 * would draw into. No frames flow here.
 */
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

open class Track(val participantId: Long)

class VideoTrack(participantId: Long) : Track(participantId) {
    val renderers = mutableListOf<TextureViewRenderer>()

    fun addRenderer(renderer: TextureViewRenderer) { renderers += renderer }

    fun removeRenderer(renderer: TextureViewRenderer) { renderers -= renderer }
}
