/*
 * Foreground service that owns one call: it creates or fetches the call on the server, joins the
 * LiveKit room, registers the call with Android telecom and keeps CallService.state for the call
 * screen. An intent with conversationId starts an outgoing call, one with callId rings for an
 * incoming one.
 */
package ru.solnovan.messenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Set in onCreate and cleared in onDestroy, so it is null whenever no service is alive and callers
 * must check it.
 */
class CallService : Service() {
    companion object {
        var instance: CallService? = null
        /**
         * Held in the companion, so it outlives a service; outgoing and incoming replace it whole
         * when a call starts, and the other methods copy it.
         */
        val state = MutableStateFlow(NativeCallState())

        fun createChannels(context: Context) {
            val manager = NotificationManagerCompat.from(context)
            manager.createNotificationChannel(NotificationChannel("messages", "Сообщения", NotificationManager.IMPORTANCE_DEFAULT))
            // High importance lets the incoming-call notice show full screen.
            manager.createNotificationChannel(NotificationChannel("calls", "Звонки", NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /**
     * Read through the application on each use, which must be a MessengerApp or the cast throws.
     */
    val api: CrmApi get() = (application as MessengerApp).api
    /**
     * The server's JSON for this call, null until the POST or the lookup in incoming succeeds; its
     * id forms the telecom address and the join path.
     */
    var call: JSONObject? = null
    /**
     * Assigned only inside addCall's block, so it stays null while telecom is not ready or has
     * failed; every use goes through ?.
     */
    var control: CallControlScope? = null
    var telecomJob: Job? = null
    var room: Room? = null
    var tone: MediaPlayer? = null
    /**
     * Set once by end() and never reset: a service ends at most one call, and later end() calls
     * and the room's Disconnected event are ignored.
     */
    var ending = false
    /**
     * Audio endpoints offered by telecom; while the list is empty, toggleSpeaker does nothing.
     */
    var endpoints: List<CallEndpointCompat> = emptyList()
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Main runs
     * every state change on one thread; onDestroy cancels it, stopping every loop launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground at once: Android stops a service started this way that does not promote itself.
        startForeground(1, notification(false))
        // This extra alone picks the direction: with callId the service rings, without it the
        // service dials.
        val callId = intent?.getStringExtra("callId")
        scope.launch {
            try {
                // A null intent becomes an empty one, so outgoing posts conversationId 0 with a
                // blank name.
                if (callId == null) outgoing(intent ?: Intent()) else incoming(callId)
            } catch (exception: Exception) {
                // Any other failure, such as a failed request, ends the call; cancellation, as
                // when onDestroy cancels the scope, is left alone.
                if (exception !is CancellationException) end()
            }
        }
        // The system does not recreate the service after killing it, so a lost call is not
        // resumed.
        return START_NOT_STICKY
    }

    private suspend fun outgoing(intent: Intent) {
        val name = intent.getStringExtra("name").orEmpty()
        state.value = NativeCallState(name = name, status = "Вызов")
        val data = JSONObject().put("conversationId", intent.getLongExtra("conversationId", 0L))
        // Without this extra no participantIds key is sent, and the server chooses whom to invite.
        intent.getLongArrayExtra("participants")?.let { data.put("participantIds", JSONArray(it.toList())) }
        // call must be set before telecom(), whose address uses its id; if this request throws,
        // the catch in onStartCommand ends the call before any tone or telecom starts.
        call = api.request("/api/chat/calls", "POST", data)
        telecom(name, CallAttributesCompat.DIRECTION_OUTGOING)
        // MediaPlayer.create gives null when it cannot prepare the sound, so there is no tone;
        // otherwise the tone loops until a participant connects or the service is destroyed.
        tone = MediaPlayer.create(this, R.raw.dial)?.apply { isLooping = true; start() }
        scope.launch { joinMediaOrEnd(this@CallService) }
        scope.launch { heartbeatLoop(scope, this@CallService) }
    }

    private suspend fun incoming(callId: String) {
        val calls = api.request("/api/chat/calls").getJSONArray("calls")
        // An id that is not in the list, for instance a call already over, ends the service at
        // once; the match is an exact, case-sensitive string compare.
        val found = (0 until calls.length()).map(calls::getJSONObject).find { it.optString("id") == callId }
            ?: return end()
        call = found
        state.value = NativeCallState(name = found.optString("name"), status = "Входящий звонок", ringing = true)
        // Posting with id 1 replaces the foreground notification with the ringing one; state is
        // set first because notification() reads it.
        NotificationManagerCompat.from(this).notify(1, notification(true))
        telecom(found.optString("name"), CallAttributesCompat.DIRECTION_INCOMING)
        // While ringing it sends no heartbeat, but ends the call once the caller gives up.
        scope.launch { heartbeatLoop(scope, this@CallService) }
    }

    /**
     * Builds the notification for id 1 from the current state, so callers update state before
     * calling it.
     */
    private fun notification(incoming: Boolean): Notification {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val open = PendingIntent.getActivity(this, 0, Intent(this, CallActivity::class.java), flags)
        val builder = NotificationCompat.Builder(this, "calls")
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(state.value.name.ifBlank { "SolnoVan" })
            .setContentText(state.value.status.ifBlank { "Звонок" })
            .setContentIntent(open)
            .setOngoing(true)
        if (incoming) {
            // Request code 1 keeps this apart from the open intent with code 0: PendingIntents are
            // matched on the intent and request code but not on extras, so with equal codes
            // FLAG_UPDATE_CURRENT would put the answer extra on the plain open intent too.
            val answer = PendingIntent.getActivity(this, 1, Intent(this, CallActivity::class.java).putExtra("answer", true), flags)
            builder.setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setFullScreenIntent(open, true)
                .addAction(R.drawable.ic_call, "Ответить", answer)
        }
        return builder.build()
    }

    private fun telecom(name: String, direction: Int) {
        telecomJob = scope.launch {
            // Without telecom the call goes on; every use of control is optional.
            runCatching {
                val manager = CallsManager(this@CallService)
                manager.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
                // call is set before telecom() in both paths, so the id is present here.
                val address = Uri.parse("solnovan:" + call?.optString("id"))
                manager.addCall(
                    CallAttributesCompat(name, address, direction),
                    onAnswer = { setupTelecomAnswer(it) },
                    onDisconnect = { setupTelecomDisconnect(it) },
                    onSetActive = { setupTelecomMicrophone() },
                    onSetInactive = { setupTelecomMuteMicrophone() },
                ) {
                    control = this
                    // Launched in addCall's scope, so these collectors live only as long as the
                    // telecom call.
                    launch { collectEndpoints(this@addCall, this@CallService) }
                    launch { collectCurrentEndpoint(this@addCall) }
                    launch { collectMute(this@addCall, this@CallService) }
                }
            }
        }
    }

    suspend fun joinMedia() {
        val id = call?.getString("id") ?: return
        val media = api.request("/api/chat/calls/$id/join", "POST")
        val live = LiveKit.create(this)
        // room is assigned before connect, so it can be reached even when connect throws.
        room = live
        live.connect(media.getString("url"), media.getString("token"))
        // Applies a mute chosen before joining, since toggleMicrophone reaches only an existing
        // room.
        live.localParticipant.setMicrophoneEnabled(state.value.microphone)
        // collectRoomEvents suspends until it is cancelled, so joinMedia does not return while the
        // room is live.
        collectRoomEvents(live)
    }

    fun answer() {
        if (!state.value.ringing) return
        scope.launch {
            control?.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL)
            answerFromSystem()
        }
    }

    suspend fun answerFromSystem() {
        if (!state.value.ringing) return
        // ringing is cleared before the first suspension, so a second answer from the app or from
        // the system returns at the check above.
        state.value = state.value.copy(ringing = false, status = "Разговор")
        NotificationManagerCompat.from(this).notify(1, notification(false))
        control?.setActive()
        // Launched, so telecom's answer callback returns while the room's events are collected.
        scope.launch { joinMediaOrEnd(this@CallService) }
    }

    fun toggleMicrophone() {
        state.value = state.value.copy(microphone = !state.value.microphone)
        scope.launch { room?.localParticipant?.setMicrophoneEnabled(state.value.microphone) }
    }

    fun toggleCamera() {
        state.value = state.value.copy(camera = !state.value.camera)
        scope.launch { room?.localParticipant?.setCameraEnabled(state.value.camera) }
    }

    fun toggleSpeaker() {
        // state.speaker follows what telecom reports, not this request.
        val type = if (state.value.speaker) CallEndpointCompat.TYPE_EARPIECE else CallEndpointCompat.TYPE_SPEAKER
        val endpoint = endpoints.find { it.type == type } ?: return
        scope.launch { control?.requestEndpointChange(endpoint) }
    }

    /**
     * Pass false when telecom itself reported the disconnect, so it is not disconnected a second
     * time.
     */
    fun end(disconnectTelecom: Boolean = true) {
        if (ending) return
        ending = true
        scope.launch { finishEnd(disconnectTelecom) }
    }

    override fun onDestroy() {
        // Cancelling first stops the loops and the room collection before the tone is released;
        // the room itself is not released here.
        scope.cancel()
        tone?.release()
        tone = null
        instance = null
        super.onDestroy()
    }
}
