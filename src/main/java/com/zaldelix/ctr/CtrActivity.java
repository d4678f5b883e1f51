/*
 * Hosts the game: it builds the preferences and the CtrView inside a full-screen RelativeLayout.
 * It then forwards every lifecycle call, activity result, back press and menu key to the view. It
 * also posts resume, pause and destroy events on the default EventBus for modules listening there.
 */
package com.zaldelix.ctr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.zaldelix.ctr.mappicker.MapPicker;
import com.zaldelix.zframework.ZActivities;
import com.zf.ZPreferences;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.EventBus;

/**
 * The launcher: a full-screen RelativeLayout holding the game's CtrView, to which it forwards its
 * lifecycle, results and keys.
 */
public class CtrActivity extends Activity {
	/**
	 * Set in onCreate; every other callback assumes it exists.
	 */
	private CtrView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZActivities.makeFullScreen(this);
		// Constructing ZPreferences makes it ZPreferences.instance, which CtrSaveManager and
		// ScoreMigrator read, so it comes first.
		ZPreferences preferences = new ZPreferences(this);
		RelativeLayout root = new RelativeLayout(this);
		view = new CtrView(this, new MapPicker(), preferences, root);
		root.addView(view);
		setContentView(root);
		// Called after setContentView, so the view is already in the layout when its own onCreate
		// runs.
		view.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		view.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
		EventBus.getDefault().post(new GameActivityOnResumeCalled());
	}

	@Override
	protected void onPause() {
		// The view is paused and the event posted before super.onPause, the reverse of onResume's
		// order.
		view.onPrePause();
		view.onPause();
		EventBus.getDefault().post(new GameActivityOnPauseCalled());
		super.onPause();
	}

	@Override
	protected void onStop() {
		view.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		view.onDestroy();
		EventBus.getDefault().post(new GameActivityOnDestroyCalled());
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		view.onActivityResult(requestCode, resultCode, data);
	}

	/** The engine decides: CtrView finishes the activity when the engine declines the press. */
	@Override
	public void onBackPressed() {
		view.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			view.onMenuPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
