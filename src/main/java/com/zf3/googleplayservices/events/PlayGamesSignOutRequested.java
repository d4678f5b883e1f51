package com.zf3.googleplayservices.events;

/**
 * Carries no data. It is posted just before GameHelper.signOut() is called.
 */
public class PlayGamesSignOutRequested {

    // Used to signal that the PlayGames interface has been tasked with initiating a sign-out.

    public PlayGamesSignOutRequested() {
    }
}
