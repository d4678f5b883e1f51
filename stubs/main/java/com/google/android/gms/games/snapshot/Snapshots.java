package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play Games' saved games: kept by name for the process. A conflict arises only
 * where a test asks for one (StandIn.conflict); resolving it opens the saved game. An opened saved
 * game stays open until it is committed or discarded, and cannot be opened again until then.
 */
public class Snapshots {
    public static final int STATUS_OK = 0;
    public static final int STATUS_SIGN_IN_REQUIRED = 4;
    public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;

    public interface LoadSnapshotsResult extends Result {
    }

    public interface CommitSnapshotResult extends Result {
    }

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        String getConflictId();

        Snapshot getConflictingSnapshot();
    }

    /** The test's hand on the saved games. */
    public static final class StandIn {
        private static final Map<String, byte[]> saved = new HashMap<>();
        private static final Map<String, Integer> conflicts = new HashMap<>();
        private static final Set<String> open = new HashSet<>();

        private StandIn() {
        }

        /** The next times opens of name each meet a conflict. */
        public static synchronized void conflict(String name, int times) {
            conflicts.put(name, times);
        }

        public static synchronized void reset() {
            saved.clear();
            conflicts.clear();
            open.clear();
        }
    }

    /** Saved games need a signed-in client built with the Drive API. */
    private static Status status(GoogleApiClient client) {
        return new Status(client.isConnected() && client.hasApi(Drive.API) ? STATUS_OK : STATUS_SIGN_IN_REQUIRED);
    }

    private static OpenSnapshotResult opened(Status status, Snapshot snapshot, String conflictId, Snapshot conflicting) {
        return new OpenSnapshotResult() {
            @Override public Status getStatus() { return status; }
            @Override public Snapshot getSnapshot() { return snapshot; }
            @Override public String getConflictId() { return conflictId; }
            @Override public Snapshot getConflictingSnapshot() { return conflicting; }
        };
    }

    private static Snapshot copy(String name) {
        synchronized (StandIn.class) {
            byte[] data = StandIn.saved.get(name);
            return new Snapshot(name, data == null ? new byte[0] : data);
        }
    }

    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        final Status status = status(client);
        return new PendingResult<LoadSnapshotsResult>(() -> status);
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        Status status = status(client);
        if (status.getStatusCode() != STATUS_OK) {
            return new PendingResult<>(opened(status, null, null, null));
        }
        synchronized (StandIn.class) {
            if (!StandIn.saved.containsKey(name) && !createIfNotFound) {
                return new PendingResult<>(opened(new Status(26570), null, null, null));
            }
            if (!StandIn.open.add(name)) {
                return new PendingResult<>(opened(new Status(STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE), null, null, null));
            }
            Integer conflicts = StandIn.conflicts.get(name);
            if (conflicts != null && conflicts > 0) {
                StandIn.conflicts.put(name, conflicts - 1);
                return new PendingResult<>(opened(new Status(STATUS_SNAPSHOT_CONFLICT), copy(name), name, copy(name)));
            }
        }
        return new PendingResult<>(opened(status, copy(name), null, null));
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        return new PendingResult<>(opened(status(client), snapshot, null, null));
    }

    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
                                                              SnapshotMetadataChange change) {
        final Status status = status(client);
        if (status.getStatusCode() == STATUS_OK) {
            try {
                byte[] data = snapshot.getSnapshotContents().readFully();
                synchronized (StandIn.class) {
                    StandIn.saved.put(snapshot.name, data);
                    StandIn.open.remove(snapshot.name);
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return new PendingResult<CommitSnapshotResult>(() -> status);
    }

    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        synchronized (StandIn.class) {
            StandIn.open.remove(snapshot.name);
        }
    }
}
