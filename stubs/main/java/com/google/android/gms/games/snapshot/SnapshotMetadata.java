// Stand-in for Google Play games services (not served by any registry): a saved game's metadata.
package com.google.android.gms.games.snapshot;

import android.os.Parcelable;

public interface SnapshotMetadata extends Parcelable {
    String getUniqueName();

    long getLastModifiedTimestamp();
}
