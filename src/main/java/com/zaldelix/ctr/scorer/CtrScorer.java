/*
 * Pause and resume hooks for a score service.
 */
package com.zaldelix.ctr.scorer;

/**
 * A score service that follows the game screen's pause and resume.
 */
public interface CtrScorer {
	void onPause();

	void onResume();
}
