package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.snapshot.Snapshots;

/** Stand-in for Play Games' entry points: its API and the saved games. */
public final class Games {
    public static final Api API = new Api("Games");
    public static final Snapshots Snapshots = new Snapshots();

    private Games() {
    }
}
