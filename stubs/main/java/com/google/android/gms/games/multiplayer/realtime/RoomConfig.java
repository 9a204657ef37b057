// Stand-in for Google Play games services (not served by any registry): how to create or join a room.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

/**
 * RealTimeMultiplayer reads these package fields directly. Build hands back the builder's one
 * instance rather than a copy, so setters called after build still change that config.
 */
public final class RoomConfig {
    static final String EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";
    RoomUpdateListener updates;
    RoomStatusUpdateListener status;
    RealTimeMessageReceivedListener messages;
    String invitationId;
    final ArrayList<String> invitees = new ArrayList<>();
    Bundle autoMatch;

    private RoomConfig() {}

    public static Builder builder(RoomUpdateListener listener) {
        Builder b = new Builder();
        b.config.updates = listener;
        return b;
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle b = new Bundle();
        b.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
        b.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
        b.putLong(EXCLUSIVE_BIT_MASK, exclusiveBitMask);
        return b;
    }

    public static final class Builder {
        private final RoomConfig config = new RoomConfig();

        private Builder() {}

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            config.messages = listener;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            config.status = listener;
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            config.invitationId = invitationId;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            config.invitees.addAll(playerIds);
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            config.autoMatch = autoMatchCriteria;
            return this;
        }

        public RoomConfig build() { return config; }
    }
}
