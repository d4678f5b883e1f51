/*
 * Abstracts a media player that opens a URI, draws to a SurfaceHolder and exposes buffering, size
 * and prepared state. Preparation, progress, errors, completion and seek completion are reported
 * through the one PlayerListener passed to setPlayerListener.
 */
package video

import android.content.Context
import android.net.Uri
import android.view.SurfaceHolder

interface Player {
    val bufferPercentage: Int
    val maxBuffer: Int
    val width: Int
    val height: Int
    val isPrepared: Boolean
    fun open(context: Context, uri: Uri)
    fun setDisplay(holder: SurfaceHolder)
    fun setPlayerListener(listener: PlayerListener)
    fun start()
    fun pause()
    fun reset()
    interface PlayerListener {
        fun onPrepared(player: Player)
        fun onProgress(player: Player, position: Int, duration: Int)
        fun onError(player: Player, error: Throwable, what: Int, extra: Int)
        fun onCompletion(player: Player, position: Int, duration: Int)
        fun onSeekComplete(player: Player)
    }
}
