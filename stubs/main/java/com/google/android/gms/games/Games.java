// Stand-in for Google Play games services (not served by any registry): the service entry points, with leaderboards, events and players; every player's state is kept in this process.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashMap;
import java.util.Map;

public final class Games {
    public static final String EXTRA_PLAYER_IDS = "players";
    public static final Players Players = new Players();
    public static Achievements Achievements;
    public static Leaderboards Leaderboards;
    public static Events Events;
    public static Snapshots Snapshots;
    public static RealTimeMultiplayer RealTimeMultiplayer;
    public static RealTimeMultiplayer.Invitations Invitations;

    static { reset(); }

    // Forgets every player's achievements, scores, events, saved games, rooms, invitations and listeners.
    public static void reset() {
        Achievements = new Achievements();
        Leaderboards = new Leaderboards();
        Events = new Events();
        Snapshots = new Snapshots();
        RealTimeMultiplayer = new RealTimeMultiplayer();
        Invitations = RealTimeMultiplayer.new Invitations();
    }

    public static final class Players {
        /**
         * Gives the account name here, while Play Games services give the player's own games ID.
         */
        public String getCurrentPlayerId(GoogleApiClient client) { return client.getAccountName(); }
    }

    public static final class Leaderboards {
        private final Map<String, Long> best = new HashMap<>();

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            String player = client.getAccountName();
            // Always keeps the higher score here, while Play Games services keep the lower one on
            // leaderboards where smaller is better.
            if (player != null) best.merge(player + '\n' + leaderboardId, score, Math::max);
        }

        public synchronized Long getBestScore(String playerId, String leaderboardId) {
            return best.get(playerId + '\n' + leaderboardId);
        }
    }

    public static final class Events {
        private final Map<String, Long> counts = new HashMap<>();

        public synchronized void increment(GoogleApiClient client, String eventId, int incrementAmount) {
            String player = client.getAccountName();
            if (player == null) throw new IllegalStateException("the client is not connected");
            counts.merge(player + '\n' + eventId, (long) incrementAmount, Long::sum);
        }

        public synchronized long getCount(String playerId, String eventId) {
            return counts.getOrDefault(playerId + '\n' + eventId, 0L);
        }
    }
}
