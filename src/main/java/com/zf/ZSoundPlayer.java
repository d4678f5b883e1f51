package com.zf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.platform.core.ZLog;
import com.zf.utils.ZUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Short sounds and speech share one SoundPool, whose streams are tracked in STREAMS slots. At most
 * one music track plays, through ZMusicPlayer. A call and a manual suspend are tracked separately,
 * and playback resumes only once both are cleared.
 */
public class ZSoundPlayer {
	/** Maximum number of streams that can be played simultaneously. */
	private static final int STREAMS = 18;
	private static final String TAG = "ZSoundPlayer";

	private SoundPool soundPool;
	private AssetManager assets;
	private ZMusicPlayer musicPlayer;
	private ThreadPoolExecutor exe;

	private Map<Integer, SoundInfo> sounds;
	private StreamManager streamManager;
	/**
	 * The synchronized transitions pause audio when the first of the two flags is set and resume
	 * it when the last one is cleared.
	 */
	volatile boolean suspendedByCall;
	volatile boolean manualSuspended;

	public ZSoundPlayer(AssetManager assets) {
		suspendedByCall = false;
		manualSuspended = false;
		soundPool = new SoundPool(STREAMS, AudioManager.STREAM_MUSIC, 0);
		this.assets = assets;
		musicPlayer = null;
		exe = ZUtils.executor(STREAMS, 1);
		sounds = new TreeMap<Integer, SoundInfo>();
		streamManager = new StreamManager();
	}

	private void internalResume() {
		for (int stream : streamManager.getAllAndroidStreams())
			soundPool.resume(stream);
		try {
			if (musicPlayer != null) {
				musicPlayer.start();
			}
		} catch (Exception e) {
		}
	}

	private void internalSuspend() {
		for (int stream : streamManager.getAllAndroidStreams())
			soundPool.pause(stream);
		try {
			if (musicPlayer != null) {
				musicPlayer.pause();
			}
		} catch (Exception e) {
		}
	}

	/** Notify sounds that phone call finished */
	public synchronized void callFinished() {
		ZLog.info(TAG, "callFinished");
		// Resume only if a call was the suspender and no manual suspend is still active.
		if (!manualSuspended && suspendedByCall) {
			internalResume();
		}
		suspendedByCall = false;
	}

	/** Notify sounds that phone call started */
	public synchronized void callStarted() {
		ZLog.info(TAG, "callStarted");
		// Already suspended for either reason, so pause is not repeated.
		if (!manualSuspended && !suspendedByCall) {
			internalSuspend();
		}
		suspendedByCall = true;
	}

	/** get current music volume */
	public float getMusicVolume() {
		return ZMusicPlayer.getVolume();
	}

	/**
	 * Load sound from asset
	 * 
	 * @param id
	 *            sound id
	 * @param type
	 *            Sound type <code>0 - sound</code>, <code>1 - music</code>,
	 *            <code>2 - speech</code>
	 * @param fileName
	 *            sound file path and name with extension
	 */
	public void load(int id, int type, String fileName) {
		// A repeated id keeps its first registration, even when the file or type differs.
		if (sounds.containsKey(id)) {
			return;
		}

		AssetFileDescriptor afd = null;
		switch (type) {
		case SoundInfo.SOUND:
		case SoundInfo.SPEECH:
			try {
				afd = assets.openFd(fileName);
				sounds.put(id, new SoundInfo(soundPool.load(afd, 0), type, fileName));
				// SoundPool keeps its own copy of the descriptor.
				afd.close();
			} catch (Exception e) {
				// On failure the id stays unregistered, so a later load with the same id retries.
				try {
					if (afd != null) {
						afd.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			break;
		case SoundInfo.MUSIC:
			// Music is only recorded here, and its file is opened on play. soundId 0 is a
			// placeholder that is not used for music.
			sounds.put(id, new SoundInfo(0, type, fileName));
			break;
		default:
			break;
		}
	}

	/** Get loadning status of sound */
	public int loadState(int id) {
		return id;
	}

	/**
	 * Start playing sound file with specific id
	 * 
	 * @param id
	 *            sound id
	 * @param loops
	 *            >0 - for repeates count, -1 - infinity repeate, 0 - non
	 *            repeatable
	 * @param volume
	 *            Current sound volume. Will set for current
	 */
	public void play(int id, final int loops, final float volume) {
		// Only a call suspension drops new requests. After a manual suspend, play still starts
		// sounds.
		if (suspendedByCall) {
			return;
		}

		final SoundInfo info = sounds.get(id);

		if (info == null) {
			return;
		}

		switch (info.type) {
		case SoundInfo.SOUND:
		case SoundInfo.SPEECH:
			// SoundPool.play and the slot bookkeeping both run on the executor, after this method
			// has returned.
			exe.execute(new Runnable() {

				@Override
				public void run() {
					int streamId = soundPool.play(info.soundId, volume, volume, 0, loops, 1);
					// SoundPool returns 0 when playback fails, so no slot is taken.
					if (streamId != 0) {
						// Takes a free slot if there is one, otherwise the oldest non-looping
						// slot, otherwise the oldest. The stream in the reused slot is not
						// stopped, only forgotten here.
						StreamManager.Stream stream = streamManager.getOldestUsedStream();
						stream.androidStream = streamId;
						stream.soundID = info.soundId;
						stream.loop = loops > 0 || loops == -1;
					}
				}

			});
			break;
		case SoundInfo.MUSIC:
			try {
				// Only one music track at a time. Further music plays are ignored until stopMusic
				// clears musicPlayer.
				if (musicPlayer != null) {
					return;
				}
				musicPlayer = new ZMusicPlayer(info.path, assets.openFd(info.path));
				// loops below 1 (0 or -1) become Integer.MAX_VALUE, for example 0 -> 2147483647.
				// loops 3 stays 3.
				musicPlayer.setLoopCount(loops < 1 ? Integer.MAX_VALUE : loops);
				musicPlayer.start();
			} catch (Exception e) {
				// A track that failed to start is dropped, so a later play can try again.
				e.printStackTrace();
				if (musicPlayer != null) {
					musicPlayer.close();
					musicPlayer = null;
				}
			}
			break;
		default:
			break;
		}
	}

	/** Resume all playing sounds, music */
	public synchronized void resume() {
		ZLog.info(TAG, "resume");
		// Resume only if the manual suspend was the last one active.
		if (manualSuspended && !suspendedByCall) {
			internalResume();
		}
		manualSuspended = false;
	}

	/**
	 * Set current music volume
	 * 
	 * @param volume
	 */
	public void setMusicVolume(float volume) {
		if (musicPlayer != null) {
			musicPlayer.setVolume(volume);
		}

	}

	/**
	 * Set volume for sound with specific id
	 * 
	 * @param id
	 * @param volume
	 */
	public void setVolume(int id, final float volume) {
		SoundInfo info = sounds.get(id);
		if (info == null) {
			return;
		}

		switch (info.type) {
		case SoundInfo.SOUND:
		case SoundInfo.SPEECH:
			List<StreamManager.Stream> streams = streamManager.getStreamsForSound(info.soundId);
			Collections.sort(streams, new Comparator<StreamManager.Stream>() {
				@Override
				public int compare(StreamManager.Stream lhs, StreamManager.Stream rhs) {
					// A lower stream id counts as older, as in getOldestUsedStream.
					return Integer.signum(lhs.androidStream - rhs.androidStream);
				}
			});

			for (StreamManager.Stream stream : streams)
				soundPool.setVolume(stream.androidStream, volume, volume);
			break;
		case SoundInfo.MUSIC:
			setMusicVolume(volume);
			break;
		default:
			break;
		}
	}

	/**
	 * Stop insance of sound with specific id <code> id </code>
	 * 
	 * @param id
	 *            sound id
	 * @param number
	 *            number of sound to stop
	 */
	public void stop(int id, int number) {
		SoundInfo info = sounds.get(id);
		if (info == null) {
			return;
		}

		switch (info.type) {
		case SoundInfo.SOUND:
		case SoundInfo.SPEECH:
			List<StreamManager.Stream> streams = streamManager.getStreamsForSound(info.soundId);
			Collections.sort(streams, new Comparator<StreamManager.Stream>() {
				@Override
				public int compare(StreamManager.Stream lhs, StreamManager.Stream rhs) {
					return Integer.signum(lhs.androidStream - rhs.androidStream);
				}
			});

			for (StreamManager.Stream stream : streams) {
				// number caps how many streams stop, lowest id first. 0 stops none. A negative
				// number never reaches 0, so every stream of the sound stops.
				if (number == 0)
					break;
				--number;

				soundPool.stop(stream.androidStream);
				stream.reset();
			}
			break;
		case SoundInfo.MUSIC:
			stopMusic();
			break;
		default:
			break;
		}
	}

	/** Stop playing all sounds */
	public void stopAllEffects() {
		for (StreamManager.Stream stream : streamManager.getStreams()) {
			soundPool.stop(stream.androidStream);
			stream.reset();
		}
	}

	/** Stop all sounds and music */
	public void stopAllSounds() {
		stopMusic();
		stopAllEffects();
	}

	/** Stop music */
	public void stopMusic() {
		if (musicPlayer != null) {
			musicPlayer.stop();
			musicPlayer.close();
			musicPlayer = null;
		}
	}

	/** Supend playing sounds and music logically */
	public synchronized void suspend() {
		ZLog.info(TAG, "suspend");
		if (!manualSuspended && !suspendedByCall) {
			internalSuspend();
		}
		manualSuspended = true;
	}

	private class SoundInfo {
		/** Sound is just a sound */
		public static final int SOUND = 0;
		/** Sound is music playing iin background */
		public static final int MUSIC = 1;
		/** Sound is speech */
		public static final int SPEECH = 2;

		public int soundId;
		public int type;
		public String path;

		public SoundInfo(int soundId, int type, String path) {
			this.soundId = soundId;
			this.type = type;
			this.path = path;
		}
	}

	/**
	 * Fixed table of STREAMS slots. Integer.MIN_VALUE in androidStream marks a free slot.
	 */
	private static class StreamManager {
		private Stream[] streams;

		public StreamManager() {
			streams = new Stream[STREAMS];
			for (int i = 0; i < STREAMS; ++i)
				streams[i] = new Stream();
		}

		public List<Integer> getAllAndroidStreams() {
			List<Integer> streams = new ArrayList<Integer>();
			for (Stream stream : this.streams) {
				if (stream.androidStream != Integer.MIN_VALUE)
					streams.add(stream.androidStream);
			}
			return streams;
		}

		/**
		 * Never returns null. The first free slot wins, then the lowest-id non-looping stream,
		 * then the lowest-id stream if all of them loop.
		 */
		public Stream getOldestUsedStream() {
			Stream oldestNonLoop = null;
			Stream oldest = streams[0];
			for (Stream stream : streams) {
				if (stream.androidStream == Integer.MIN_VALUE)
					return stream;

				if (!stream.loop && (oldestNonLoop == null || oldestNonLoop.androidStream > stream.androidStream))
					oldestNonLoop = stream;
				if (oldest.androidStream > stream.androidStream)
					oldest = stream;
			}
			if (oldestNonLoop != null)
				return oldestNonLoop;
			return oldest;
		}

		public List<Stream> getStreams() {
			List<Stream> result = new ArrayList<Stream>();
			for (Stream stream : streams) {
				if (stream.androidStream != Integer.MIN_VALUE)
					result.add(stream);
			}
			return result;
		}

		public List<Stream> getStreamsForSound(int soundID) {
			List<Stream> result = new ArrayList<Stream>();
			for (Stream stream : streams) {
				if (stream.androidStream != Integer.MIN_VALUE && stream.soundID == soundID)
					result.add(stream);
			}
			return result;
		}

		public class Stream {
			public int androidStream;
			public int soundID;
			public boolean loop;

			public Stream() {
				reset();
			}

			public void reset() {
				androidStream = Integer.MIN_VALUE;
				soundID = Integer.MIN_VALUE;
				loop = false;
			}
		}
	}
}
