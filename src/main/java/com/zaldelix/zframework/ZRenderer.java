/*
 * Drives a native game engine from a GLSurfaceView render loop. A small state machine, moved by
 * the surface and activity lifecycle methods, decides for each frame whether to initialise,
 * resume, tick and render, or only clear the screen. While running, each frame first flushes
 * queued touches to native code. It then runs one or two fixed physics ticks to keep simulated
 * time near wall-clock time, and renders with a frame rate averaged over the last ten frames.
 * Touch input enters through onTouchEvent and is filtered into one TouchSequence per pointer id
 * below five, where it waits for the next running frame.
 */
package com.zaldelix.zframework;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.view.MotionEvent;

import com.zaldelix.ctr.CtrApp;
import com.zaldelix.ctr.CtrView;
import com.zaldelix.ctr.motion.CtrMotion;
import com.zaldelix.ctr.motion.CtrMultiMotion;
import com.zaldelix.ctr.motion.CtrSingleMotion;
import com.platform.core.ZLog;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//-------------------------------------------------------------------------------------------------
public class ZRenderer implements GLSurfaceView.Renderer {
	//-------------------------------------------------------------------------------------------------
	public interface Callback {
		public void call();
	}

	//-------------------------------------------------------------------------------------------------
	// CtrRenderer states
	private static final int UNKNOWN = 0;
	/**
	 * UNKNOWN lasts until the first surface arrives. UNINITIALIZED lasts until the next frame runs
	 * nativeInit, and comes back after onDestroy. NEED_RESUME and NEED_PAUSE mark transitions that
	 * onDrawFrame or onPause completes later.
	 */
	private static final int UNINITIALIZED = 1;
	private static final int RUNNING = 2;
	private static final int PAUSED = 3;
	private static final int NEED_RESUME = 4;
	private static final int NEED_PAUSE = 5;

	/**
	 * While true, onDrawFrame ignores the state entirely and only clears the screen; being static,
	 * it applies to every instance.
	 */
	private static boolean DRAW_NOTHING = false;

    private static final String TAG = "Renderer[java]";

	private static final long NANOS_IN_SECOND = 1000000000L;
	private static final long NANOS_IN_MILLI = 1000000L;

	// 1 / 55 second per physics tick
	private static long DELTA_NANOS = NANOS_IN_SECOND / 55;
	/**
	 * 1e9 / 55 truncates to 18,181,818 ns per tick; 35% of that, 6,363,636 ns, is the lag
	 * tolerated before a second tick runs in the same frame.
	 */
	private static long DELTA_NANOS_THRES = (long) (DELTA_NANOS * 0.35);

	// fixed time step passed to nativeTick
	private static final float TICK_DELTA_FLOAT = 0.016f;

	private CtrView view;
	private int state = UNKNOWN;
	private long onResumeTimeStamp = 0;

	public ZJNIManager jniManager;

	/**
	 * Simulated time in System.nanoTime units, advanced by DELTA_NANOS per nativeTick and pulled
	 * toward the frame timestamp in onDrawFrame.
	 */
	private long playedTicks = 0;
	private long prevTick = 0;

	private boolean playback = false;
	/**
	 * Ring buffer written at fpsDeltasPos; slots not yet written stay 0 and count toward the
	 * average as zero-length frames.
	 */
	private long[] fpsDeltas = new long[10]; /** Длительности последних кадров */
	private int fpsDeltasPos = 0;

	//-------------------------------------------------------------------------------------------------
	public ZRenderer(CtrView view) {
		this.view = view;
		motion = new CtrSingleMotion();

		try {
			// check multi-touch MotionEvent support
			MotionEvent testevent = MotionEvent.obtain(1, 1, MotionEvent.ACTION_CANCEL, 0, 0, 1, 1, 0, 1, 1, 0, 0);
			// Exercises every accessor onTouchEvent later uses on a synthetic cancel event; any
			// Throwable, including a linkage error, falls back to the single-pointer wrapper in
			// the catch below.
			motion = new CtrMultiMotion();
			motion.getAction(testevent);
			motion.getActionIndex(testevent);
			motion.getPointerCount(testevent);
			motion.getPointerId(testevent, 0);
			motion.getX(testevent, 0);
			motion.getY(testevent, 0);

		} catch (Throwable e) {
			motion = new CtrSingleMotion();
		}
	}

	//-------------------------------------------------------------------------------------------------
	//
	// native calls
	//

	private static native void nativeResize(int width, int height);

	private static native void nativeInit(ZJNIManager jniManager);

	private native boolean nativeBackPressed();

	private native boolean nativeMenuPressed();

	private static native void nativeDestroy();

	private static native void nativeTick(float dt);

	private static native void nativeRender();

	private native void nativePassTouch(float x, float y, int fingerId, int type);

	private native void nativeDrawFps(int fps);

	private static native void nativePause();

	private static native void nativeResume();

	private static native void nativeSurfaceCreated();

	private native void nativePlaybackFinished();

	//-------------------------------------------------------------------------------------------------
	//
	// Renderer methods
	//

	@Override
	public void onDrawFrame(GL10 gl) {
		// Stays false unless native rendering ran this frame; the clear at the end depends on it.
		boolean drawn = false;

		if (DRAW_NOTHING) {
            ZLog.info(TAG, "DrawNothing");
		} else {
			if (state != UNKNOWN) {
				if (state == UNINITIALIZED) {
                    ZLog.info(TAG, "UNINITIALIZED");
					// Runs on the first frame after the first surface, and again on the first
					// frame after onDestroy has reset the state.
					nativeInit(jniManager);
					state = RUNNING;

					try {
						Settings.System.getInt(CtrApp.getInstance().getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// Resume waits until CtrView reports a surface; until then the frame falls through
				// to the clear.
				if (state == NEED_RESUME) {
					if (CtrView.haveSurface) {
						nativeResume();
						nativeRender();
						state = RUNNING;
						drawn = true;
					}
				} else if (state == RUNNING && CtrView.haveSurface) {
					long currentTick = System.nanoTime();
					long frameDelta = currentTick - prevTick; 
					prevTick = currentTick;
					
					// Clamped to 1 ns so two equal timestamps still count as a frame in the
					// average.
					if (frameDelta < 1) {
						frameDelta = 1;
					}
					
					// fps вычисляем по среднему фреймтайму последних кадров
					fpsDeltas[fpsDeltasPos] = frameDelta;
					fpsDeltasPos++;
					if (fpsDeltasPos >= fpsDeltas.length) {
						fpsDeltasPos = 0;
					}								
					long totalTime = 0L;
					for (int i = 0; i < fpsDeltas.length; ++i) {
						totalTime += fpsDeltas[i];
					}
					
					if (totalTime < 1) {
						totalTime = 1;
					}
					
					// Example: ten 16 ms deltas total 160,000,000 ns, so 10e9 / 160e6 = 62.5,
					// truncated to 62.
					int fps = (int) (NANOS_IN_SECOND * fpsDeltas.length / totalTime);  

					// Touches are flushed before the tick so the physics step sees this frame's
					// input.
					processTouches();

					nativeTick(TICK_DELTA_FLOAT);
					playedTicks += DELTA_NANOS;
					// Example: if playedTicks matched the previous frame and 20 ms have passed,
					// one tick leaves a lag of about 1.8 ms, under the 6.36 ms threshold, so no
					// second tick runs. After 30 ms the lag is 11.8 ms, so a second tick runs and
					// puts simulated time 6.4 ms ahead.
					if (currentTick - playedTicks < DELTA_NANOS_THRES) {
						// физика не отстает: не даем ей уйти в прошлое
						if (playedTicks < currentTick) {
							playedTicks = currentTick;
						}
					} else {
						// State is a plain field that any lifecycle method can set, so it is read
						// again here; if it has left RUNNING, the second tick and the render are
						// skipped.
						if (state == RUNNING) {
							nativeTick(TICK_DELTA_FLOAT);
							playedTicks += DELTA_NANOS;
							// Example: after a 100 ms stall, two ticks cover only 36.4 ms, leaving
							// a 63.6 ms lag. playedTicks then jumps to 6.36 ms behind now, so at
							// most two ticks ever run per frame.
							if (currentTick - playedTicks > DELTA_NANOS_THRES) {
								// если отстаем слишком сильно - начинаем физику снова действительно близко к текущему времени
								playedTicks = currentTick - DELTA_NANOS_THRES;
							}
						}
					}

					// render
					if (state == RUNNING) {
						nativeRender();
						nativeDrawFps(fps);						
						drawn = true;
					}
					
					// Above 62 fps the loop sleeps 9 ms to slow it; ten 15 ms frames average to 66
					// fps and trigger the sleep.
					if (fps > 62) {
						try {
							Thread.sleep(9);
						} catch (InterruptedException e) {
								e.printStackTrace();
						}
					}

				} else if (state == PAUSED) {
					// A paused game still renders but neither ticks nor reads touches.
					if (CtrView.haveSurface) {
						nativeRender();
						drawn = true;
					}
				}
			}
		}

		// clear surface
		if (!drawn) {
			// Every frame without native rendering is cleared to opaque black: DRAW_NOTHING, not
			// yet initialised, no surface, or NEED_PAUSE. Exceptions from GL here are ignored.
			try {
				gl.glClearColor(0.f, 0.f, 0.f, 1.f);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			} catch (Exception e) {}
		}
	}

	//-------------------------------------------------------------------------------------------------
	protected static final int MAX_TOUCHES = 5;
 
	/**
	 * Per-finger queue of touch transitions for one frame. DOWN is accepted only after UP or
	 * CANCEL, and MOVE, UP and CANCEL only after DOWN or MOVE; anything else is dropped.
	 * previousFrame carries the last accepted type across drains, so a finger held over a frame
	 * boundary can keep moving.
	 */
	static class TouchSequence {
		enum TouchType {
			DOWN,
			MOVE,
			UP,
			CANCEL
		}

		/**
		 * Starts as UP, so the first event a finger can record is a DOWN.
		 */
		TouchType previousFrame = TouchType.UP;
		LinkedList<TouchInfo> currentFrame = new LinkedList<TouchInfo>();

		public TouchSequence() {
		}

		synchronized public void addTouchInfo(TouchType type, float x, float y) {
			// current tells whether lastTouch came from this frame's list; moves merge only into
			// an entry still queued, never into one already drained.
			boolean current = true;
			TouchType lastTouch;
			if (currentFrame.isEmpty()) {
				lastTouch = previousFrame;
				current = false;
			} else {
				lastTouch = currentFrame.getLast().type;
			}
			switch (type) {
			case DOWN:
				if (lastTouch == TouchType.UP || lastTouch == TouchType.CANCEL) {
					currentFrame.addLast(new TouchInfo(type, x, y));				
				}
				break;
			case MOVE:
				// consecutive moves within one frame are merged into the last one
				if (lastTouch == TouchType.MOVE && current) {
					currentFrame.getLast().setXY(x, y);					
				} else if (lastTouch == TouchType.DOWN || lastTouch == TouchType.MOVE) {
					currentFrame.addLast(new TouchInfo(type, x, y));					
				}
				break;
			case UP:
				if (lastTouch == TouchType.DOWN || lastTouch == TouchType.MOVE) {
					currentFrame.addLast(new TouchInfo(type, x, y));								
				}
				break;
			case CANCEL:
				if (lastTouch == TouchType.DOWN || lastTouch == TouchType.MOVE) {
					currentFrame.addLast(new TouchInfo(type, x, y));													
				}
				break;
			default:
				break;
			}
		}
		
		synchronized public void cancel() {
			// The far-off coordinates travel with the CANCEL, which is recorded only if the finger
			// was down or moving.
			addTouchInfo(TouchType.CANCEL, -1e6f, -1e6f);
		}

		/**
		 * Precondition: currentFrame is non-empty, because getLast throws NoSuchElementException
		 * on an empty LinkedList; processTouches checks hasTouches first. The copy is returned so
		 * that clearing the list leaves the result intact.
		 */
		synchronized public List<TouchInfo> getTouchesAndClear() {			
			List<TouchInfo> result = (List<TouchInfo>) currentFrame.clone();			
			previousFrame = currentFrame.getLast().type;
			currentFrame.clear();
			return result;
		}
		
		synchronized public boolean hasTouches() {
			return !currentFrame.isEmpty();
		}

		@Override
		synchronized public String toString() {
			String result = previousFrame.toString() + ":";
			for (TouchInfo touch : currentFrame) {
				result += touch.type.toString() + "->";
			}
			return result;
		}

		class TouchInfo {
			public TouchType type;
			public float x;
			public float y;
			TouchInfo(TouchType type, float x, float y) {
				this.type = type;
				this.x = x;
				this.y = y;
			}
			void setXY(float x, float y) {
				this.x = x;
				this.y = y;
			}
		}
	}

	/**
	 * Indexed by pointer id and shared statically by all renderers; ids of 5 and above are dropped
	 * in addEventToTouchSequences.
	 */
	protected static TouchSequence[] touchSequences = new TouchSequence[MAX_TOUCHES];

	static {
		for (int i = 0; i < MAX_TOUCHES; i++) {
			touchSequences[i] = new TouchSequence();
		}
	}

	private void processTouches() {
		for (int fid = 0; fid < MAX_TOUCHES; fid++) {
			if (touchSequences[fid].hasTouches()) {
				// collect and send data
				final List<TouchSequence.TouchInfo> touchSequence = touchSequences[fid].getTouchesAndClear();

				for (TouchSequence.TouchInfo ti : touchSequence) {
					// The enum ordinal is the type code sent to native code (DOWN 0, MOVE 1, UP 2,
					// CANCEL 3), so reordering TouchType changes the values passed.
					nativePassTouch(ti.x, ti.y, fid, ti.type.ordinal());
				}
			}
		}
	}
	
	/**
	 * Queues a CANCEL for every finger that is down or moving, delivered on the next running
	 * frame.
	 */
	public void clearTouchQueue() {
		for (int i = 0; i < MAX_TOUCHES; i++) {
			touchSequences[i].cancel();
		}		
	}

	@Override
	@SuppressLint("NewApi")
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		ZLog.error(TAG, "onSurfaceCreated, state == " + state);
		// The first surface only arms initialisation for the next frame; any later surface is
		// reported to native code directly.
		if (state == UNKNOWN) {
			state = UNINITIALIZED;
		} else {
			nativeSurfaceCreated();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		ZLog.info(TAG, "onSurfaceChanged");
		nativeResize(width, height);
	}

	//-------------------------------------------------------------------------------------------------
	//
	// callbacks
	//

	public boolean onBackPressed() {
		return nativeBackPressed();
	}

	public boolean onMenuPressed() {
		return nativeMenuPressed();
	}

	public void onDestroy() {
		// There is nothing to destroy before nativeInit. Afterwards the state drops to
		// UNINITIALIZED, so the next frame runs nativeInit again.
		if (state == UNKNOWN || state == UNINITIALIZED) {
			return;
		}
		nativeDestroy();
		state = UNINITIALIZED;
	}

	public void onSuspend() {
		ZLog.info(TAG, "CtrRenderer::onSuspend, state == " + state);
		// Unlike onPause, this never calls nativePause; it only stops ticking.
		if (state == RUNNING || state == NEED_PAUSE) {
			// do not pause if waiting for resume
			state = PAUSED;
		}
	}

	public void onPrePause() {
		// Cleared again in onResume, whatever the state.
		DRAW_NOTHING = true;
	}

	public void onPause() {
		ZLog.info(TAG, "CtrRenderer::onPause, state == " + state);
		
		// NEED_PAUSE is also paused natively here, since onDrawFrame never completes that state.
		if (state == RUNNING || state == NEED_PAUSE) {
			nativePause();
			state = PAUSED;
		}
	}

	public void onResume() {
		ZLog.info(TAG, "CtrRenderer::onResume, state == " + state);
		if (state == PAUSED) {
			// The actual nativeResume is deferred to onDrawFrame, which makes the call once a
			// surface exists.
			state = NEED_RESUME;
			onResumeTimeStamp = System.currentTimeMillis();
		}
		DRAW_NOTHING = false;
	}

	public void onPlaybackFinished() {
		// State changes only when a video player is registered under CtrView.VideoPlayerJNIKey;
		// then finishing always moves to NEED_RESUME, even from states other than NEED_PAUSE.
		if (jniManager.get(CtrView.VideoPlayerJNIKey) != null) {
			nativePlaybackFinished();
			state = NEED_RESUME;
		}
		playback = false;
	}

	public void onPlaybackStarted() {
		// NEED_PAUSE stops ticking and rendering from the next frame; the native pause itself
		// waits for onPause.
		if (jniManager.get(CtrView.VideoPlayerJNIKey) != null)
			state = NEED_PAUSE;
		playback = true;
	}

	public boolean isPlayback() {
		return playback;
	}

        ///////////////////////////////////////////////
	private CtrMotion motion;

    protected void addEventToTouchSequences(int pointerIndex, MotionEvent event, TouchSequence.TouchType touchType) {
		// The pointer id, not the index, selects the sequence, so a finger keeps its slot while
		// other fingers lift.
		final int fingerId = motion.getPointerId(event, pointerIndex);

		// ignore further fingers
		if (fingerId < MAX_TOUCHES) {
			touchSequences[fingerId].addTouchInfo(touchType, motion.getX(event, pointerIndex), motion.getY(event, pointerIndex));
		}
	}


        public boolean onTouchEvent(final MotionEvent event) {
		// Primary down and up use index 0, and secondary pointers use getActionIndex, while MOVE
		// and CANCEL carry every pointer. The method returns true for every event, including
		// unhandled actions.
		switch (motion.getAction(event)) {
			case MotionEvent.ACTION_DOWN:
				addEventToTouchSequences(0, event, TouchSequence.TouchType.DOWN);
			break;
			case MotionEvent.ACTION_UP:
				addEventToTouchSequences(0, event, TouchSequence.TouchType.UP);
			break;
			case MotionEvent.ACTION_CANCEL: {
				for (int pointerIndex = 0, count = motion.getPointerCount(event); pointerIndex < count; ++pointerIndex) {
					addEventToTouchSequences(pointerIndex, event, TouchSequence.TouchType.CANCEL);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				for (int pointerIndex = 0, count = motion.getPointerCount(event); pointerIndex < count; ++pointerIndex) {
					addEventToTouchSequences(pointerIndex, event, TouchSequence.TouchType.MOVE);
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				addEventToTouchSequences(motion.getActionIndex(event), event, TouchSequence.TouchType.UP);
			break;
			case MotionEvent.ACTION_POINTER_DOWN:
				addEventToTouchSequences(motion.getActionIndex(event), event, TouchSequence.TouchType.DOWN);
			break;
		}
        return true;
    }
}
