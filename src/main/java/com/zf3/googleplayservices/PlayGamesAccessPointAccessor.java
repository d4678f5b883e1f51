/*
 * Lets a native object drive Play Games sign-in. Calls go to the PlayGamesAccessPoint in
 * ServiceRegistry, and each PlayGamesSignInCompleted event is passed to native code along with the
 * stored handle.
 */
package com.zf3.googleplayservices;

import com.platform.core.ServiceRegistry;
import com.zf3.googleplayservices.events.PlayGamesSignInCompleted;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayGamesAccessPointAccessor 
{
    
    protected long nativeHandle;
    

    public PlayGamesAccessPointAccessor(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        EventBus.getDefault().register(this);
    }

    private native void onSignInCompleted(long nativeHandle, boolean succeeded);


    @SuppressWarnings({"WeakerAccess", "unused"})
    public final synchronized void cleanup() {
        EventBus.getDefault().unregister(this);
        // Zeroed on cleanup; this method and onSignInCompleted share the object's lock, so they
        // never run at the same time.
        nativeHandle = 0;
    }

    @Subscribe
    public final synchronized void onSignInCompleted(PlayGamesSignInCompleted evt) {
        onSignInCompleted(nativeHandle, evt.succeeded);
    }
    
    @SuppressWarnings({"WeakerAccess", "unused"})
    public final void signIn() {
        // PlayGamesAccessPoint.init must have run, because get returns null for a service that was
        // never registered.
        ServiceRegistry.getInstance().get(PlayGamesAccessPoint.class).signIn();
    }

    public final void signOut() {
        ServiceRegistry.getInstance().get(PlayGamesAccessPoint.class).signOut();
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public final boolean signedIn() {
        return ServiceRegistry.getInstance().get(PlayGamesAccessPoint.class).signedIn();
    }
}
