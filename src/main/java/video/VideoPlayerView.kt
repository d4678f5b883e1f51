/*
 * Describes a view that hosts a VideoView surface and listens to both player and controller
 * events. It passes progress, size changes, errors and completion on to its own listener.
 */
package video

import android.widget.VideoView

interface VideoPlayerView: Player.PlayerListener, MediaController.ControllerListener {
    interface VideoPlayerListener {
        fun onProgress(view: VideoPlayerView, position: Int, duration: Int)
        fun onVideoSizeChanged(view: VideoPlayerView, width: Int, height: Int)
        fun onError(view: VideoPlayerView, error: Throwable, what: Int, extra: Int)
        fun onCompletion(view: VideoPlayerView, position: Int, duration: Int)
    }
    val surface: VideoView
}
