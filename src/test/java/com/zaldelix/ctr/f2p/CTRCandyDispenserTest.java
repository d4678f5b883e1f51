/*
 * Checks the candy dispenser's first-launch seed and its timed award, using a plain activity
 * registered in ServiceRegistry and a ZPreferences over it. Each case builds a ScoreMigrator
 * before getInstance, and the dispenser singleton and the registry are cleared afterwards.
 */
package com.zaldelix.ctr.f2p;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.platform.core.ServiceRegistry;
import com.zaldelix.ctr.scorer.ScoreMigrator;
import com.zf.ZPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CTRCandyDispenserTest {
    private ZPreferences prefs;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ServiceRegistry.getInstance().setActivity(activity);
        prefs = new ZPreferences(activity);
    }

    @After
    public void tearDown() {
        CTRCandyDispenser.destroy();
        ServiceRegistry.getInstance().reset();
    }

    @Test
    public void aFreshLaunchSeedsTwentyCandies() {
        // On an empty store getInstance writes 20 candies; once 3 is stored, a new dispenser
        // leaves it unchanged.
        new ScoreMigrator(null, null);
        CTRCandyDispenser.getInstance();
        assertEquals(20, prefs.getIntForKey("PREFS_CANDIES_COUNT"));
        CTRCandyDispenser.destroy();

        prefs.setIntForKey("PREFS_CANDIES_COUNT", 3, true);
        new ScoreMigrator(null, null);
        CTRCandyDispenser.getInstance();
        assertEquals(3, prefs.getIntForKey("PREFS_CANDIES_COUNT"));
    }

    @Test
    public void theAwardArrivesWhenTheTimerRunsOutAndARunningTimerIsNotRestarted() throws InterruptedException {
        new ScoreMigrator(null, null);
        prefs.setIntForKey("PREFS_CANDIES_COUNT", 4, true);
        prefs.setIntForKey("PREFS_CANDY_AWARD", 7, true);
        // A stored 2-second timer with 7 pending: when it runs out the count is 4 + 7 = 11, and
        // updateTimer then starts a fresh 1800.
        prefs.setIntForKey("PREFS_CANDIES_TIMER", 2, true);
        new ScoreMigrator(null, null);
        CTRCandyDispenser dispenser = CTRCandyDispenser.getInstance();
        dispenser.updateTimer();
        assertEquals(2, dispenser.getTimer(), 1);
        // Waits at most 5 seconds for the timer to reach zero, then 100 ms more for the award to
        // be written.
        long deadline = System.currentTimeMillis() + 5000;
        while (dispenser.getTimer() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Thread.sleep(100);
        assertEquals(11, prefs.getIntForKey("PREFS_CANDIES_COUNT"));
        dispenser.updateTimer();
        assertEquals(1800, dispenser.getTimer());
        CTRCandyDispenser.destroy();
        // destroy stores the running timer, still 1800 within one second, not a restarted one.
        assertEquals(1800, prefs.getIntForKey("PREFS_CANDIES_TIMER"), 1);
    }
}
