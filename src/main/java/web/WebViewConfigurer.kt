/*
 * Prepares a WebView to fill its parent, with a transparent background, no scroll bars and no
 * focus in touch mode, and then enables JavaScript.
 */
package web

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

object WebViewConfigurer {
    @JvmStatic
    @SuppressLint("SetJavaScriptEnabled")
    fun configure(view: WebView) {
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        view.setBackgroundColor(Color.TRANSPARENT)
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false
        view.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        view.isFocusableInTouchMode = false
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and later, media may start playing without a user gesture.
            view.settings.mediaPlaybackRequiresUserGesture = false
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Debugging of web contents follows the app's debuggable flag, so it is on for
            // debuggable builds and off otherwise. The setting is static and applies to every
            // WebView in the process.
            val debuggable = (view.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            WebView.setWebContentsDebuggingEnabled(debuggable)
        }
        view.settings.javaScriptEnabled = true
    }
}
