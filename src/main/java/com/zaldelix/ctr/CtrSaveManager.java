/*
 * Keeps the activity to build a BackupManager, and pushes the preferences to storage before
 * requesting a backup.
 */
package com.zaldelix.ctr;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.opengl.GLSurfaceView;

import com.zf.ZPreferences;

/**
 * Keeps the player's preferences and saves backed up.
 */
public class CtrSaveManager {
	private final Activity activity;

	public CtrSaveManager(Activity activity, GLSurfaceView view) {
		this.activity = activity;
	}

	/** Writes the preferences out now and asks the backup service to back them up. */
	public void backupSync() {
		// Uses ZPreferences.instance, so a ZPreferences must have been constructed first, as
		// CtrActivity does.
		ZPreferences.instance.flush();
		new BackupManager(activity).dataChanged();
	}
}
