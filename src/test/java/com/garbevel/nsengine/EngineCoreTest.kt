/*
 * Robolectric tests of the engine's Java side: application and activity lifecycle reaching
 * listeners and slaves through the Loader, the loader's logging, tracing, key-listener stack and
 * listener handling, UI-thread dispatch of engine calls, the message box, the device helpers in
 * NSShared and music playback in SoundManager. Calls into the engine library are observed as lines
 * under the NativeEngine tag. Tests keep listeners, slaves and the SoundManager referenced until
 * their last line, because the loader holds listeners weakly and one nothing else holds can drop
 * out.
 */
package com.garbevel.nsengine

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garbevel.loader.event.ActivityResultEvent
import com.garbevel.loader.event.ActivityResultListener
import com.garbevel.loader.event.CreateTerminateEvent
import com.garbevel.loader.event.CreateTerminateListener
import com.garbevel.loader.event.NewIntentEvent
import com.garbevel.loader.event.NewIntentListener
import com.garbevel.loader.event.RequestPermissionsResultEvent
import com.garbevel.loader.event.RequestPermissionsResultListener
import com.garbevel.loader.event.SuspendResumeEvent
import com.garbevel.loader.event.SuspendResumeListener
import com.garbevel.nsengine.util.WeakArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.EmptyStackException

@RunWith(RobolectricTestRunner::class)
class EngineCoreTest {
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private val events = mutableListOf<String>()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun engineLog() = ShadowLog.getLogsForTag("NativeEngine").map { it.msg }

    @Test
    fun appStartSendsApplicationEventsToSlaves() {
        // Constructing the slave is enough to register it; there is no addListener call for it.
        val slave = object : ApplicationSlave() {
            override fun onCreate() { events += "create" }
            override fun onLowMemory() { events += "lowmemory" }
            override fun onTerminate() { events += "terminate" }
        }
        // Robolectric's application is the NSEApplication, so calling its callbacks directly
        // drives the application events.
        val app = RuntimeEnvironment.getApplication() as NSEApplication
        app.onCreate()
        app.onLowMemory()
        app.onTerminate()
        assertEquals(listOf("create", "lowmemory", "terminate"), events)
        // The hashCode call keeps slave reachable up to this point, so a weakly held listener
        // cannot be dropped mid-test.
        assertTrue(Loader.get().application === app && slave.hashCode() != 0)
    }

    @Test
    fun activityLifecycleReachesListenersAndResetKeepsApplicationListeners() {
        val suspendResume = object : SuspendResumeListener {
            // Appends the event name plus the bundle's k value, so the create event reads CREATE
            // saved and the others carry no suffix.
            override fun onSuspendResumeEvent(e: SuspendResumeEvent) { events += e.eventType.name + (e.bundle?.getString("k") ?: "") }
        }
        val others = object : NewIntentListener, ActivityResultListener, RequestPermissionsResultListener, CreateTerminateListener {
            override fun onNewIntentEvent(e: NewIntentEvent) { events += "intent " + e.intent.action }
            override fun onActivityResultEvent(e: ActivityResultEvent) { events += "result ${e.requestCode} ${e.resultCode}" }
            override fun onRequestPermissionsResultEvent(e: RequestPermissionsResultEvent) { events += "perm ${e.permissions[0]} ${e.grantResults[0]}" }
            // e!! because this callback's event parameter is nullable.
            override fun onCreateTerminateEvent(e: CreateTerminateEvent?) { events += e!!.eventType.name }
        }
        val loader = Loader.get()
        loader.addListener(suspendResume)
        loader.addListener(others as NewIntentListener)
        loader.addListener(others as ActivityResultListener)
        loader.addListener(others as RequestPermissionsResultListener)
        // One object registers once per interface; each cast picks the matching addListener
        // overload.
        loader.addListener(others as CreateTerminateListener)
        val slave = object : ActivitySlave() {
            override fun onResume() { events += "slave resume" }
            override fun onPause() { events += "slave pause" }
            override fun onDestroy() { events += "slave destroy" }
            override fun onNewIntent(intent: Intent) { events += "slave intent" }
        }

        val saved = Bundle().apply { putString("k", " saved") }
        // setup(saved) hands the bundle to onCreate, and the init it posts passes it on with the
        // CREATE event.
        val controller = Robolectric.buildActivity(NSEActivity::class.java).setup(saved)
        idle()
        val activity = controller.get()
        // jniReady reads 1 only after idle has run the init message, which also calls
        // initUiThread.
        assertEquals(1, activity.jniReady)
        assertTrue(engineLog().any { it.startsWith("initUiThread(") })
        controller.newIntent(Intent("open"))
        activity.onRequestPermissionsResult(7, arrayOf("CAMERA"), intArrayOf(0))
        activity.startActivityForResult(Intent("pick"), 3)
        // receiveResult delivers the answer for request code 3 through onActivityResult.
        shadowOf(activity).receiveResult(Intent("pick"), -1, null)
        // Pause, stop and destroy notify before super; restart sends RESTART and then START again.
        controller.pause().stop().restart().destroy()
        // CREATE follows RESUME because the init message posted in onCreate runs only at idle;
        // each slave hook follows the listener registered before it.
        assertEquals(listOf("START", "RESUME", "slave resume", "CREATE saved", "intent open", "slave intent",
            "perm CAMERA 0", "result 3 -1", "PAUSE", "slave pause", "STOP", "RESTART", "START", "DESTROY", "slave destroy"),
            events)
        assertTrue(activity.nsengineExited)
        // onDestroy cleared the static field, as this was the current instance.
        assertNull(NSEActivity.activity)

        events.clear()
        // The new activity's START and RESUME reach no one, since the old activity's onDestroy
        // cleared activity listeners, while the CreateTerminate registration survives.
        Robolectric.buildActivity(NSEActivity::class.java).setup()
        (RuntimeEnvironment.getApplication() as NSEApplication).onLowMemory()
        // Low memory reaches only the application-level listener.
        assertEquals(listOf("LOWMEMORY"), events)
        assertTrue(slave.hashCode() != 0 && suspendResume.hashCode() != 0)
    }

    @Test
    fun loaderServices() {
        val loader = Loader.get()
        val messages = mutableListOf<String>()
        val consumer = object : Loader.LogConsumer {
            override fun Log(logLevel: Int, message: String) { messages += "$logLevel $message" }
            override fun Log(exception: Throwable) { messages += "error " + exception.message }
        }
        loader.registerLogConsumer(consumer)
        loader.Log(4, "hello")
        loader.Log(IllegalStateException("boom"))
        // Each consumer overload receives the matching loader Log call.
        assertEquals(listOf("4 hello", "error boom"), messages)

        loader.traceChan("net", null)
        // traceChan writes channel, colon and message under NSENGINE, and prints a null message as
        // null.
        assertEquals("net: null", ShadowLog.getLogsForTag("NSENGINE").last().msg)
        assertTrue(loader.getStackTrace().contains("Tracer"))

        val first = View.OnKeyListener { _, _, _ -> false }
        val second = View.OnKeyListener { _, _, _ -> true }
        loader.pushKeyListener(first)
        loader.pushKeyListener(second)
        // Key listeners pop last-in first-out: second, then first.
        assertTrue(loader.popKeyListener() === second && loader.popKeyListener() === first)
        try {
            // Popping the empty stack is expected to throw EmptyStackException.
            loader.popKeyListener()
            throw AssertionError("pop of an empty stack")
        } catch (e: EmptyStackException) {
        }

        val listener = object : SuspendResumeListener {
            override fun onSuspendResumeEvent(e: SuspendResumeEvent) {
                events += e.eventType.name
                // A listener may remove itself while it is notified.
                loader.removeListener(this)
            }
        }
        loader.addListener(listener)
        loader.addListener(listener)
        loader.notifyListeners(SuspendResumeEvent(SuspendResumeEvent.EventType.PAUSE))
        loader.notifyListeners(SuspendResumeEvent(SuspendResumeEvent.EventType.RESUME))
        // Added twice yet notified once, and RESUME reaches no one, since the listener removed
        // itself on PAUSE.
        assertEquals(listOf("PAUSE"), events)
        // No registration is left, so removeListener returns false.
        assertFalse(loader.removeListener(listener))

        val weak = WeakArrayList<String>().apply { add("a"); add("b") }
        assertEquals("a", weak.removeAt(0))
        // removeAt returns the removed element, and the rest shift down.
        assertEquals(listOf("b"), weak.toList())
    }

    @Test
    fun engineWorkRunsOnTheUiThreadUntilTheEngineExits() {
        val activity = Robolectric.buildActivity(NSEActivity::class.java).setup().get()
        val worker = Thread {
            activity.postUiThreadCall(42L)
            // Both calls come from a worker thread; they run only when the main looper is drained.
            activity.postRunnable { events += "runnable on main " + (Looper.myLooper() == Looper.getMainLooper()) }
        }
        worker.start()
        worker.join()
        idle()
        // The posted pointer reaches dispatchUiThreadCall with the same value.
        assertTrue(engineLog().contains("dispatchUiThreadCall(42)"))
        assertEquals(listOf("runnable on main true"), events)

        activity.nsengineExited = true
        activity.postUiThreadCall(43L)
        idle()
        // With nsengineExited set, a posted call is dropped when it runs.
        assertFalse(engineLog().contains("dispatchUiThreadCall(43)"))
    }

    @Test
    fun messageBoxReturnsThePressedButton() {
        val activity = Robolectric.buildActivity(NSEActivity::class.java).setup().get()
        val box = MessageBox(activity, IntArray(1))
        val texts = arrayOf<String?>("Yes", "No")
        // Called on the test's main thread, showMessageBox returns -1 at once instead of showing a
        // dialog.
        assertEquals(-1, box.showMessageBox(0, "t", "m", intArrayOf(1), intArrayOf(10, 20), texts, null))

        // From another thread the caller waits; ESCAPE presses the button bound by flag 2.
        var result = 0
        // The message text is expected in the second color of this array.
        val colors = intArrayOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt(), 0, 0xFF336699.toInt(), 0)
        val caller = Thread { result = box.showMessageBox(0, "t", "m", intArrayOf(1, 2), intArrayOf(10, 20), texts, colors) }
        caller.start()
        // Waits until the caller is blocked, so its dialog request is queued before idle runs it.
        while (caller.state != Thread.State.WAITING) Thread.sleep(10)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val message = dialogViews(dialog.window!!.decorView).filterIsInstance<TextView>().first { it.text == "m" }
        assertTrue(message.isShown && message.currentTextColor == 0xFFFFFFFF.toInt())
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE))
        // A full ESCAPE press: key down, then key up.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE))
        idle()
        // Bounded wait, so a caller that never wakes cannot hang the test.
        caller.join(5000)
        // 20 is the value paired with flag 2, the second button.
        assertEquals(20, result)
    }

    private fun dialogViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { dialogViews(v.getChildAt(it)) } else emptyList()

    @Test
    fun deviceHelpers() {
        // The CMDLINE extra is what Shared_GetCommandLine returns.
        val intent = Intent(RuntimeEnvironment.getApplication(), NSEActivity::class.java).putExtra("CMDLINE", "-level 3")
        val activity = Robolectric.buildActivity(NSEActivity::class.java, intent).setup().get()
        val shared = NSShared()
        assertEquals("com.garbevel.nsengine", shared.GetBundleID())
        assertTrue(shared.CheckIntalled("com.garbevel.nsengine"))
        assertFalse(shared.CheckIntalled("com.example.absent"))
        assertEquals("-level 3", shared.Shared_GetCommandLine())
        // The qualifiers set the locale to French for Canada, so the country reads CA.
        RuntimeEnvironment.setQualifiers("fr-rCA")
        assertEquals("CA", shared.Shared_GetCountry())

        shared.RunApp("com.garbevel.nsengine")
        // RunApp on the app's own package launches NSEActivity.
        assertEquals(NSEActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val image = File(activity.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shared.ShareImage(image.path)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // ShareImage wraps the cached file in a chooser whose inner send intent carries a content
        // URI under the file provider's cache path.
        assertEquals("content://com.garbevel.nsengine.fileprovider/cache/shot.jpg",
            send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString())
    }

    @Test
    fun musicPlaysPausesAndFollowsTheActivity() {
        // The device's part: Robolectric's MediaPlayer plays any data source for one second.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        val controller = Robolectric.buildActivity(NSEActivity::class.java).setup()
        val sound = SoundManager()
        // The manager's player is used directly throughout.
        val player = sound.player
        val errors = mutableListOf<String>()
        Loader.get().registerLogConsumer(object : Loader.LogConsumer {
            override fun Log(logLevel: Int, message: String) { errors += message }
            override fun Log(exception: Throwable) {}
        })
        assertFalse(player.load("missing.ogg"))
        // A missing asset fails load and sends exactly one message to the log consumer.
        assertTrue(errors.single().contains("failed to open asset missing.ogg"))

        assertTrue(player.load("music.ogg"))
        player.play()
        assertTrue(mediaPlayer(player)!!.isPlaying)
        player.volume = 3f
        // Volume is clamped: 3 reads back as 1.
        assertEquals(1f, player.volume)
        player.pause()
        assertFalse(mediaPlayer(player)!!.isPlaying)
        player.resume()
        assertTrue(mediaPlayer(player)!!.isPlaying)

        controller.pause()
        // Pausing the activity releases the MediaPlayer.
        assertNull(mediaPlayer(player))
        controller.resume()
        // Resuming builds a new MediaPlayer, and playback carries on.
        assertTrue(mediaPlayer(player)!!.isPlaying)
        player.stop()
        assertFalse(mediaPlayer(player)!!.isPlaying)
        // Keeps sound reachable until here so its activity listener is not dropped before the
        // checks.
        java.lang.ref.Reference.reachabilityFence(sound)
    }

    @Test
    fun musicKeepsMuteAndPositionAndEndsItsFades() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(10000, 0) }
        val controller = Robolectric.buildActivity(NSEActivity::class.java).setup()
        val sound = SoundManager()
        val player = sound.player
        // java.util.Timer names its threads Timer- plus a number, so this finds threads the fades
        // start.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }
        val timersBefore = timers()
        assertTrue(player.load("music.ogg"))
        player.play()
        // Advances 400 ms of looper time before the player is rebuilt through pause and resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        controller.pause()
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The rebuilt player resumes at or beyond the 400 ms already played.
        assertTrue(mediaPlayer(player)!!.currentPosition >= 400)

        // A fade-out releases the player, and its timer thread ends with it.
        player.fadeOutAndStop()
        val until = System.currentTimeMillis() + 5000
        // Polls for up to five seconds, since the fade runs on a real timer thread.
        while ((mediaPlayer(player) != null || timers() != timersBefore) && System.currentTimeMillis() < until) Thread.sleep(20)
        assertNull(mediaPlayer(player))
        assertEquals(timersBefore, timers())

        // Muted music stays silent when the volume changes and when the activity rebuilds the player.
        player.mute()
        player.resumeAndFadeIn()
        // A muted player stays at zero volume even though resumeAndFadeIn starts a fade.
        assertEquals(0f, shadowOf(mediaPlayer(player)!!).leftVolume)
        player.volume = 0.5f
        assertEquals(0f, shadowOf(mediaPlayer(player)!!).leftVolume)
        controller.pause()
        controller.resume()
        assertEquals(0f, shadowOf(mediaPlayer(player)!!).leftVolume)
        player.fadeOutAndStop()
        // A fade-out of muted music releases the player straight away, with no wait.
        assertNull(mediaPlayer(player))
        // The engine holds its SoundManager; activity listeners are weak.
        java.lang.ref.Reference.reachabilityFence(sound)
    }

    /**
     * Reads the private _player field by reflection; null means no MediaPlayer is held.
     */
    private fun mediaPlayer(player: SoundManager.Player) =
        SoundManager.Player::class.java.getDeclaredField("_player").apply { isAccessible = true }.get(player) as android.media.MediaPlayer?
}
