// Stand-in for Google Play games services (not served by any registry): an invitation to a room.
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable {
    String getInvitationId();

    Participant getInviter();
}
