/*
 * Plays one looping music track from the app's assets through a single MediaPlayer and links it to
 * lifecycle callbacks: onPause forwards to Player.tryStop and onResume to Player.tryResume.
 * Player.load opens the asset descriptor, then resets or creates the MediaPlayer and prepares it;
 * play, pause, resume and stop then act on that prepared player. Stopping records wasPlaying and
 * lastPosition and releases the player. Resuming reloads the stored path and seeks back, so a stop
 * must come first for anything to restart. Volume, mute state and fades share audibleVolume and
 * fadeTimer, and errors are mostly logged through Loader and swallowed by callCheckLog.
 */
package com.garbevel.nsengine

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class SoundManager : ActivitySlave() {
    /**
     * Built from the inherited activity value when SoundManager is constructed; player returns
     * this same instance.
     */
    var gPlayer: Player = Player(activity)

    val player: Player
        get() = gPlayer

    /**
     * Restarts playback only if the preceding pause found the track playing.
     */
    override fun onResume() {
        gPlayer.tryResume()
    }

    /**
     * Releases the MediaPlayer while paused, first recording whether it was playing and at what
     * position.
     */
    override fun onPause() {
        gPlayer.tryStop()
    }

    class Player(context: Context) {
        private val _assetManager: AssetManager
        /**
         * Descriptor of the loaded asset, kept open while the player reads from it and closed by
         * the next load once a usable player exists.
         */
        private var _descriptor: AssetFileDescriptor? = null
        private var _player: MediaPlayer? = null
        /**
         * Cleared by a successful load; while it is true, the volume setter stores the value
         * without touching the player.
         */
        private var inError = false

        /**
         * Set by tryStop and fadeOutAndStop. tryResume and resumeAndFadeIn do nothing unless it is
         * true, and it keeps its value until the next stop call recomputes it.
         */
        private var wasPlaying = false
        /**
         * Last path passed to load, reused to rebuild the player after a stop or a media server
         * crash.
         */
        private var path: String? = null
        private var muted = false

        /**
         * Position in milliseconds saved at stop and passed to seekTo on resume; 1 is also the
         * fallback when there is no player to read from.
         */
        private var lastPosition = 1

        // What the player is set to: 0 while muted, else the stored volume.
        private val audibleVolume: Float
            get() = if (muted) 0f else volume

        init {
            _assetManager = context.assets
        }

        fun mute() {
            // The stored volume is kept so unMute can restore it, and initializeMediaPlayer and
            // fade also read muted, so silence survives a player rebuild.
            muted = true
            _player?.setVolume(0f, 0f)
        }

        fun unMute() {
            muted = false
            _player?.setVolume(volume, volume)
        }

        private fun initializeMediaPlayer() {
            // Any exception during creation or setup is logged and swallowed, so callers must
            // recheck _player afterwards, as load does.
            callCheckLog("initializeMediaPlayer") { ->
                _player = MediaPlayer()
                _player!!.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )

                    // Returning true marks the error as handled; returning false lets MediaPlayer
                    // go on to its completion handling.
                    setOnErrorListener { mp, what, extra ->
                        if(what== MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                            try {
                                mp.release()
                            }catch (t:Throwable){
                                Loader.get().Log(Log.ERROR,"SoundManager: got $t when calling MediaPlayer.release() upon MEDIA_ERROR_SERVER_DIED")
                            }
                            initializeMediaPlayer()
                            if (load(path)) {
                                play()
                            }
                            true
                        }else{
                            Loader.get().Log(Log.ERROR,"SoundManager: MediaPlayer got error $what $extra $path")
                            fadeTimer?.let {
                                abortFade()
                            }
                            false
                        }
                    }
                    setVolume(audibleVolume, audibleVolume)
                }
            }
        }

        //todo check error handling
        //загружает трек и ставит на паузу
        fun load(path: String?): Boolean {
            // Stored before anything can fail, so a later resume retries this path even when this
            // load fails.
            this.path = path
            try{
                // reset returns an existing player to the idle state so that a new data source can
                // be set; if reset throws, the reference is dropped and a new player is created
                // below.
                _player?.reset()
            }catch (e:IllegalStateException){
                _player = null
            }
            val mfd = try {
                // openFd works only for assets stored uncompressed in the APK, which the log text
                // below points out.
                _assetManager.openFd(path!!)
            } catch (ex: IOException) {
                Loader.get().Log(
                    Log.ERROR,
                    "SoundManager " + ex + " -> failed to open asset " + path + ". Check path and compression settings (it should not be zip-compressed in apk)"
                )
                return false
            }

            try {
                if (_player == null) {
                    initializeMediaPlayer()
                }
                if(_player == null) { //could be null even after init because of suppressed exception
                    mfd.close()
                    return false
                }
                val descriptor = _descriptor
                if (descriptor != null) {
                    descriptor.close()
                    _descriptor = null
                }
                // Offset and length select the asset's bytes inside the APK file that the
                // descriptor points into.
                _player!!.setDataSource(mfd.fileDescriptor, mfd.startOffset, mfd.length)
                // Synchronous prepare leaves the player ready for start. The descriptor is kept
                // only once this succeeds; otherwise the catch closes it.
                _player!!.prepare()
                _descriptor = mfd
                inError = false
            } catch (e: Throwable) {
                Loader.get().Log(Log.ERROR, e.toString() + " -> during call to Player.load")
                mfd.close()
                return false
            }
            return true
        }

        fun play() {
            callCheckLog("Player.play") { ->
                _player?.apply {
                    // start runs only when the player is not already playing.
                    if (!isPlaying) {
                        start()
                        isLooping = true
                    }
                }
            }
        }

        fun pause() {
            callCheckLog("Player.pause") { ->
                _player?.apply {
                    if (isPlaying) {
                        pause()
                    }
                }
            }
        }

        /**
         * Unlike play, leaves the looping flag unchanged.
         */
        fun resume() {
            callCheckLog("Player.resume") { ->
                _player?.apply {
                    if(!isPlaying) {
                        start()
                    }
                }
            }
        }

        /**
         * After stop the player must be prepared again, through load, before it can start.
         */
        fun stop() {
            callCheckLog("Player.stop") { ->
                _player?.stop()
            }
        }

        var volume:Float = 1f
            set(value) {
                // Clamps to 0..1, so 1.4 is stored as 1 and -0.2 as 0. While a fade runs the value
                // is only stored, because the fade's timer sets the player volume on each tick.
                callCheckLog("setVolume") { ->
                    field = value.coerceIn(0f,1f)
                    if (inError) return@callCheckLog
                    if (fadeTimer == null) {
                        try {
                            _player?.setVolume(audibleVolume, audibleVolume)
                        } catch (t: Throwable) {
                            // failures while applying the volume are ignored
                        }
                    }
                }
            }




        private var fadeTimer: Timer? = null
        /**
         * In milliseconds; with the 25 ms period a fade-out takes 300/25 = 12 ticks and a fade-in
         * 750/25 = 30 ticks.
         */
        private val fadeOutDuration: Long = 300
        private val fadeInDuration: Long = 750
        private val fadePeriod: Long = 25
        fun tryResume(){
            // Reloads the stored path into a fresh player, because tryStop released the old one.
            // It then seeks to lastPosition and starts looping at the audible volume, with no
            // fade.
            if(wasPlaying) {
                callCheckLog("Player.resumeAndFadeIn") { ->
                    if (_player == null) {
                        initializeMediaPlayer()
                    }
                    if(path!=null && _player!=null) {
                        if (load(path)) {
                            try {
                                _player?.apply {
                                    setVolume(audibleVolume, audibleVolume)
                                    seekTo(lastPosition)
                                    start()
                                    isLooping = true
                                }
                            } catch (e: IllegalStateException) {
                                Loader.get().Log(
                                    Log.ERROR,
                                    "SoundManager: MediaPlayer is in illegal state after resume fade"
                                )
                            }
                        }
                    }
                }
            }
        }
        fun tryStop(){
            callCheckLog("Player.tryStop") { ->
                var fullyInitialized = true
                // If isPlaying throws IllegalStateException, the player is treated as not fully
                // set up and is dropped without release.
                wasPlaying = try{
                    _player?.isPlaying?:false
                }catch (t:IllegalStateException){
                    fullyInitialized = false
                    false
                }
                if(wasPlaying) {
                    // The position is kept so that a later resume can seek back to it. It is read
                    // before stop, which resets it.
                    lastPosition = _player?.currentPosition?:1
                    _player?.apply {
                        stop()
                    }
                    // After this the next use must create a new player through load or
                    // initializeMediaPlayer.
                    _player?.release()
                    _player = null
                }else{
                    if(_player!=null){
                        if(fullyInitialized)_player?.release()
                        _player = null
                    }
                }
            }
        }

        fun fadeOutAndStop(){
            var fullyInitialized = true
            wasPlaying = try{
                _player?.isPlaying?:false
            }catch (t:IllegalStateException){
                fullyInitialized = false
                false
            }
            if(wasPlaying) {
                // Stop and release run in the fade's completion function on the timer thread,
                // about 300 ms later; when muted, fade calls that function at once.
                callCheckLog("Player.fadeOutAndStop") { ->
                    fade(volume, 0f, fadeOutDuration, fadePeriod)  {->
                        lastPosition = _player?.currentPosition?:1
                        _player?.apply {
                            stop()
                        }
                        _player?.release()
                        _player = null
                    }
                }
            }else{
                _player?.apply{
                    if (fullyInitialized) release()
                    _player = null
                }
            }
        }
        fun resumeAndFadeIn(){
            if(wasPlaying) {
                callCheckLog("Player.resumeAndFadeIn") { ->
                        if (_player == null) {
                            initializeMediaPlayer()
                        }
                        if(path!=null && _player!=null) {
                            if (load(path)) {
                                // The fade sets volume 0 at once and raises it toward the volume
                                // read now; a later volume change does not alter this target.
                                fade(0f, volume, fadeInDuration, fadePeriod)
                                try {
                                    _player?.seekTo(lastPosition)
                                    _player?.start()
                                    _player?.isLooping = true
                                } catch (e: IllegalStateException) {
                                    Loader.get().Log(
                                        Log.ERROR,
                                        "SoundManager: MediaPlayer is in illegal state after resume fade"
                                    )
                                }
                            }
                        }
                    }
            }
        }

        /**
         * Moves the player volume linearly on a java.util.Timer thread, then sets exactly to and
         * calls function on that thread. Example: from 1 to 0 over 300 ms with a 25 ms period
         * gives step = -1/12 ≈ -0.083 and ends after about 12 ticks.
         */
        fun fade(from: Float, to: Float, duration: Long, period: Long, function:(()->Unit)? = null) {
            // When muted, no fade runs and the completion function is invoked at once.
            if(muted) {
                function?.invoke()
                return
            }
            // Only one fade runs at a time; the cancelled fade's completion function never runs.
            if(fadeTimer!=null) {
                abortFade()
            }
            var variableVolume = from
            callCheckLog("fate.setVolune") { ->
                _player?.setVolume(variableVolume, variableVolume)
            }
            // duration / period is Long integer division. When from equals to, step is 0, so delta
            // is 0 and the first tick ends the fade.
            val step = (to - from) / (duration / period)
            fadeTimer = Timer().apply {
                // The delay is 0, so the first tick runs immediately and the first level after
                // from is from + step.
                scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                            variableVolume += step
                            // Multiplying by the sign of step makes delta non-negative once the
                            // volume reaches or passes to, in either direction.
                            val delta = (variableVolume - to) * Math.signum(step)
                            if (delta >= 0) {
                                this@apply.cancel()
                                fadeTimer = null
                                // A mute during the fade keeps the player silent.
                                callCheckLog("fate.setVoluneUpdate") { ->
                                    if (!muted) _player?.setVolume(to, to)
                                }
                                // Errors from the completion function are logged here so they do
                                // not escape into the timer thread.
                                try {
                                    function?.invoke()
                                }catch (t: Throwable){
                                    Loader.get().Log(Log.ERROR, "SoundManager " + t + " -> during call to " + function)
                                }
                            } else {
                                //todo make private from core
                                callCheckLog("fate.setVoluneFinish") { ->
                                    if (!muted) _player?.setVolume(variableVolume, variableVolume)
                                }
                            }

                    }
                }, 0, period)
            }
        }
        /**
         * Runs block; on any Throwable it logs the error under methodName and returns null, which
         * is the caller's only sign of failure.
         */
        private fun <T> callCheckLog( methodName: String, block: () -> T?): T? {
            return try {
                block.invoke()
            } catch (ex: Throwable) {
                Loader.get().Log(
                    Log.ERROR,
                    "SoundManager " + ex + " -> during call to " + methodName
                )
                null
            }
        }

        private fun abortFade(){
            // Cancelling stops later ticks but lets a tick already running finish; the pending
            // completion function is dropped.
            fadeTimer?.apply{
                cancel()
                fadeTimer = null
            }
        }

    }

}
