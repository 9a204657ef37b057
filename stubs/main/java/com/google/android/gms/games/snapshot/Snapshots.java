// Stand-in for Google Play games services (not served by any registry): saved games, kept per player and unique name in this process.
// A commit from a copy opened before the last commit conflicts: every open then reports both copies until resolveConflict
// stores one, and no commit is taken meanwhile.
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

        String getConflictId();
    }

    public interface CommitSnapshotResult extends Result {}

    private final Map<String, Saved> saved = new HashMap<>(), conflicts = new HashMap<>();

    // Gives a working copy; its writes are kept only by commitAndClose.
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String uniqueName, boolean createIfNotFound) {
        String player = client.getAccountName();
        Saved found = null, conflict = null;
        String key = player + '\n' + uniqueName;
        if (player != null) {
            if (createIfNotFound) saved.putIfAbsent(key, new Saved(uniqueName, new byte[0], null, System.currentTimeMillis(), 0));
            found = saved.get(key);
            conflict = conflicts.get(key);
        }
        int status = player == null ? GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED
                : found == null ? GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND
                : conflict != null ? GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT : GamesStatusCodes.STATUS_OK;
        return new PendingResult<OpenSnapshotResult>(new Opened(new Status(status), found == null ? null : found.copy(),
                conflict == null ? null : conflict.copy(), conflict == null ? null : key));
    }

    // Stores the given copy, one of the two that the conflict's open gave, and opens it again.
    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        String player = client.getAccountName();
        Saved s = (Saved) snapshot;
        if (player == null || conflictId == null || !conflictId.startsWith(player + '\n') || conflicts.remove(conflictId) == null) {
            int status = player == null ? GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED : GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING;
            return new PendingResult<OpenSnapshotResult>(new Opened(new Status(status), null, null, null));
        }
        Saved resolved = new Saved(s.name, s.data, s.description, s.modified, saved.get(conflictId).version + 1);
        saved.put(conflictId, resolved);
        return new PendingResult<OpenSnapshotResult>(new Opened(new Status(GamesStatusCodes.STATUS_OK), resolved.copy(), null, null));
    }

    // A working copy keeps nothing of its own, so there is nothing to drop.
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {}

    /**
     * The copy stays readable and writable after this call here, while Play Games services close a
     * snapshot's contents once it is committed.
     */
    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        String player = client.getAccountName();
        Saved s = (Saved) snapshot;
        String key = player + '\n' + s.name;
        int code = player == null ? GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED : GamesStatusCodes.STATUS_OK;
        if (player != null) {
            Saved now = saved.get(key), committed = new Saved(s.name, s.data,
                    change.description != null ? change.description : s.description, System.currentTimeMillis(), s.version + 1);
            if (conflicts.containsKey(key)) code = GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT;
            else if (now != null && now.version != s.version) conflicts.put(key, committed);
            else saved.put(key, committed);
        }
        Status status = new Status(code);
        return new PendingResult<CommitSnapshotResult>(() -> status);
    }

    private record Opened(Status getStatus, Snapshot getSnapshot, Snapshot getConflictingSnapshot, String getConflictId)
            implements OpenSnapshotResult {}

    // One saved game: its own metadata and contents. Travels in intents within this process only (not parceled).
    private static final class Saved implements Snapshot, SnapshotMetadata, SnapshotContents {
        final String name, description;
        final long modified;
        final int version;
        byte[] data;

        Saved(String name, byte[] data, String description, long modified, int version) {
            this.name = name;
            this.data = data;
            this.description = description;
            this.modified = modified;
            this.version = version;
        }

        Saved copy() { return new Saved(name, data, description, modified, version); }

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
