package com.google.android.gms.games.snapshot;

/** Stand-in for an open saved game: its name and contents. */
public final class Snapshot {
    final String name;
    private final SnapshotContents contents;

    Snapshot(String name, byte[] data) {
        this.name = name;
        this.contents = new SnapshotContents(data);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
