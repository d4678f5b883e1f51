/*
 * Lifecycle hooks that a billing implementation receives from the game screen.
 */
package com.zaldelix.ctr.billing;

/**
 * The billing that the game screen follows through its lifecycle.
 */
public interface BillingInterface {
	void onStart();

	void onPause();

	void onResume();

	void onDestroy();
}
