/*
 * Treats every event as one pointer, id 0 at index 0, and ignores the index asked.
 */
package com.zaldelix.ctr.motion;

import android.view.MotionEvent;

/**
 * Single touch: one pointer, id 0, whatever index is asked.
 */
public class CtrSingleMotion implements CtrMotion {
	public int getAction(MotionEvent event) {
		// Unmasked, so on a multi-touch event the pointer index bits remain in the value.
		return event.getAction();
	}

	public int getActionIndex(MotionEvent event) {
		return 0;
	}

	public int getPointerCount(MotionEvent event) {
		return 1;
	}

	public int getPointerId(MotionEvent event, int pointerIndex) {
		return 0;
	}

	public float getX(MotionEvent event, int pointerIndex) {
		return event.getX();
	}

	public float getY(MotionEvent event, int pointerIndex) {
		return event.getY();
	}
}
