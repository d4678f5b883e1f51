/*
 * Checks how ZVideoActivity ends: only onCompletion finishes with RESULT_OK, while a touch, the
 * back key or a player error finish with RESULT_CANCELED. Each run starts a new activity from an
 * intent carrying path, mute and portrait extras.
 */
package com.zaldelix.zframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZVideoActivityTest {
    private static ZVideoActivity play(boolean muted) {
        // portrait false is expected to request landscape orientation.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZVideoActivity.class)
                .putExtra("path", "intro.mp4").putExtra("mute", muted).putExtra("portrait", false);
        return Robolectric.buildActivity(ZVideoActivity.class, intent).setup().get();
    }

    @Test
    public void onlyAPlayThroughReportsOk() {
        ZVideoActivity completed = play(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, completed.getRequestedOrientation());
        MediaPlayer player = new MediaPlayer();
        // With mute true, onPrepared is expected to set the player's left volume to 0.
        completed.onPrepared(player);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        completed.onCompletion(player);
        assertEquals(Activity.RESULT_OK, shadowOf(completed).getResultCode());
        assertTrue(completed.isFinishing());

        ZVideoActivity touched = play(false);
        // A one-pointer ACTION_DOWN at 1, 1, handed straight to onTouch with a null view.
        touched.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ZVideoActivity backed = play(false);
        backed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ZVideoActivity broken = play(false);
        // onError must return true for this error before the activity finishes canceled.
        assertTrue(broken.onError(player, 1, -1004));
        for (ZVideoActivity cancelled : new ZVideoActivity[] {touched, backed, broken}) {
            assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
            assertTrue(cancelled.isFinishing());
        }
    }
}
