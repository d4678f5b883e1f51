/*
 * Declares controls for media playback that can be shown, hidden, toggled, sized, told of errors
 * and released.
 */
package video

interface MediaController {
    val isPlaying: Boolean
    interface ControllerListener {

    }
    fun setSize(w: Int, h: Int)
    fun setListener(listener: ControllerListener)
    fun setError(error: Throwable)
    fun hide()
    fun show()
    fun toggle()
    fun release()
}
