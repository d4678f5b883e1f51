/*
 * Passes each call straight to MotionEvent's multi-pointer methods.
 */
package com.zaldelix.ctr.motion;

import android.view.MotionEvent;

/**
 * Multi-touch: the masked action, and each pointer by its index.
 */
public class CtrMultiMotion implements CtrMotion {
	public int getAction(MotionEvent event) {
		// Masked, so a second finger going down reads as ACTION_POINTER_DOWN, and getActionIndex
		// gives its index.
		return event.getActionMasked();
	}

	public int getActionIndex(MotionEvent event) {
		return event.getActionIndex();
	}

	public int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	public int getPointerId(MotionEvent event, int pointerIndex) {
		// Ids stay stable for a finger across events, while indices can shift as other fingers
		// lift.
		return event.getPointerId(pointerIndex);
	}

	public float getX(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
