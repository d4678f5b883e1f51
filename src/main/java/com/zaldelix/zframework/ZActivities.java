/*
 * Puts an activity's window into full-screen mode, with the method chosen by the device's SDK
 * level. On Jelly Bean and later it sets system UI visibility flags, and on KitKat and later it
 * adds sticky immersive mode with a hidden navigation bar. Older devices fall back to the no-title
 * feature and the legacy fullscreen window flag. The returned Runnable re-applies the same flags,
 * and on Honeycomb and later a listener re-runs it whenever the system UI shows again.
 */
package com.zaldelix.zframework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ZActivities {
  
  public static final Class<?> VIDEO_ACTIVITY = ZVideoActivity.class;

  @SuppressLint({ "InlinedApi", "NewApi" })
  public static Runnable makeFullScreen(final Activity activity) {
    int buildVer = Build.VERSION.SDK_INT;
    final int uiFlags;
    Runnable fullScreenRunnable = null;

    if (buildVer >= Build.VERSION_CODES.JELLY_BEAN) {
      // ORing into the current visibility keeps any flags that are already set on the decor view.
      int visibility = activity.getWindow().getDecorView().getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_FULLSCREEN;
      if (buildVer >= Build.VERSION_CODES.KITKAT) {
        // Sticky immersive mode: also hide the navigation bar
        visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
      }
      uiFlags = visibility;
      // Hide the system UI on Jelly Bean+ devices
      fullScreenRunnable = new Runnable() {
        public void run() {
          // This reuses the flag value computed once at call time, so later re-applications never
          // re-read the SDK level.
          activity.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
      };
      fullScreenRunnable.run();
    } else {
      // Android only accepts requestWindowFeature before the content view is set, so this branch
      // must run before setContentView.
      activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    if (buildVer >= Build.VERSION_CODES.HONEYCOMB) {
      // On API 11 to 15 this is null, so the listener below is installed but never acts.
      final Runnable finalImmersiveRunnable = fullScreenRunnable;
      activity.getWindow().getDecorView()
          .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            public void onSystemUiVisibilityChange(final int visibility) {
              // A value of zero means no hide flags remain, so the bars are showing.
              if (visibility == 0 && finalImmersiveRunnable != null) {
                // System UI became visible again: re-apply the full screen flags
                finalImmersiveRunnable.run();
              }
            }
          });
    }

    // This is null below Jelly Bean, where there is nothing to re-apply.
    return fullScreenRunnable;
  }
}
