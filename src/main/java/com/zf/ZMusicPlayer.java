/*
 * Wraps a prepared MediaPlayer and counts completions itself: onCompletion rewinds and restarts
 * until played reaches loopCount, and start refuses once it has. The volume is static, so setting
 * it on one player sets the starting volume of players created later, without changing players
 * already open.
 */
package com.zf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One music track: a MediaPlayer over the asset's descriptor that plays the track loopCount
 * times, at the volume last set on any music player.
 */
public class ZMusicPlayer implements MediaPlayer.OnCompletionListener {
	private static volatile float volume = 1.0f;

	private final MediaPlayer player = new MediaPlayer();
	private int loopCount = 1;
	private int played = 0;

	public ZMusicPlayer(String path, AssetFileDescriptor afd) throws IOException {
		try {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			// The descriptor is closed even if setDataSource throws.
			afd.close();
		}
		player.setOnCompletionListener(this);
		player.prepare();
		player.setVolume(volume, volume);
	}

	public static float getVolume() {
		return volume;
	}

	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public void setVolume(float value) {
		volume = value;
		player.setVolume(value, value);
	}

	/** A track that has played all its loops stays finished. */
	public void start() {
		if (played < loopCount) {
			player.start();
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
		}
	}

	public void stop() {
		player.stop();
	}

	public void close() {
		player.release();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Example with loopCount 3: the first two completions raise played to 1 and 2 and restart
		// the track; the third makes it 3 and playback stays stopped.
		if (++played < loopCount) {
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}
	}
}
