/*
 * Keeps a typed key-value store in memory for native code and mirrors it to one Google Play Games
 * saved-game snapshot named "storage". The constructor subscribes to sign-in events and calls
 * synchronize. On the UI thread, synchronize marks the sync InProgress and loads snapshots.
 * SnapshotOpener then opens the snapshot, resolving conflicts and retrying, and the load callback
 * replaces the map with the deserialized contents, marks the state Finished and tells native code
 * through onReady. Getters and setters work on the map under the object's lock, while commit
 * serializes the whole map and writes it back through a fresh open. Sign-out clears the map and
 * sets the state back to Needed, so the next sign-in loads again.
 */
package com.zf3.cloud;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.platform.core.ServiceRegistry;
import com.platform.core.ZLog;
import com.zf3.googleplayservices.PlayGamesAccessPoint;
import com.zf3.googleplayservices.events.PlayGamesSignInCompleted;
import com.zf3.googleplayservices.events.PlayGamesSignOutRequested;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GoogleSaveGamesBridge {

    /**
     * Tag stored with each value so a getter can refuse a value written under another type and
     * acceptVisitor can pick the native callback; the setters never assign Undef.
     */
    private enum ValueType {
        Undef,
        Bool,
        Int32,
        Int64,
        Float,
        Double,
        String
    }

    /**
     * Needed means a load must still happen: it is the initial state and is restored on sign-out
     * and on every load failure. InProgress is set on the UI thread just before loadSnapshot.
     * Finished is set only after snapshot contents were read, and only Finished lets isAvailable
     * return true.
     */
    private enum SyncState {
        Needed,
        InProgress,
        Finished
    }

    /**
     * One map entry, Serializable because the whole HashMap is written with ObjectOutputStream;
     * renaming fields or enum constants changes how earlier saved bytes deserialize.
     */
    private static class StoredValue implements Serializable {
        ValueType type;
        Object value;
    }

    /**
     * Handed back to native code through onReady; cleanup sets it to 0.
     */
    private long nativeHandle;
    /**
     * Replaced wholesale by readSnapshot after a load, so nothing should keep a reference to the
     * old map across a sync.
     */
    private HashMap<String, StoredValue> storage;
    /**
     * Starting at Needed lets onSignInCompleted start a load when the constructor's synchronize
     * returned early because the client was not yet connected.
     */
    private SyncState syncState = SyncState.Needed;

    public GoogleSaveGamesBridge(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        // Registration comes before synchronize so a sign-in that completes after a failed first
        // attempt still triggers a load.
        EventBus.getDefault().register(this);
        storage = new HashMap<>();
        synchronize();
    }

    /**
     * Synchronized so the map swap cannot interleave with getters and setters. A null snapshot
     * leaves the current map as it is, and an IOException from readFully also keeps it; a
     * deserialize failure instead yields an empty map that replaces local values.
     */
    private synchronized void readSnapshot(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        try {
            byte[] data = snapshot.getSnapshotContents().readFully();
            storage = deserialize(data);
        } catch (IOException e) {
            ZLog.errorWithException("CloudStorage", "Couldn't read snapshot contents: ", e);
        }
    }

    /** An opened snapshot that is not committed is discarded, so that it can be opened again. */
    private static void discardSnapshot(Snapshot snapshot) {
        // Nothing is discarded when the snapshot is null or the client is missing or disconnected.
        GoogleApiClient apiClient = fetchApiClient();
        if (snapshot != null && apiClient != null && apiClient.isConnected()) {
            Games.Snapshots.discardAndClose(apiClient, snapshot);
        }
    }

    private static GoogleApiClient fetchApiClient() {
        // Returns null when no PlayGamesAccessPoint is registered; every caller treats that like a
        // disconnected client.
        PlayGamesAccessPoint accessPoint = ServiceRegistry.getInstance().get(PlayGamesAccessPoint.class);
        return accessPoint == null ? null : accessPoint.getApiClient();
    }

    /**
     * The generic parameter boxes primitives: setInt("a", 5) stores an Integer 5 tagged Int32. Tag
     * and boxed class must agree, because acceptVisitor casts by the tag.
     */
    private static <T> StoredValue createEntry(ValueType type, T val) {
        StoredValue entry = new StoredValue();
        entry.type = type;
        entry.value = val;
        return entry;
    }

    /**
     * Any failure, whether an unreadable stream, a class mismatch or a null or empty array, is
     * logged and gives an empty map, so storage never becomes null.
     */
    private static HashMap<String, StoredValue> deserialize(byte[] data) {
        HashMap<String, StoredValue> result = null;

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ObjectInputStream in = new ObjectInputStream(bis);
            //noinspection unchecked
            result = (HashMap<String, StoredValue>) in.readObject();
        } catch (Exception e) {
            ZLog.errorWithException("CloudStorage", "Couldn't read serialized storage.", e);
        }

        return result != null ? result : new HashMap<String, StoredValue>();
    }

    /**
     * Returns null both for a missing key and for a type mismatch, so the typed getters fall back
     * to their default; a key written with setInt and read with getLong logs a warning and returns
     * the default rather than widening.
     */
    @SuppressWarnings("unchecked")
    private <T> T getValue(String key, ValueType actualType) {
        StoredValue val = storage.get(key);

        if (val == null) {
            return null;
        }

        if (val.type != actualType) {
            ZLog.warning("CloudStorage", String.format("Value type mismatch for key [%s], requested %s, actual %s",
                    key, typeName(actualType), typeName(val.type)));
            return null;
        }

        return (T) val.value;
    }

    /**
     * Runs on the UI thread from synchronize. Every early return and exception puts the state back
     * to Needed so a later sign-in event retries.
     */
    private void loadSnapshot() {
        try {
            ZLog.debug("CloudStorage", "Loading snapshot...");
            GoogleApiClient apiClient = fetchApiClient();

            if (apiClient == null || !apiClient.isConnected()) {
                ZLog.error("CloudStorage", "GoogleApiClient not connected.");
                syncState = SyncState.Needed;
                return;
            }

            Games.Snapshots
                    .load(apiClient, false)
                    .setResultCallback(new ResultCallback<Snapshots.LoadSnapshotsResult>() {
                        @Override
                        public void onResult(Snapshots.LoadSnapshotsResult result) {
                            // The load result is only logged; the data itself comes from opening
                            // the snapshot by name below, whatever this status was.
                            ZLog.debug("CloudStorage", String.format("Snapshot loading finished with status: %s", result.getStatus()));

                            new SnapshotOpener(new SnapshotCallback() {
                                @Override
                                public void onSnapshot(Snapshot snapshot) {
                                    // After a sign-out, or if the state changed since the load
                                    // started, the result is not applied; the snapshot is
                                    // discarded so later opens can still get it.
                                    if (syncState != SyncState.InProgress) {
                                        ZLog.debug("CloudStorage",
                                                "Snapshot loading finished but no one needs that anymore");
                                        discardSnapshot(snapshot);
                                        return;
                                    }

                                    // A snapshot that could not be opened leaves the sync to be
                                    // done again, so the next commit does not replace the cloud
                                    // save with empty data.
                                    if (snapshot == null) {
                                        syncState = SyncState.Needed;
                                        return;
                                    }

                                    // Order matters: contents are read, the snapshot is closed
                                    // without changes, and Finished is set before onReady so
                                    // isAvailable already returns true when native code reacts.
                                    readSnapshot(snapshot);
                                    discardSnapshot(snapshot);
                                    syncState = SyncState.Finished;
                                    onReady(nativeHandle);
                                }
                            });
                        }
                    });

        } catch (Exception e) {
            ZLog.errorWithException("CloudStorage", "Couldn't load snapshot: ", e);
            syncState = SyncState.Needed;
        }
    }

    /**
     * Returns null on any failure; commit then discards the opened snapshot instead of writing.
     */
    private static byte[] serialize(HashMap<String, StoredValue> storage) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out;

        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(storage);
            return bos.toByteArray();
        } catch (Exception e) {
            ZLog.errorWithException("CloudStorage", "Couldn't serialize storage.", e);
            return null;
        }
    }

    /**
     * Used only in log messages; Undef and any unlisted constant give "UNDEF".
     */
    private static String typeName(ValueType type) {
        switch (type) {
            case Bool:
                return "bool";
            case Int32:
                return "int32";
            case Int64:
                return "int64";
            case Float:
                return "float";
            case Double:
                return "double";
            case String:
                return "string";
            case Undef:
                break;
        }

        return "UNDEF";
    }

    /**
     * Walks the map under the lock and makes one native call per entry, passing nativeVisitor
     * through unchanged; the order is the HashMap's iteration order. Entries whose tag has no
     * case, such as Undef, are logged and skipped.
     */
    public synchronized void acceptVisitor(long nativeVisitor) {
        for (Map.Entry<String, StoredValue> val : storage.entrySet()) {
            String key = val.getKey();
            StoredValue storedValue = val.getValue();

            switch (storedValue.type) {
                case Bool:
                    onBool(nativeVisitor, key, (Boolean) storedValue.value);
                    break;

                case Int32:
                    onInt(nativeVisitor, key, (Integer) storedValue.value);
                    break;

                case Int64:
                    onLong(nativeVisitor, key, (Long) storedValue.value);
                    break;

                case Float:
                    onFloat(nativeVisitor, key, (Float) storedValue.value);
                    break;

                case Double:
                    onDouble(nativeVisitor, key, (Double) storedValue.value);
                    break;

                case String:
                    onString(nativeVisitor, key, (String) storedValue.value);
                    break;

                default:
                    ZLog.error("CloudStorage", String.format("Value of unknown type %s for key [%s].",
                            StoredValue.class.toString(), key));
                    break;
            }
        }
    }

    public synchronized String[] allKeys() {
        // Returns a new array, so later changes to the map do not show in it.
        return storage.keySet().toArray(new String[0]);
    }

    public final synchronized void cleanup() {
        // After this no sign-in or sign-out events arrive, and an onReady from a load still in
        // flight receives 0.
        EventBus.getDefault().unregister(this);
        nativeHandle = 0;
    }

    public synchronized void clear() {
        // Unlike erase and the setters, which change only memory, clear writes the now-empty map
        // to the cloud at once.
        storage.clear();
        commit();
    }

    /**
     * Only posts work to the UI thread; the map is serialized under the lock once the snapshot is
     * open, so values set in between are included. Each call uses its own SnapshotOpener with a
     * fresh attempt count.
     */
    public void commit() {
        ServiceRegistry.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SnapshotOpener(new SnapshotCallback() {
                    @Override
                    public void onSnapshot(Snapshot snapshot) {
                        // The open failed or gave up after retries: nothing is written and nothing
                        // is retried, but the map still holds the changes for the next commit.
                        if (snapshot == null) {
                            return;
                        }

                        try {
                            GoogleApiClient apiClient = fetchApiClient();

                            if (apiClient == null || !apiClient.isConnected()) {
                                ZLog.error("CloudStorage", "GoogleApiClient not connected.");
                                return;
                            }

                            byte[] data;

                            // The lock is held only while serializing, not during the snapshot
                            // I/O.
                            synchronized (GoogleSaveGamesBridge.this) {
                                data = serialize(storage);
                                if (data == null) {
                                    discardSnapshot(snapshot);
                                    return;
                                }
                            }

                            snapshot.getSnapshotContents().writeBytes(data);
                            // EMPTY_CHANGE leaves the snapshot's metadata unchanged. The commit
                            // status is only logged, so native code is not told whether it
                            // succeeded.
                            Games.Snapshots.commitAndClose(apiClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE)
                                    .setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
                                        @Override
                                        public void onResult(Snapshots.CommitSnapshotResult result) {
                                            ZLog.debug("CloudStorage", String.format("Commit result: %s", result.getStatus()));
                                        }
                                    });
                        } catch (Exception e) {
                            ZLog.errorWithException("CloudStorage", "Couldn't commit snapshot: ", e);
                        }
                    }
                });
            }
        });
    }

    public synchronized void erase(String key) {
        // Changes memory only; the cloud copy changes on the next commit or clear.
        storage.remove(key);
    }

    public synchronized boolean getBool(String key, boolean _default) {
        // Like the other typed getters, returns the default when the key is missing or was stored
        // under another type.
        Boolean value = getValue(key, ValueType.Bool);
        return value == null ? _default : value;
    }

    public synchronized double getDouble(String key, double _default) {
        Double value = getValue(key, ValueType.Double);
        return value == null ? _default : value;
    }

    public synchronized float getFloat(String key, float _default) {
        Float value = getValue(key, ValueType.Float);
        return value == null ? _default : value;

    }

    public synchronized int getInt(String key, int _default) {
        Integer value = getValue(key, ValueType.Int32);
        return value == null ? _default : value;
    }

    public synchronized long getLong(String key, long _default) {
        Long value = getValue(key, ValueType.Int64);
        return value == null ? _default : value;
    }

    public synchronized String getString(String key, String _default) {
        String value = getValue(key, ValueType.String);
        return value == null ? _default : value;
    }

    public synchronized boolean hasKey(String key) {
        // True for a key of any type, so hasKey can be true while getInt still returns its
        // default.
        return storage.containsKey(key);
    }

    public synchronized boolean isAvailable() {
        GoogleApiClient apiClient = fetchApiClient();
        // Both a finished load and a connected client are required; after sign-out this stays
        // false until the next load finishes.
        return syncState == SyncState.Finished && apiClient != null && apiClient.isConnected();
    }

    /**
     * The on* natives receive each entry during acceptVisitor, one per value type.
     */
    private static native void onBool(long nativeVisitor, String key, boolean value);

    private static native void onDouble(long nativeVisitor, String key, double value);

    private static native void onFloat(long nativeVisitor, String key, float value);

    private static native void onInt(long nativeVisitor, String key, int value);

    private static native void onLong(long nativeVisitor, String key, long value);

    /**
     * Called once per applied load, with the handle given to the constructor or 0 after cleanup.
     */
    private static native void onReady(long nativeHandle);

    private static native void onString(long nativeVisitor, String key, String value);

    @Subscribe
    public final void onSignInCompleted(PlayGamesSignInCompleted event) {
        // Only Needed starts a load, so a repeated sign-in does not restart one that is InProgress
        // or Finished.
        if (syncState == SyncState.Needed) {
            synchronize();
        }
    }

    @Subscribe
    public final synchronized void onSignOutRequested(PlayGamesSignOutRequested event) {
        // The map is cleared without a commit, so the cloud save stays as it is; Needed also makes
        // a late load callback discard its snapshot.
        storage.clear();
        syncState = SyncState.Needed;
    }

    public synchronized void setBool(String key, boolean value) {
        // Each setter replaces any earlier entry for the key, whatever its previous type, and
        // nothing is written until commit.
        storage.put(key, GoogleSaveGamesBridge.createEntry(ValueType.Bool, value));
    }

    public synchronized void setDouble(String key, double value) {
        storage.put(key, GoogleSaveGamesBridge.createEntry(ValueType.Double, value));
    }

    public synchronized void setFloat(String key, float value) {
        storage.put(key, GoogleSaveGamesBridge.createEntry(ValueType.Float, value));
    }

    public synchronized void setInt(String key, int value) {
        storage.put(key, GoogleSaveGamesBridge.createEntry(ValueType.Int32, value));
    }

    public synchronized void setLong(String key, long value) {
        storage.put(key, GoogleSaveGamesBridge.createEntry(ValueType.Int64, value));
    }

    public synchronized void setString(String key, String value) {
        storage.put(key, GoogleSaveGamesBridge.createEntry(ValueType.String, value));
    }

    public synchronized void synchronize() {
        GoogleApiClient apiClient = fetchApiClient();

        // Returns without touching syncState, so a Needed state stays Needed and the next sign-in
        // event retries.
        if (apiClient == null || !apiClient.isConnected()) {
            ZLog.error("CloudStorage", "GoogleApiClient not connected.");
            return;
        }

        // Snapshot loading is started on the UI thread.
        ServiceRegistry.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set inside the Runnable, so the state becomes InProgress only when the load
                // actually starts on the UI thread.
                syncState = SyncState.InProgress;
                loadSnapshot();
            }
        });
    }

    /**
     * Receives the opened snapshot; failures at every step of the opener reach it as null.
     */
    private interface SnapshotCallback {
        void onSnapshot(Snapshot snapshot);
    }

    /**
     * Opens the "storage" snapshot, creating it when missing. On a conflict it resolves in favour
     * of the conflicting snapshot, commits that, and opens again, with one attempt counter shared
     * across the whole chain.
     */
    private static class SnapshotOpener {

        /**
         * Counts open calls for this opener, including reopens after conflict resolution.
         */
        private int attempts = 0;
        private SnapshotCallback callback;

        SnapshotOpener(SnapshotCallback callback) {
            this.callback = callback;
            open();
        }

        /**
         * Commits the resolved snapshot without changes to finish the resolution, then reopens
         * whatever the commit status was; only the attempt limit ends a run of conflicts.
         */
        private void commitSnapshot(Snapshot snapshot) {
            try {
                GoogleApiClient apiClient = fetchApiClient();

                if (apiClient == null || !apiClient.isConnected()) {
                    ZLog.error("CloudStorage", "GoogleApiClient not connected.");
                    callback.onSnapshot(null);
                    return;
                }

                Games.Snapshots.commitAndClose(apiClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE)
                        .setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
                            @Override
                            public void onResult(Snapshots.CommitSnapshotResult result) {
                                ZLog.debug("CloudStorage", String.format("Commit result: %s", result.getStatus()));
                                open();
                            }
                        });
            } catch (Exception e) {
                ZLog.errorWithException("CloudStorage", "Couldn't commit snapshot: ", e);
                callback.onSnapshot(null);
            }
        }

        private void open() {
            try {
                // Pre-increment makes the first call 1, so opens 1 to 3 proceed and the fourth
                // fails. If every open hits a conflict, three resolutions happen before the
                // callback gets null.
                if (++attempts > 3) {
                    ZLog.error("CloudStorage", "openSnapshot failed, maxAttempts exceeded");
                    callback.onSnapshot(null);
                    return;
                }

                GoogleApiClient apiClient = fetchApiClient();

                if (apiClient == null || !apiClient.isConnected()) {
                    ZLog.error("CloudStorage", "GoogleApiClient not connected.");
                    callback.onSnapshot(null);
                    return;
                }

                Games.Snapshots
                        .open(apiClient, "storage", true)
                        .setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
                            @Override
                            public void onResult(Snapshots.OpenSnapshotResult result) {
                                // Only status code 0 passes the snapshot on; any other code that
                                // is not handled as a conflict fails the whole open with null.
                                switch (result.getStatus().getStatusCode()) {
                                    case 0:
                                        ZLog.debug("CloudStorage", String.format("Snapshot found and ok: %s", result.getStatus()));
                                        callback.onSnapshot(result.getSnapshot());
                                        break;

                                    // snapshot conflict
                                    case 4004:
                                        ZLog.warning("CloudStorage", String.format("Snapshot conflict: %s", result.getStatus()));
                                        resolveConflict(result.getConflictId(), result.getConflictingSnapshot());
                                        break;

                                    default:
                                        ZLog.warning("CloudStorage", String.format("Couldn't open snapshot due to unprocessable reason: %s",
                                                result.getStatus()));
                                        callback.onSnapshot(null);
                                        return;
                                }
                            }
                        });
            } catch (Exception e) {
                ZLog.errorWithException("CloudStorage", "Couldn't open snapshot: ", e);
                callback.onSnapshot(null);
            }
        }

        private void resolveConflict(String conflictId, Snapshot conflictingSnapshot) {
            try {
                GoogleApiClient apiClient = fetchApiClient();

                if (apiClient == null || !apiClient.isConnected()) {
                    ZLog.error("CloudStorage", "GoogleApiClient not connected.");
                    callback.onSnapshot(null);
                    return;
                }

                // The resolution result is passed to commitSnapshot whatever its status, and
                // commitSnapshot reports null if that commit throws.
                Games.Snapshots.resolveConflict(apiClient, conflictId, conflictingSnapshot)
                        .setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
                            @Override
                            public void onResult(Snapshots.OpenSnapshotResult result) {
                                ZLog.debug("CloudStorage", String.format("Resolve result: %s", result.getStatus()));
                                commitSnapshot(result.getSnapshot());
                            }
                        });
            } catch (Exception e) {
                ZLog.errorWithException("CloudStorage", "Couldn't resolve snapshot: ", e);
                callback.onSnapshot(null);
            }
        }

    }

}
