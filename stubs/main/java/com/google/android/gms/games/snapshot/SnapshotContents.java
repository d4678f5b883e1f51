package com.google.android.gms.games.snapshot;

import java.io.IOException;
import java.util.Arrays;

/** Stand-in for an open saved game's bytes. */
public final class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public byte[] readFully() throws IOException {
        return Arrays.copyOf(data, data.length);
    }

    public boolean writeBytes(byte[] content) {
        data = Arrays.copyOf(content, content.length);
        return true;
    }
}
