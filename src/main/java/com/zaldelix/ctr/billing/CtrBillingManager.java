/*
 * Base for store billing: it holds the activity and GL view for subclasses and declares the native
 * callbacks through which they report purchases, cancellations and restores.
 */
package com.zaldelix.ctr.billing;

import android.app.Activity;
import android.opengl.GLSurfaceView;

/**
 * The game's billing in CtrView's billing place. Subclasses talk to a store and report to the
 * engine through the natives below, on the GL thread.
 */
public abstract class CtrBillingManager implements BillingInterface {
	protected final Activity activity;
	protected final GLSurfaceView view;
	/** True while the store can sell, that is once its prices are known. */
	protected boolean pricesReceived = false;

	/**
	 * pricesReceived starts false; a subclass sets it when prices arrive, and nothing here resets
	 * it.
	 */
	public CtrBillingManager(Activity activity, GLSurfaceView view) {
		this.activity = activity;
		this.view = view;
	}

	protected native void purchaseCanceled(String item);

	protected native void purchased(String item, int amount);

	protected native void purchaseTransactionStarted(String item);

	protected native void transactionsRestored();
}
