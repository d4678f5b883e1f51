/*
 * Runs one shared countdown that ticks once per second on a single background thread and, when it
 * reaches zero, adds a configured candy award to the count stored in ZPreferences. updateTimer
 * starts a new countdown only when none is running. flush stops the scheduler and saves the
 * remaining seconds along with the elapsed realtime. destroy flushes and drops the instance, so
 * the next getInstance builds a new dispenser that resumes from the saved timer. The constructor
 * also grants 20 starting candies on a first launch, or on an update launch that has neither
 * candies nor a running timer.
 */
package com.zaldelix.ctr.f2p;

import android.os.SystemClock;

import com.zaldelix.ctr.scorer.ScoreMigrator;
import com.zf.ZPreferences;
import com.platform.core.ZLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CTRCandyDispenser {
	private static final String TAG = "CTRCandyDispenser";
	private static CTRCandyDispenser m_instance = null;
	
	public static CTRCandyDispenser getInstance() {
		if (m_instance == null) {
			m_instance = new CTRCandyDispenser();
		}
		return m_instance;
	}
	
	private class CandyTimerTask implements Runnable {
		@Override
		public synchronized void run() {
			// An idle timer stays at zero, because ticks do nothing until updateTimer sets it
			// again.
			if (m_timer == 0) {
				return;
			}
			final int timer = --m_timer;
			// The award is granted only on the tick that moves the timer from 1 to 0, even if
			// updateTimer restarts the countdown meanwhile.
			if (timer == 0) {
				updateCandiesCount();
			}
			if (m_timer < 0) {
				m_timer = 0;
			}
		}
	}
	
	private final int m_candyAward;
	private final double m_candyAwardTime;
	/**
	 * Seconds left, where 0 means idle. It is volatile because getTimer and updateTimer read it
	 * outside the executor thread.
	 */
	private volatile int m_timer;
	
	private final ScheduledExecutorService m_executor;
	private final ScheduledFuture<?> m_future;
		
	private CTRCandyDispenser() {
		ZPreferences prefs = ZPreferences.instance;
		int candiesCount = prefs.getIntForKey("PREFS_CANDIES_COUNT");
		m_timer = prefs.getIntForKey("PREFS_CANDIES_TIMER");
		// in fact if it not in config =(
		m_candyAward = prefs.getIntForKey("PREFS_CANDY_AWARD", 10);
		// The award time is in hours: the default 0.5 becomes 1800 seconds in updateTimer.
		m_candyAwardTime = prefs.getFloatForKey("PREFS_CANDY_AWARD_TIME", 0.5f);
		m_executor = Executors.newScheduledThreadPool(1);
		// The first tick comes one second after construction, then one every second.
		m_future = m_executor.scheduleAtFixedRate(
			new CandyTimerTask(),
			1L, 1L,
			TimeUnit.SECONDS);

		if (ScoreMigrator.isFreshLaunch()
			|| (ScoreMigrator.isFreshUpdateLaunch() && (candiesCount == 0) && (m_timer == 0))) {
			ZLog.debug(TAG, "Game first launched");
			prefs.setIntForKey(
				"PREFS_CANDIES_COUNT",
				20, 
				true);
		}
	}
	
	private void updateCandiesCount() {
		ZLog.debug(TAG, "updateCandiesCount");
		ZPreferences prefs = ZPreferences.instance;
		int candiesCount = prefs.getIntForKey("PREFS_CANDIES_COUNT");
		prefs.setIntForKey("PREFS_CANDIES_COUNT", candiesCount + m_candyAward, true);
	}
	
	public static void destroy() {
		if (m_instance != null) {
			m_instance.flush();
			m_instance = null;
		}
	}
	
	public void flush() {
		ZPreferences prefs = ZPreferences.instance;
		m_future.cancel(true);
		m_executor.shutdown();
		prefs.setInt64ForKey("PREFS_CANDIES_TIME_ELAPSED", SystemClock.elapsedRealtime(), false);
		prefs.setIntForKey("PREFS_CANDIES_TIMER", m_timer, true);
	}
	
	public int getTimer() {
		return m_timer;
	}
	
	public void updateTimer() {
		if (m_timer == 0) {
			// For example, 0.5 h × 60 × 60 = 1800 seconds, and the int cast drops any fractional
			// second.
			m_timer = (int)(m_candyAwardTime * 60.0 * 60.0);
		}
	}
	
}
