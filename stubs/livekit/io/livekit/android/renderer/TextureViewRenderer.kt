/*
 * Stand-in for the LiveKit SDK's video view (see LiveKit.kt): a plain View, since no frames flow
 * here.
 */
package io.livekit.android.renderer

import android.content.Context
import android.view.View

class TextureViewRenderer(context: Context) : View(context) {
    var released = false

    fun release() { released = true }
}
