/*
 * Builds the call screen in code and mirrors the shared CallService state into it. Buttons act on
 * the running CallService instance, and audio and camera actions first pass a runtime permission
 * check that may defer them until the system prompt returns. A coroutine collects
 * CallService.state, updating labels, and rebuilds the video renderers whenever the track list
 * changes. On launch it either starts the service or answers a ringing call, depending on the
 * intent extras.
 */
package ru.solnovan.messenger

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.launch

class CallActivity : ComponentActivity() {
    lateinit var accept: Button
    lateinit var avatar: TextView
    lateinit var camera: Button
    lateinit var media: LinearLayout
    lateinit var mic: Button
    lateinit var name: TextView
    /**
     * Holds the one action waiting on the permission prompt; a newer request overwrites an older
     * pending one.
     */
    private var permissionAction: (() -> Unit)? = null
    private lateinit var root: LinearLayout
    lateinit var sound: Button
    lateinit var status: TextView
    var rendered: List<Pair<VideoTrack, TextureViewRenderer>> = emptyList()
    /**
     * Registered as a field initializer so it exists before the activity is started, which the
     * result API requires.
     */
    private val permissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val action = permissionAction
        // Cleared before running so a later result cannot replay the same action.
        permissionAction = null
        // An empty result map also counts as granted, since all() on no values is true.
        if (result.values.all { it }) action?.invoke()
        else Toast.makeText(this, "Разрешите доступ в настройках Android", Toast.LENGTH_LONG).show()
    }

    /**
     * Runs the action at once if already granted; otherwise stores it and asks the system,
     * resuming in the launcher callback.
     */
    private fun permitted(permission: String, action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) action()
        else {
            permissionAction = action
            permissions.launch(arrayOf(permission))
        }
    }

    private fun button(text: String, click: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setOnClickListener { click() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER; setPadding(20, 30, 20, 30); setBackgroundColor(Color.rgb(20, 25, 42))
            // Replaces the fixed padding with one that adds the system bar insets, so content
            // clears the status and navigation bars.
            setOnApplyWindowInsetsListener { view, insets -> view.setPadding(20, insets.systemWindowInsetTop + 12, 20, insets.systemWindowInsetBottom + 12); insets }
        }
        name = TextView(this).apply { textSize = 30f; setTextColor(Color.WHITE); gravity = Gravity.CENTER }
        status = TextView(this).apply { textSize = 18f; setTextColor(Color.LTGRAY); gravity = Gravity.CENTER }
        avatar = TextView(this).apply { textSize = 64f; setTextColor(Color.WHITE); gravity = Gravity.CENTER }
        root.addView(name); root.addView(status); root.addView(avatar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200))
        media = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Zero height with weight 1 gives the video area all vertical space left after the fixed
        // rows.
        root.addView(media, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        accept = button("Ответить") { permitted(Manifest.permission.RECORD_AUDIO) { CallService.instance?.answer() } }
        root.addView(accept)
        val controls = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        sound = button("Динамик") { CallService.instance?.toggleSpeaker() }
        mic = button("Микрофон") { CallService.instance?.toggleMicrophone() }
        camera = button("Камера") { permitted(Manifest.permission.CAMERA) { CallService.instance?.toggleCamera() } }
        controls.addView(sound, LinearLayout.LayoutParams(0, 64, 1f)); controls.addView(mic, LinearLayout.LayoutParams(0, 64, 1f)); controls.addView(camera, LinearLayout.LayoutParams(0, 64, 1f))
        // Ends the call through the service if one exists, then closes the screen either way.
        root.addView(controls); root.addView(button("Завершить") { CallService.instance?.end(); finish() })
        setContentView(root)
        // Mirror the call state into the UI and rebuild video renderers when the track list changes
        lifecycleScope.launch { CallService.state.collect { state ->

            val title = state.name.ifBlank { intent.getStringExtra("name") ?: "SolnoVan" }; name.text = title; status.text = state.status.ifBlank { "Соединение" }; avatar.text = name.text.toString().split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }
            accept.visibility = if (state.ringing) View.VISIBLE else View.GONE
            // Selected means muted here, the inverse of the microphone flag, while the camera
            // button is selected when the camera is on.
            mic.isSelected = !state.microphone
            camera.isSelected = state.camera
            sound.text = if (state.speaker) "Громкая" else "У уха"
            // Compares tracks in order, so renderers are rebuilt only when the track list changes,
            // not on every emission.
            if (rendered.map { it.first } != state.videos) {
                // Old renderers are released before the room check, so with no live service the
                // area stays empty and a later emission retries.
                releaseVideo(); val liveRoom = CallService.instance?.room ?: return@collect
                // Each renderer is initialized against the room, added to the layout, then
                // attached to its track; the pairs are kept for release.
                rendered = state.videos.map { track -> TextureViewRenderer(this@CallActivity).let { renderer -> liveRoom.initVideoRenderer(renderer); media.addView(renderer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); track.addRenderer(renderer); track to renderer } }
            } } }
        // Only a launch with no running service starts it, forwarding all intent extras, once
        // recording permission is granted.
        if (CallService.instance == null && intent.hasExtra("conversationId")) permitted(Manifest.permission.RECORD_AUDIO) { ContextCompat.startForegroundService(this, Intent(this, CallService::class.java).putExtras(intent)) }
        else if (intent.getBooleanExtra("answer", false)) permitted(Manifest.permission.RECORD_AUDIO) { CallService.instance?.answer() }
    }
    /**
     * Detaches each renderer from its track before releasing it, then clears the list and views so
     * the next comparison starts empty.
     */
    internal fun releaseVideo() { rendered.forEach { (track, renderer) -> track.removeRenderer(renderer); renderer.release() }; rendered = emptyList(); media.removeAllViews() }
    override fun onDestroy() { releaseVideo(); super.onDestroy() }
}
