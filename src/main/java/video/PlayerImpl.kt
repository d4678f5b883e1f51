/*
 * Adapts the platform MediaPlayer to Player by registering itself for its own prepared,
 * completion, error and seek-complete callbacks and passing each on to the Player listener. A
 * CountDownTimer ticking every 500 ms reports position; it starts on prepare, start and seek, and
 * stops on pause, completion, error and reset. The completed and prepared flags carry state
 * between callbacks: completion blocks new timers until start rewinds to zero, and reset clears
 * both flags.
 */
package video

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.CountDownTimer

class PlayerImpl: MediaPlayer(), Player, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {

    private var listener: Player.PlayerListener? = null
    private var progressTimer: CountDownTimer? = null
    private var completed = false
    private var prepared = false

    init {
        setOnPreparedListener(this)
        setOnCompletionListener(this)
        setOnErrorListener(this)
        setOnSeekCompleteListener(this)
        // Width and height stay at 100 by 100 until the first size report arrives.
        setOnVideoSizeChangedListener { _, width, height -> this.setVideoSize(width, height) }
    }

    override var bufferPercentage = 0
        private set
    override val maxBuffer: Int = 10
    override val isPrepared: Boolean
        get() = prepared

    override var width: Int = 100
        private set
    override var height: Int = 100
        private set

    private fun setVideoSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    override fun open(context: Context, uri: Uri) {
        try {
            setDataSource(context, uri)
            prepareAsync()
        } catch (error: Exception) {
            // Failures thrown by setDataSource or prepareAsync are reported with what and extra
            // set to zero, and are dropped if no listener has been set yet, so set the listener
            // before calling open.
            listener?.onError(this, error, 0, 0)
        }
    }

    override fun setPlayerListener(listener: Player.PlayerListener) {
        this.listener = listener
    }

    fun startProgressTimer() {
        if (completed) return
        // The null check keeps at most one timer running, so repeated starts reuse the existing
        // one.
        if (progressTimer == null) {
            // The timer counts down over the duration in milliseconds at creation time; for
            // example, 60000 ms at a 500 ms interval gives about 120 progress callbacks.
            progressTimer = object: CountDownTimer(duration.toLong(), 500) {
                override fun onTick(millisUntilFinished: Long) {
                    listener?.onProgress(this@PlayerImpl, currentPosition, duration)
                }

                override fun onFinish() { }
            }.apply { start() }
        }
    }

    fun stopProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    override fun onCompletion(mediaPlayer: MediaPlayer) {
        completed = true
        stopProgressTimer()
        listener?.onCompletion(this, currentPosition, duration)
    }

    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        stopProgressTimer()
        // Resetting clears both flags and the timer before the listener hears about the error.
        reset()
        listener?.onError(this, Throwable(), what, extra)
        // Handled here, so the platform does not also report a completion.
        return true
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        prepared = true
        startProgressTimer()
        listener?.onPrepared(this)
    }

    override fun onSeekComplete(mediaPlayer: MediaPlayer) {
        listener?.onSeekComplete(this)
    }

    override fun pause() {
        super.pause()
        stopProgressTimer()
    }

    override fun reset() {
        completed = false
        prepared = false
        try {
            stopProgressTimer()
            // Exceptions from the platform reset are swallowed, but the flags are already cleared
            // either way.
            super.reset()
        } catch (error: Exception) {}
    }

    override fun seekTo(msec: Int) {
        startProgressTimer()
        super.seekTo(msec)
    }

    override fun start() {
        // After the end, playback starts again from the beginning.
        if (completed) {
            // Clearing the flag first lets the seekTo below start the progress timer, which would
            // otherwise return early.
            completed = false
            seekTo(0)
        }
        super.start()
        startProgressTimer()
    }
}
