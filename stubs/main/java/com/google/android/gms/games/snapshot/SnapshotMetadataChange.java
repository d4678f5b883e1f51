package com.google.android.gms.games.snapshot;

/** Stand-in for a change to a saved game's description; the stand-in keeps none. */
public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {
    }
}
