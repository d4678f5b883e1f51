package com.zf3.googleplayservices.events;

/**
 * Carries no data. It is posted only when a sign-in actually begins.
 */
public class PlayGamesSignInRequested {

    // Used to signal that the PlayGames interface has been tasked with initiating a sign-in.

    public PlayGamesSignInRequested() {
    }
}
