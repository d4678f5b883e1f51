/*
 * Logs one event with one parameter through ZAnalytics and expects exactly one FlurryAgent log
 * line naming both the event and the level=1-3 pair.
 */
package com.zaldelix.zframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.zf.ZSystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZAnalyticsTest {
    @Test
    public void anEventAndItsParametersReachFlurry() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ZAnalytics analytics = new ZAnalytics(activity, new ZSystemInfo(activity));
        analytics.logEventFlurry("LEVEL_WON", Collections.singletonMap("level", "1-3"));
        // Runs logging work posted to the main looper before the log is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.contains("LEVEL_WON"));
        assertTrue(logs.get(0).msg.contains("level=1-3"));
    }
}
