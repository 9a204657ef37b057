// Stand-in for Google Play games services (not served by any registry): a player in a room.
package com.google.android.gms.games.multiplayer;

public interface Participant {
    String getDisplayName();

    boolean isConnectedToRoom();
}
