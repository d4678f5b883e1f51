/*
 * Connects the game activity's lifecycle to a GameHelper for Google Play Games and reports sign-in
 * results back as EventBus events. init creates an instance and stores it in ServiceRegistry, and
 * the constructor subscribes it to the default EventBus. Start, stop and activity-result events
 * then drive the helper. The helper is built on the first start event, with API-client flags read
 * from the build configuration, and stays null if building fails. One lock guards the helper for
 * the event handlers, the UI-thread sign-in and sign-out runnables, and the query methods.
 */
package com.zf3.googleplayservices;

import com.google.android.gms.common.api.GoogleApiClient;
import com.zf.gpg.support.GameHelper;
import com.zf.zbuild.ZBuildConfig;
import com.platform.core.ZLog;
import com.platform.core.ServiceRegistry;
import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnStartCalled;
import com.zf3.core.events.GameActivityOnStopCalled;
import com.zf3.googleplayservices.events.PlayGamesSignInCompleted;
import com.zf3.googleplayservices.events.PlayGamesSignInRequested;
import com.zf3.googleplayservices.events.PlayGamesSignOutRequested;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayGamesAccessPoint implements GameHelper.GameHelperListener
{
    /**
     * Null until the first successful start event, and null again after a failed creation; every
     * use checks for null under lock.
     */
    private GameHelper  gameHelper;
    private final Object lock = new Object();


    private PlayGamesAccessPoint() {
        // Receive activity lifecycle events.
        EventBus.getDefault().register(this);
    }

    
    /**
     * Builds the GameHelper client bit mask from the names in
     * ZBuildConfig.GooglePlayGamesApiClient. GAMES adds CLIENT_GAMES, SNAPSHOT adds both
     * CLIENT_GAMES and CLIENT_SNAPSHOT, and other names are ignored, so ["SNAPSHOT", "GAMES"]
     * gives CLIENT_GAMES | CLIENT_SNAPSHOT. A missing, null or inaccessible field is logged and
     * yields 0.
     */
    private static int resolveApiClientFlags() {
        int clientFlags = 0;
        
        // The requested API clients are looked up by reflection, since the field may be missing from ZBuildConfig.
        try {
            @SuppressWarnings(value = {"unchecked"})
            List<String> apiClients = (List<String>)ZBuildConfig.class.getField("GooglePlayGamesApiClient").get (null);
            if (apiClients != null) {
                for (String apiClient : apiClients) {
                    if (apiClient.equals("GAMES"))
                        clientFlags |= GameHelper.CLIENT_GAMES;
                    else if (apiClient.equals("SNAPSHOT"))
                        clientFlags |= GameHelper.CLIENT_GAMES | GameHelper.CLIENT_SNAPSHOT;
                }
            }
            else {
                ZLog.errorMessage("PlayGamesAccess", "Couldn't resolve API clients: ZBuildConfig.GooglePlayGamesApiClient property was found but is null.");
            }

        } catch (NoSuchFieldException e) {
            ZLog.errorMessage("PlayGamesAccess", "Couldn't resolve API clients: ZBuildConfig.GooglePlayGamesApiClient" +
                    "property was not found. Did you forget to specify it in your zbuild.yml?");
        }
        catch (IllegalAccessException e) {
            ZLog.errorMessage("PlayGamesAccess", "Couldn't resolve API clients: couldn't access ZBuildConfig.GooglePlayGamesApiClient property.");
        }

        return clientFlags;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void init() {
        // The instance is keyed by its own class, so get(PlayGamesAccessPoint.class) finds it; if
        // an activity is already set, it goes into the activity scope, which reset clears.
        ServiceRegistry.getInstance().registerInstance(new PlayGamesAccessPoint());
    }


    public GoogleApiClient getApiClient() {
        synchronized (lock) {
            return gameHelper != null ? gameHelper.getApiClient() : null;
        }
    }

    @Subscribe
    public void onActivityResult(ActivityResultReceived evt) {
        synchronized (lock) {
            if (gameHelper != null) {
                gameHelper.onActivityResult(evt.requestCode, evt.resultCode, evt.data);
            }
        }
    }


    @Subscribe
    public void onActivityStart(GameActivityOnStartCalled evt) {
        synchronized (lock) {
            // Creation runs once; if it throws, the field is set back to null so the next start
            // event tries again.
            if (gameHelper == null) {
                try {
                    gameHelper = new GameHelper(ServiceRegistry.getInstance().getActivity(), resolveApiClientFlags());
                    gameHelper.enableDebugLog(true);
                    // This object is the listener, so the helper's sign-in results arrive at
                    // onSignInFailed and onSignInSucceeded.
                    gameHelper.setup(this);
                    gameHelper.setMaxAutoSignInAttempts(0);
                } catch (Exception e) {
                    ZLog.errorWithException("PlayGamesAccess", "Couldn't create API client: ", e);
                    gameHelper = null;
                }
            }

            if (gameHelper != null) {
                // Runs on every start event, including the first, after creation.
                gameHelper.onStart(ServiceRegistry.getInstance().getActivity());
            }
        }
    }

    @Subscribe
    public void onActivityStop(GameActivityOnStopCalled evt) {
        synchronized (lock) {
            if (gameHelper != null) {
                gameHelper.onStop();
            }
        }
    }

    @Subscribe
    public void onApplicationWillTerminate(GameActivityOnDestroyCalled evt) {
        // After this, lifecycle and result events no longer reach this instance, though it stays
        // in ServiceRegistry.
        EventBus.getDefault().unregister(this);
    }


    //
    // Callbacks from GameHelper
    //
    @Override
    public void onSignInFailed() {
        ZLog.debugMessage("PlayGamesAccess", "Sign-in failed.");
        // Subscribers such as PlayGamesAccessPointAccessor receive false here and true on success.
        EventBus.getDefault().post(new PlayGamesSignInCompleted(false));
    }

    @Override
    public void onSignInSucceeded() {
        ZLog.debugMessage("PlayGamesAccess", "Sign-in succeeded.");
        EventBus.getDefault().post(new PlayGamesSignInCompleted(true));
    }


    /**
     * Runs on the activity's UI thread, so an activity must be set in ServiceRegistry first. The
     * attempt is skipped while the helper is absent or still connecting, so repeated calls during
     * a pending sign-in start no second attempt. PlayGamesSignInRequested is posted just before
     * the attempt begins.
     */
    public void signIn() {
        Runnable signInRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        if (gameHelper != null && !gameHelper.isConnecting()) {
                            EventBus.getDefault().post(new PlayGamesSignInRequested());
                            gameHelper.beginUserInitiatedSignIn();
                        }
                    }
                    catch (Exception e) {
                        ZLog.errorWithStackTrace("PlayGamesAccess", "Couldn't sign in: ", e);
                    }
                }
            }
        };
        ServiceRegistry.getInstance().getActivity().runOnUiThread(signInRunnable);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void signOut() {
        Runnable signOutRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        if (gameHelper != null) {
                            // Posted before the helper signs out; any exception from either step
                            // is logged and not rethrown.
                            EventBus.getDefault().post (new PlayGamesSignOutRequested());
                            gameHelper.signOut();
                        }
                    }
                    catch (Exception e) {
                        ZLog.errorWithStackTrace("PlayGamesAccess", "Couldn't sign out: ", e);
                    }
                }
            }
        };
        ServiceRegistry.getInstance().getActivity().runOnUiThread(signOutRunnable);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public boolean signedIn() {
        synchronized (lock) {
            // False while no helper exists.
            return gameHelper != null && gameHelper.isSignedIn();
        }
    }
}
