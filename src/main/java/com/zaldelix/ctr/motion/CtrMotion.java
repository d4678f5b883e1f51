/*
 * Hides the difference between single- and multi-touch reading of a MotionEvent, so input code
 * asks by pointer index either way.
 */
package com.zaldelix.ctr.motion;

import android.view.MotionEvent;

/**
 * Reads a touch event's action and pointers.
 */
public interface CtrMotion {
	int getAction(MotionEvent event);

	int getActionIndex(MotionEvent event);

	int getPointerCount(MotionEvent event);

	int getPointerId(MotionEvent event, int pointerIndex);

	float getX(MotionEvent event, int pointerIndex);

	float getY(MotionEvent event, int pointerIndex);
}
