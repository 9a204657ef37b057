// Stand-in for Google Play games services (not served by any registry): real-time rooms and invitations, kept in this process so that its players can play each other.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs rooms and invitations in this object's memory instead of through Play games services, so
 * players reach each other only through the same instance, told apart by account name alone.
 * Create either seats the caller in an open auto-match room or opens a room and files one
 * invitation per invitee. Join and leave move seats, and every listener call is posted to the main
 * looper rather than made at once.
 */
public class RealTimeMultiplayer {
    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private final Map<String, R> rooms = new LinkedHashMap<>();
    private final Map<String, Inv> invitations = new LinkedHashMap<>();
    private final Map<String, OnInvitationReceivedListener> listeners = new HashMap<>();
    private int ids;

    public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
        return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM")
                .putExtra("room_id", room.getRoomId()).putExtra("min_participants", minParticipantsToStart);
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS_REAL_TIME")
                .putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
    }

    // Auto-match without invitees takes a seat in another player's waiting room with the same criteria; else a new room opens.
    public synchronized void create(GoogleApiClient client, RoomConfig config) {
        String me = client.getAccountName();
        if (me == null) {
            post(() -> config.updates.onRoomCreated(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null));
            return;
        }
        Bundle am = config.autoMatch;
        if (config.invitees.isEmpty() && am != null) {
            for (R r : rooms.values()) {
                if (r.slots > 0 && r.find(me) == null && matches(r.autoMatch, am)) {
                    r.slots--;
                    enter(r.add(me), config, true);
                    return;
                }
            }
        }
        R r = new R();
        r.autoMatch = am;
        // Auto-match seats are filled only by later create calls on this instance with equal
        // criteria, not by other players from the service. A room without criteria waits for its
        // invitees alone.
        r.slots = am == null ? 0 : am.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
        rooms.put(r.id, r);
        P creator = r.add(me);
        for (String player : config.invitees) r.add(player);
        enter(creator, config, true);
        for (P p : r.ps.subList(1, r.ps.size())) {
            Inv inv = new Inv("inv_" + ++ids, creator, p);
            invitations.put(inv.getInvitationId(), inv);
            OnInvitationReceivedListener l = listeners.get(p.player);
            if (l != null) post(() -> l.onInvitationReceived(inv));
        }
    }

    public synchronized void join(GoogleApiClient client, RoomConfig config) {
        Inv inv = invitations.get(config.invitationId);
        if (inv == null || !inv.to.player.equals(client.getAccountName())) {
            int status = failure(client);
            post(() -> config.updates.onJoinedRoom(status, null));
            return;
        }
        invitations.remove(config.invitationId);
        enter(inv.to, config, false);
    }

    public synchronized void declineInvitation(GoogleApiClient client, String invitationId) {
        Inv inv = invitations.get(invitationId);
        if (inv == null || !inv.to.player.equals(client.getAccountName())) return;
        invitations.remove(invitationId);
        toOthers(inv.to, q -> q.config.status.onPeerDeclined(inv.to.room, List.of(inv.to.id)));
    }

    // The last one out closes the room and withdraws its pending invitations.
    public synchronized void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
        R r = rooms.get(roomId);
        P p = r == null ? null : r.find(client.getAccountName());
        if (p == null || !p.in) {
            int status = failure(client);
            post(() -> listener.onLeftRoom(status, roomId));
            return;
        }
        p.in = false;
        post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
        toOthers(p, q -> q.config.status.onPeerLeft(r, List.of(p.id)));
        for (P q : r.ps) if (q.in) return;
        rooms.remove(roomId);
        for (Iterator<Inv> it = invitations.values().iterator(); it.hasNext(); ) {
            Inv inv = it.next();
            if (inv.to.room != r) continue;
            it.remove();
            OnInvitationReceivedListener l = listeners.get(inv.to.player);
            if (l != null) post(() -> l.onInvitationRemoved(inv.getInvitationId()));
        }
    }

    // Returns the message's token, or -1 when sender or recipient is not connected to the room.
    public synchronized int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData,
            String roomId, String recipientParticipantId) {
        R r = rooms.get(roomId);
        P from = r == null ? null : r.find(client.getAccountName());
        P to = null;
        if (r != null) for (P q : r.ps) if (q.id.equals(recipientParticipantId)) to = q;
        if (from == null || to == null || !from.isConnectedToRoom() || !to.isConnectedToRoom()) return -1;
        int token = ++ids;
        RealTimeMessage message = new RealTimeMessage(from.id, messageData.clone());
        RealTimeMessageReceivedListener receiver = to.config.messages;
        post(() -> receiver.onRealTimeMessageReceived(message));
        // The sent callback is posted with STATUS_OK at once. A failed or unacknowledged delivery
        // is never reported here.
        if (callback != null) post(() -> callback.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, token, recipientParticipantId));
        return token;
    }

    public class Invitations {
        public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
            synchronized (RealTimeMultiplayer.this) {
                if (client.isConnected()) listeners.put(client.getAccountName(), listener);
            }
        }

        // The player's pending invitations ride in the "invitations" extra.
        public Intent getInvitationInboxIntent(GoogleApiClient client) {
            ArrayList<Invitation> pending = new ArrayList<>();
            synchronized (RealTimeMultiplayer.this) {
                for (Inv inv : invitations.values()) if (inv.to.player.equals(client.getAccountName())) pending.add(inv);
            }
            return new Intent("com.google.android.gms.games.SHOW_INVITATIONS").putParcelableArrayListExtra("invitations", pending);
        }
    }

    // p is in; the others hear of it, and once every seat is taken the room connects.
    private void enter(P p, RoomConfig config, boolean created) {
        R r = p.room;
        p.config = config;
        p.in = true;
        post(() -> {
            if (created) config.updates.onRoomCreated(GamesStatusCodes.STATUS_OK, r);
            else config.updates.onJoinedRoom(GamesStatusCodes.STATUS_OK, r);
        });
        toOthers(p, q -> q.config.status.onPeerJoined(r, List.of(p.id)));
        if (r.slots > 0) return;
        for (P q : r.ps) if (!q.in) return;
        // Only onConnectedToRoom, onPeersConnected and onRoomConnected mark the connection. This
        // class never calls onRoomConnecting, onRoomAutoMatching, onPeerInvitedToRoom, the
        // disconnect callbacks or the P2P callbacks, which the real service sends.
        r.connected = true;
        for (P q : r.ps) {
            ArrayList<String> peers = r.getParticipantIds();
            peers.remove(q.id);
            post(() -> {
                q.config.status.onConnectedToRoom(r);
                q.config.status.onPeersConnected(r, peers);
                q.config.updates.onRoomConnected(GamesStatusCodes.STATUS_OK, r);
            });
        }
    }

    private void toOthers(P p, Consumer<P> call) {
        for (P q : p.room.ps) if (q != p && q.in) post(() -> call.accept(q));
    }

    private static boolean matches(Bundle a, Bundle b) {
        return a.getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS) == b.getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS)
                && a.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS) == b.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS)
                && (a.getLong(RoomConfig.EXCLUSIVE_BIT_MASK) & b.getLong(RoomConfig.EXCLUSIVE_BIT_MASK)) == 0;
    }

    private static int failure(GoogleApiClient client) {
        return client.isConnected() ? GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private final class R implements Room {
        final String id = "room_" + ++ids;
        final ArrayList<P> ps = new ArrayList<>();
        Bundle autoMatch;
        int slots;
        boolean connected;

        P add(String player) {
            P p = new P(player, this);
            ps.add(p);
            return p;
        }

        P find(String player) {
            for (P p : ps) if (p.player.equals(player)) return p;
            return null;
        }

        public String getRoomId() { return id; }

        public ArrayList<Participant> getParticipants() { return new ArrayList<>(ps); }

        public ArrayList<String> getParticipantIds() {
            ArrayList<String> l = new ArrayList<>();
            for (P p : ps) l.add(p.id);
            return l;
        }

        public String getParticipantId(String playerId) {
            P p = find(playerId);
            return p == null ? null : p.id;
        }
    }

    private final class P implements Participant {
        final String id = "p_" + ++ids;
        final String player;
        final R room;
        RoomConfig config;
        boolean in;

        P(String player, R room) {
            this.player = player;
            this.room = room;
        }

        public String getDisplayName() { return player; }

        public boolean isConnectedToRoom() { return in && room.connected; }
    }

    // Travels in intents within this process only (not parceled).
    private record Inv(String getInvitationId, Participant getInviter, P to) implements Invitation {
        public int describeContents() { return 0; }

        public void writeToParcel(Parcel dest, int flags) {}
    }
}
