// Stand-in for Google Play games services (not served by any registry): saved games, kept per player and unique name in this process.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Snapshots {
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();
    }

    public interface CommitSnapshotResult extends Result {}

    private final Map<String, Saved> saved = new HashMap<>();

    // Gives a working copy; its writes are kept only by commitAndClose.
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String uniqueName, boolean createIfNotFound) {
        String player = client.getAccountName();
        Saved found = null;
        if (player != null) {
            String key = player + '\n' + uniqueName;
            if (createIfNotFound) saved.putIfAbsent(key, new Saved(uniqueName, new byte[0], null, System.currentTimeMillis()));
            found = saved.get(key);
        }
        int status = player == null ? GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED
                : found == null ? GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND : GamesStatusCodes.STATUS_OK;
        return new PendingResult<OpenSnapshotResult>(new Opened(new Status(status), found == null ? null : found.copy()));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        String player = client.getAccountName();
        Saved s = (Saved) snapshot;
        if (player != null) saved.put(player + '\n' + s.name, new Saved(s.name, s.data,
                change.description != null ? change.description : s.description, System.currentTimeMillis()));
        Status status = new Status(player == null ? GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED : GamesStatusCodes.STATUS_OK);
        return new PendingResult<CommitSnapshotResult>(() -> status);
    }

    private record Opened(Status getStatus, Snapshot getSnapshot) implements OpenSnapshotResult {
        public Snapshot getConflictingSnapshot() { return null; }
    }

    // One saved game: its own metadata and contents. Travels in intents within this process only (not parceled).
    private static final class Saved implements Snapshot, SnapshotMetadata, SnapshotContents {
        final String name, description;
        final long modified;
        byte[] data;

        Saved(String name, byte[] data, String description, long modified) {
            this.name = name;
            this.data = data;
            this.description = description;
            this.modified = modified;
        }

        Saved copy() { return new Saved(name, data, description, modified); }

        public SnapshotMetadata getMetadata() { return this; }

        public SnapshotContents getSnapshotContents() { return this; }

        public String getUniqueName() { return name; }

        public long getLastModifiedTimestamp() { return modified; }

        public byte[] readFully() { return data.clone(); }

        public boolean writeBytes(byte[] content) {
            data = content.clone();
            return true;
        }

        public int describeContents() { return 0; }

        public void writeToParcel(Parcel dest, int flags) {}
    }
}
