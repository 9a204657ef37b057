// Stand-in for Google Play games services (not served by any registry): a real-time room.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public interface Room {
    String getRoomId();

    ArrayList<Participant> getParticipants();

    ArrayList<String> getParticipantIds();

    String getParticipantId(String playerId);
}
