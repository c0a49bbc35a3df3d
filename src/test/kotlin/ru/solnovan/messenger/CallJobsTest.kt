/*
 * Runs CallService under Robolectric against a seeded CrmBackend and the ShadowTelecom records,
 * signed in as Anna. talking() and ringing() bring a call to the talking or ringing stage; each
 * test then acts as the other person by changing backend members, or as the system by firing the
 * recorded telecom callbacks, and waits on CallService.state, the service and the screen. Each
 * test builds its own Seed and backend, and @After releases the room, destroys the service and
 * stops the backend.
 */
package ru.solnovan.messenger

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telecom.CallEndpoint
import android.telecom.DisconnectCause
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.CrmBackend
import stubs.ShadowTelecom

@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    private val seed = Seed()
    private val backend = seed.backend
    private val app get() = RuntimeEnvironment.getApplication()
    private var controller: ServiceController<CallService>? = null
    private val service get() = controller!!.get()
    private val state get() = CallService.state.value
    private val telecom get() = ShadowTelecom.calls.last()

    @Before
    fun signIn() {
        // The device's decoder: every sound plays for 0.8 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        signIn("anna@solnovan.ru", "anna-pass")
    }

    @After
    fun stop() {
        // CallService.onDestroy does not release the room, so the test releases it first.
        CallService.instance?.room?.release()
        controller?.destroy()
        backend.stop()
    }

    /** The host's part: Android starts the service that the app asked for. */
    private fun startService() {
        val intent = shadowOf(app).nextStartedService
        // Robolectric only records the started intent, so the test creates the service and
        // delivers that intent itself.
        controller = Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1)
    }

    /** "Позвонить" in a chat of the list, through CallActivity, as the user starts a call. */
    private fun callFromChat(chat: String): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { chat in texts(main.window.decorView) }
        // The notification permission prompt that the chat list asks for.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).nextStartedActivity.action)
        button(main.window.decorView, chat).performClick()
        button(main.window.decorView, "Позвонить").performClick()
        return main
    }

    private fun callScreen(intent: Intent) = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()

    private fun member(user: CrmBackend.User) = backend.calls.last().members.getValue(user.id)

    private fun talking(): CallActivity {
        val main = callFromChat("Борис Иванов\nДоговор во вложении")
        val screen = callScreen(shadowOf(main).nextStartedActivity)
        startService()
        // The room exists once joinMedia has begun, and telecom's first endpoint is the earpiece.
        waitFor { service.room != null && telecom.endpoint.endpointType == CallEndpoint.TYPE_EARPIECE }
        assertEquals("Вызов", state.status)
        assertTrue(service.tone!!.isLooping)
        // Plays Boris answering: joined with inRoom, so the room poll lists him, the tone stops
        // and the status turns to talking.
        member(seed.boris).apply { status = "joined"; inRoom = true }
        waitFor { state.status == "Разговор" && "Разговор" in texts(screen.window.decorView) }
        return screen
    }

    @Test
    fun outgoingCallDialsUntilTheOtherSideJoins() {
        talking()
        assertNull(service.tone)
        assertEquals("joined", member(seed.anna).status)
    }

    @Test
    fun conferenceInvitesOnlyCheckedParticipants() {
        val main = callFromChat("Отдел продаж\nПланёрка в 10:00")
        // The dialog's buttons answer through the main looper.
        fun call(dialog: AlertDialog) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
        // Confirming with nobody checked starts no call, as the next assertion shows.
        call(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(main).nextStartedActivity)
        button(main.window.decorView, "Позвонить").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Item 1 is Vera: the final members are Anna and Vera only, so Boris is not invited.
        shadowOf(dialog).clickOnItem(1)
        call(dialog)
        callScreen(shadowOf(main).nextStartedActivity)
        startService()
        waitFor { backend.calls.isNotEmpty() }
        assertEquals(setOf(seed.anna.id, seed.vera.id), backend.calls.last().members.keys)
    }

    private fun ringing(): CallService {
        // Boris calls through the backend, so Anna is invited rather than joined; inRoom makes him
        // present once Anna's room polls.
        val call = backend.startCall(seed.boris.id, seed.direct.id, null)
        member(seed.boris).inRoom = true
        // Started straight with callId, as a call push would start it.
        controller = Robolectric.buildService(CallService::class.java, Intent().putExtra("callId", call.id)).create().startCommand(0, 1)
        // control is set only once telecom has added the call, so its callbacks can be fired after
        // this.
        waitFor { state.ringing && ShadowTelecom.calls.isNotEmpty() && service.control != null }
        return service
    }

    @Test
    fun incomingCallRingsAndAnswerJoins() {
        ringing()
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertNotNull(notice.fullScreenIntent)
        assertEquals("Ответить", notice.actions.single().title)
        val screen = callScreen(Intent())
        button(screen.window.decorView, "Ответить").performClick()
        waitFor { state.connected && member(seed.anna).status == "joined" }
    }

    @Test
    fun systemAnswerJoinsAndHoldMutesUntilUnhold() {
        ringing()
        // Fires telecom's answer callback as the system call screen would.
        telecom.system.onAnswer(0) {}
        waitFor { state.connected }
        // A hold mutes the room's microphone until onSetActive turns it on again.
        telecom.system.onSetInactive {}
        waitFor { !service.room!!.localParticipant.isMicrophoneEnabled }
        telecom.system.onSetActive {}
        waitFor { service.room!!.localParticipant.isMicrophoneEnabled }
        telecom.events.onMuteStateChanged(true)
        waitFor { !state.microphone }
    }

    @Test
    fun callerGivingUpEndsRingingCall() {
        ringing()
        // Boris leaving leaves Anna as the only member not left; the clock step lets the app's
        // delays pass until the service stops itself.
        member(seed.boris).status = "left"
        waitFor(clockStep = Duration.ofMillis(500)) { service.ending && shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun controlsToggleMediaSpeakerAndShowVideo() {
        val screen = talking()
        screen.mic.performClick()
        waitFor { !service.room!!.localParticipant.isMicrophoneEnabled && screen.mic.isSelected }
        screen.camera.performClick()
        waitFor { member(seed.anna).camera }
        screen.sound.performClick()
        // The speaker choice goes through telecom's endpoint, and the button text follows it.
        waitFor { telecom.endpoint.endpointType == CallEndpoint.TYPE_SPEAKER && screen.sound.text == "Громкая" }
        member(seed.boris).camera = true
        // A camera on the other side yields one rendered video and one view; turning it off
        // removes both.
        waitFor { screen.rendered.size == 1 && screen.media.childCount == 1 }
        member(seed.boris).camera = false
        waitFor { screen.rendered.isEmpty() && screen.media.childCount == 0 }
    }

    @Test
    fun endLeavesOnServerAndStopsService() {
        val screen = talking()
        button(screen.window.decorView, "Завершить").performClick()
        waitFor { member(seed.anna).status == "left" && shadowOf(service).isStoppedBySelf }
        // end() from the button disconnects telecom with a local cause.
        assertEquals(DisconnectCause.LOCAL, telecom.disconnected?.code)
        assertEquals("Звонок завершен", state.status)
    }

    @Test
    fun systemDisconnectEndsWithoutDisconnectingTelecomAgain() {
        talking()
        telecom.system.onDisconnect(DisconnectCause(DisconnectCause.REMOTE)) {}
        waitFor { shadowOf(service).isStoppedBySelf }
        // end(false) leaves telecom's record without a disconnect of its own.
        assertNull(telecom.disconnected)
    }

    @Test
    fun serverEndsCallWhenSessionIsGone() {
        talking()
        // Clearing sessions makes every API call fail with 401, so the heartbeat fails and the
        // service ends the call.
        backend.sessions.clear()
        waitFor(clockStep = Duration.ofMillis(500)) { shadowOf(service).isStoppedBySelf }
        assertFalse(service.room != null)
    }
}
