/*
 * Event that PlayGamesAccessPoint posts with the outcome of a sign-in attempt.
 */
package com.zf3.googleplayservices.events;

public class PlayGamesSignInCompleted {

    public final boolean succeeded;

    public PlayGamesSignInCompleted(boolean succeeded) {
        this.succeeded = succeeded;
    }
}
