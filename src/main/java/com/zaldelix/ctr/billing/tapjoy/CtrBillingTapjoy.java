/*
 * Bridges a Tapjoy offer wall into the game's billing manager. Purchasing the one recognized item
 * opens the offer wall, and points earned there are spent back at once and reported as a purchase
 * of that item, with the earned amount as the quantity. The connection is requested in onStart;
 * until the connect callback stores the Tapjoy instance, available() is false and purchases are
 * cancelled. The pending item id is kept in preferences, so the constructor can restore a
 * transaction cut off by process death. Results reach the base class through the GL view's event
 * queue and run on the GL thread.
 */
package com.zaldelix.ctr.billing.tapjoy;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyOffersNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyViewNotifier;
import com.platform.core.ZLog;
import com.zaldelix.ctr.billing.CtrBillingManager;
import com.zf.ZPreferences;

import java.util.Hashtable;

public class CtrBillingTapjoy extends CtrBillingManager {

	final static private String TAG = "CtrBillingTapjoy";

	/**
	 * Set only by the connect callback; null means not connected, and the purchase and lifecycle
	 * methods check it before use.
	 */
	private TapjoyConnect m_tapjoy = null;

	private TapjoyConnectNotifierImpl m_connectNotifier = new TapjoyConnectNotifierImpl();
	private TapjoyNotifierImpl m_notifier = new TapjoyNotifierImpl();
	private TapjoyEarnedPointsNotifierImpl m_earnedPointsNotifier = new TapjoyEarnedPointsNotifierImpl();
	private TapjoySpendPointsNotifierImpl m_spendPointsNotifier = new TapjoySpendPointsNotifierImpl();
	private TapjoyViewNotifierImpl m_viewNotifier = new TapjoyViewNotifierImpl();
	private TapjoyOffersNotifierImpl m_offersNotifier = new TapjoyOffersNotifierImpl();

	/**
	 * Filled by the earned-points callback and passed to purchased() as the quantity; earning 50
	 * points reports the current item with amount 50.
	 */
	private int m_rewardAmount;
	private String m_currentItem;
	/**
	 * Preferences key that holds the pending item id across restarts.
	 */
	protected final String tapjoyItem = "PREFS_TAPJOY_ITEM";
	
	public CtrBillingTapjoy(final Activity context, final GLSurfaceView glView) {
		super(context, glView);
		//Restore interrupted transaction if any
		m_currentItem = ZPreferences.instance.getStringForKey(tapjoyItem);
	}

	public boolean available() {
		return m_tapjoy != null;
	}

	public void purchase(String id) {
		ZLog.debug(TAG, "Trying to purchase item: " + id);
		m_currentItem = id;
		// Saved before the availability check, so the id survives if the app is killed while the
		// offer wall is open.
		ZPreferences.instance.setStringforKey(tapjoyItem, m_currentItem, true);
		
		if (m_tapjoy == null) {
			ZLog.debug(TAG, "Not available");
			purchaseCanceled();
		} else {
			// Only this id opens the offer wall; any other id stays pending and gets no callback.
			if (m_currentItem.equals("tapjoy_candy")) {
				m_tapjoy.showOffers(m_offersNotifier);
				// Copied into a final local because the runnable runs later on the GL thread, when
				// m_currentItem may have changed.
				final String item = m_currentItem;
				view.queueEvent(new Runnable() {
					@Override
					public void run() {
						purchaseTransactionStarted(item);
					}
				});
			} else {
				//Don't know this type of IAP
			}
		}
	}
	
	/**
	 * Tapjoy keeps no transactions to restore, so completion is signalled at once.
	 */
	public void restoreTransactions(boolean force) {
		//Nothing is needed.
		transactionsRestored();
	}

	public void onStart() {
		Hashtable<String,String> flags = new Hashtable<String,String>();
		// The connection is asynchronous; its result arrives in m_connectNotifier.
		TapjoyConnect.requestTapjoyConnect(activity,
										   "YOUR_TAPJOY_APP_ID",
										   "YOUR_TAPJOY_SECRET_KEY",
										   flags,
										   m_connectNotifier);
	}

	public void onDestroy() {
		if (m_tapjoy != null) {
			m_tapjoy.sendShutDownEvent();
		}
	}

	public void onPause() {
		if (m_tapjoy != null) {
			m_tapjoy.appPause();
		}
	}

	public void onResume() {
		if (m_tapjoy != null) {
			m_tapjoy.appResume();
		}
	}

	// ---------------------------------------------------------------------
	// Private methods
	// ---------------------------------------------------------------------

	private void purchaseCanceled() {
		// The base callback reads m_currentItem inside the runnable, so the fields are cleared
		// there, after the notification rather than before queueing.
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				purchaseCanceled(m_currentItem);
				m_rewardAmount = 0;
				m_currentItem = "";
			}
		});
	}

	/**
	 * Item and amount are captured before the fields are cleared, so the queued callback reports
	 * this transaction's values. The empty id is written back to preferences so the constructor
	 * does not restore a finished purchase.
	 */
	private void purchased() {
		final String item = m_currentItem;
		final int amount = m_rewardAmount;
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				purchased(item, amount);
			}
		});
		m_rewardAmount = 0;
		m_currentItem = "";
		ZPreferences.instance.setStringforKey(tapjoyItem, m_currentItem, true);
	}

	// ---------------------------------------------------------------------
	// Inner classes
	// ---------------------------------------------------------------------

	private class TapjoyConnectNotifierImpl implements TapjoyConnectNotifier {

		final static private String TAG = "TapjoyConnectNotifierImpl";
		@Override
		public void connectSuccess() {
			ZLog.debug(TAG, "Connect success");
			
			// Registers the earned-points and view listeners, then queries the balance, which is
			// only logged.
			m_tapjoy = TapjoyConnect.getTapjoyConnectInstance();
			m_tapjoy.setEarnedPointsNotifier(m_earnedPointsNotifier);
			m_tapjoy.setTapjoyViewNotifier(m_viewNotifier);
			m_tapjoy.getTapPoints(m_notifier);
			
			// Base-class flag: true after a successful connect, false after a failed one.
			pricesReceived = true;
		}

		@Override
		public void connectFail() {
			ZLog.debug(TAG, "Connect fail");

			m_tapjoy = null;
			pricesReceived = false;
		}
	}

	private class TapjoyNotifierImpl implements TapjoyNotifier {

		final static private String TAG = "TapjoyNotifierImpl";
		
		@Override
		public void getUpdatePoints(String currencyName, int pointTotal) {
			ZLog.debug(TAG, "Number of " + currencyName + ": " + pointTotal);
		}

		@Override
		public void getUpdatePointsFailed(String error) {
			ZLog.warning(TAG, "Cannot update points");
		}
	}

	private class TapjoyEarnedPointsNotifierImpl implements TapjoyEarnedPointsNotifier {

		final static private String TAG = "TapjoyEarnedPointsNotifierImpl";
		@Override
		public void earnedTapPoints(int amount) {
			ZLog.debug(TAG, "Earned " + amount + " points");
			// Spending the earned points consumes them; the purchase is reported only once the
			// spend succeeds.
			m_rewardAmount = amount;
			m_tapjoy.spendTapPoints(m_rewardAmount, m_spendPointsNotifier);
		}		
	}

	private class TapjoyViewNotifierImpl implements TapjoyViewNotifier {

		final static private String TAG = "TapjoyViewNotifierImpl";
		
		@Override
		public void viewWillClose(int viewType) {
			ZLog.debug(TAG, "viewWillClose(" + viewType + ")");
		}

		@Override
		public void viewDidClose(int viewType) {
			ZLog.debug(TAG, "viewDidClose(" + viewType + ")");
			// Refreshes the balance after the offer wall closes; the result is only logged.
			m_tapjoy.getTapPoints(m_notifier);
		}

		@Override
		public void viewWillOpen(int viewType) {
			ZLog.debug(TAG, "viewWillOpen(" + viewType + ")");
		}

		@Override
		public void viewDidOpen(int viewType) {
			ZLog.debug(TAG, "viewDidOpen(" + viewType + ")");
		}		
	}

	private class TapjoySpendPointsNotifierImpl implements TapjoySpendPointsNotifier {
		final static private String TAG = "TapjoySpendPointsNotifierImpl";
		@Override
		public void getSpendPointsResponse(String currencyName, int pointTotal) {
			ZLog.debug(TAG, "Points successfully spent");

			// Completes the purchase, using the amount stored by the earned-points callback.
			purchased();
		}

		@Override
		public void getSpendPointsResponseFailed(String error) {
			ZLog.warning(TAG, "Failed to spend points");

			purchaseCanceled();
		}	
	}

	class TapjoyOffersNotifierImpl implements TapjoyOffersNotifier{

		final static private String TAG = "TapjoyOffersNotifierImpl";
		@Override
		public void getOffersResponse() {
			ZLog.debug(TAG, "Offers successfully loaded");
		}

		@Override
		public void getOffersResponseFailed(String error) {
			ZLog.debug(TAG, "Offers failed to load: " + error);

			// A failed offer-wall load cancels the pending purchase.
			purchaseCanceled();
		}
	}

}
