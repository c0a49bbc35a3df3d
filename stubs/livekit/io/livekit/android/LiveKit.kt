/*
 * Stand-in for the LiveKit Android SDK, which can't run here: its WebRTC is a native Android
 * library and the media server can't be had. Only the members the app calls, in the SDK's own
 * packages. No audio or video flows; the room itself is real, served by the CRM backend
 * replacement at the url that /join gives.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
