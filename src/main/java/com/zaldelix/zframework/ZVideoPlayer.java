/*
 * Starts the video activity for a result and tells the delegate around it. onPlaybackStarted runs
 * at once on the calling thread. onPlaybackFinished runs on the GL thread when
 * handleActivityResult sees this request code, whatever the result code.
 */
package com.zaldelix.zframework;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

/**
 * Plays a video for the engine in ZActivities.VIDEO_ACTIVITY, started for a result, and tells its
 * delegate when playback starts and when that result comes back.
 */
public class ZVideoPlayer {
	public interface PlaybackDelegate {
		void onPlaybackStarted();

		void onPlaybackFinished();
	}

	/**
	 * The owner must pass this request code back through handleActivityResult; other codes are
	 * ignored.
	 */
	public static final int VIDEO_REQUEST_CODE = 0x2A1;

	private final Activity activity;
	private final GLSurfaceView view;
	private final PlaybackDelegate delegate;

	public ZVideoPlayer(Activity activity, GLSurfaceView view, PlaybackDelegate delegate) {
		this.activity = activity;
		this.view = view;
		this.delegate = delegate;
	}

	/** Called by the engine: path names a raw resource with its extension, such as "intro.mp4". */
	public void playVideo(String path, boolean muted, boolean portrait) {
		final Intent intent = new Intent(activity, ZActivities.VIDEO_ACTIVITY)
				.putExtra("path", path)
				.putExtra("mute", muted)
				.putExtra("portrait", portrait);
		// Runs before the activity has even started, since the start is only queued on the UI
		// thread.
		delegate.onPlaybackStarted();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// startActivityForResult is made from the UI thread, hence the post.
				activity.startActivityForResult(intent, VIDEO_REQUEST_CODE);
			}
		});
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VIDEO_REQUEST_CODE) {
			// The engine hears of it on the game thread, as of everything else.
			view.queueEvent(new Runnable() {
				@Override
				public void run() {
					delegate.onPlaybackFinished();
				}
			});
		}
	}
}
