/*
 * Manages one GoogleApiClient for Play Games sign-in. setup builds it once from the client flags,
 * onStart connects when a player is already signed in or while automatic attempts remain, and
 * onStop disconnects. Connection callbacks report success or failure to the listener.
 * playerSignedIn records the last successful connect and only signOut clears it, so a player who
 * signed in once reconnects on every start without using an attempt. setup must run before any
 * method that touches the client.
 */
package com.zf.gpg.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.platform.core.ZLog;

/**
 * Signs the player in to Play Games: it builds the client for the requested flags, connects on
 * start while automatic attempts remain or once a player has signed in (until the player signs
 * out), or when the user asks, and tells its listener the outcome.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/**
	 * Bit flags tested with &, so they combine: 9 asks for both the games API and the Drive API
	 * used for snapshots.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_SNAPSHOT = 8;
	/** The request code of a sign-in resolution started for a result. */
	public static final int RC_RESOLVE = 9001;

	private static final String TAG = "GameHelper";

	private final Activity activity;
	private final int requestedClients;
	private GoogleApiClient apiClient;
	private GameHelperListener listener;
	private boolean debugLog = false;
	/**
	 * Counts onStart connects made without a signed-in player; nothing here resets it, so after
	 * three such starts only a user request or a resolution result connects.
	 */
	private int maxAutoSignInAttempts = 3;
	private int autoSignInAttempts = 0;
	private boolean playerSignedIn = false;

	public GameHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
		this.requestedClients = clientsToUse;
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	private void debugLog(String message) {
		if (debugLog) {
			ZLog.debug(TAG, message);
		}
	}

	public void setMaxAutoSignInAttempts(int max) {
		maxAutoSignInAttempts = max;
	}

	public void setup(GameHelperListener listener) {
		// Throws on a second call, so the client and listener stay fixed for the helper's life.
		if (apiClient != null) {
			throw new IllegalStateException("GameHelper: setup called twice.");
		}
		this.listener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
		if ((requestedClients & CLIENT_GAMES) != 0) {
			builder.addApi(Games.API);
		}
		if ((requestedClients & CLIENT_SNAPSHOT) != 0) {
			builder.addApi(Drive.API);
		}
		apiClient = builder.build();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public void onStart(Activity activity) {
		if (playerSignedIn) {
			debugLog("onStart: reconnecting the signed-in player");
			apiClient.connect();
		} else if (autoSignInAttempts < maxAutoSignInAttempts) {
			autoSignInAttempts++;
			debugLog("onStart: automatic sign-in attempt " + autoSignInAttempts);
			apiClient.connect();
		} else {
			debugLog("onStart: no automatic sign-in attempts left");
		}
	}

	public void onStop() {
		debugLog("onStop: disconnecting");
		apiClient.disconnect();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Results of other requests return untouched, so the activity can route every result here.
		if (requestCode != RC_RESOLVE) {
			debugLog("onActivityResult: request code " + requestCode + " is not ours");
			return;
		}
		if (responseCode == Activity.RESULT_OK) {
			debugLog("onActivityResult: resolved, connecting");
			apiClient.connect();
		} else {
			debugLog("onActivityResult: resolution refused, " + responseCode);
			// A refused resolution ends the attempt without a retry.
			listener.onSignInFailed();
		}
	}

	public boolean isConnecting() {
		return apiClient.isConnecting();
	}

	public boolean isSignedIn() {
		return apiClient != null && apiClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		debugLog("beginUserInitiatedSignIn");
		if (apiClient.isConnected()) {
			listener.onSignInSucceeded();
			return;
		}
		apiClient.connect();
	}

	public void signOut() {
		debugLog("signOut");
		// Cleared before disconnecting, so the next onStart counts against the automatic attempts
		// again.
		playerSignedIn = false;
		apiClient.disconnect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected: signed in");
		playerSignedIn = true;
		listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		debugLog("onConnectionSuspended: " + cause);
		// Reconnects at once after any suspension; playerSignedIn stays true meanwhile.
		apiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("onConnectionFailed: " + result);
		// Every failure goes straight to the listener; no resolution is started here.
		listener.onSignInFailed();
	}
}
