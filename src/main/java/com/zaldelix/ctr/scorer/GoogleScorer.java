/*
 * Connects the game screen to Google Play Games. onCreate makes sure a PlayGamesAccessPoint is
 * registered. Start, stop and activity results are posted on the default EventBus for it to pick
 * up, while pause and resume do nothing.
 */
package com.zaldelix.ctr.scorer;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.platform.core.ServiceRegistry;
import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnStartCalled;
import com.zf3.core.events.GameActivityOnStopCalled;
import com.zf3.googleplayservices.PlayGamesAccessPoint;

import org.greenrobot.eventbus.EventBus;

/**
 * Scores through Google Play Games: it hands the screen's start, stop and activity results to
 * the Play Games access point as events.
 */
public class GoogleScorer implements CtrScorer {
	public GoogleScorer(Activity activity, GLSurfaceView view) {
	}

	/** Registers the Play Games access point, unless the registry has one. */
	public void onCreate() {
		// Checking the registry first keeps a second screen from initializing the access point
		// twice.
		if (ServiceRegistry.getInstance().get(PlayGamesAccessPoint.class) == null) {
			PlayGamesAccessPoint.init();
		}
	}

	public void onStart() {
		EventBus.getDefault().post(new GameActivityOnStartCalled());
	}

	public void onStop() {
		EventBus.getDefault().post(new GameActivityOnStopCalled());
	}

	/**
	 * Posts every result whatever its request code; subscribers filter by requestCode.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		EventBus.getDefault().post(new ActivityResultReceived(requestCode, resultCode, data));
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
}
