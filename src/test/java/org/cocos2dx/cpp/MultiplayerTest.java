/*
 * Plays real-time matches between two or three app instances in one process. Each instance is
 * started with app(), signed in under its own account and driven by MESSAGE ordinals with UTF-8
 * payloads, while GPGSMultiplay's private state is reached by reflection. A match is set up by
 * quick match (playing) or by an invitation (invite), both waiting rooms are accepted, and
 * started() then requires one host and one guest, each seeing its own info before the other's.
 * Calls from every app land in one shared record, so checks count exact strings and compare counts
 * taken before and after a step.
 */
package org.cocos2dx.cpp;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.cocos2dx.cpp.AppActivity.MESSAGE.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evvolia.utils.GPGSMultiplay;
import com.evvolia.utils.JNIManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MultiplayerTest extends GameTestBase {
    /**
     * Every app started in this test, so that endGames can stop each one's thread.
     */
    private final List<AppActivity> apps = new ArrayList<>();
    private AppActivity a, b;

    // Stops the worker threads, which would otherwise keep reporting PING_TIME into later tests.
    @After
    public void endGames() throws Exception {
        for (AppActivity x : apps) field("_threadEnd").set(x._gpgsMulti, true);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField finds fields declared in GPGSMultiplay itself, private ones included,
        // and setAccessible lets the tests read and write them.
        Field f = GPGSMultiplay.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void send(AppActivity app, AppActivity.MESSAGE m, String bytes) {
        AppActivity.Instance = app;
        // Carries the text as UTF-8 bytes, and the expected gameStart strings show the same text
        // coming back.
        JNIManager.send(m.ordinal(), bytes.getBytes(UTF_8));
        idle();
    }

    private AppActivity app() {
        AppActivity x = startApp();
        apps.add(x);
        // startApp's own wait is already met by an earlier app's report, so the number of price
        // reports has to reach the number of apps before this one counts as set up.
        waitFor("INAPP_PRICE " + String.join("|", PRICES), apps.size());
        return x;
    }

    private void twoPlayers() {
        a = app();
        b = app();
        signIn(a, "alice");
        signIn(b, "bob");
    }

    private void answerWaitingRooms() {
        // Waits for the second SHOW_TOAST 4, one per app, so that both waiting-room screens have
        // started before answer takes them.
        waitFor("SHOW_TOAST 4", 2);
        answer(a, RESULT_OK, null);
        answer(b, RESULT_OK, null);
    }

    // Waits for gameStart on both; checks that exactly one is host and each has the other's info. True if a hosts.
    private static boolean started(String aSees, String bSees) {
        // k[0] and k[1] are the outcome where a hosts, k[2] and k[3] the one where b hosts; for
        // example k[0] is "gameStart host A-info vs B-info".
        String[] k = { "gameStart host " + aSees, "gameStart guest " + bSees, "gameStart guest " + aSees, "gameStart host " + bSees };
        // Idles until two of the four strings have arrived in all, for up to 500 rounds.
        for (int i = 0; i < 500 && count(k[0]) + count(k[1]) + count(k[2]) + count(k[3]) < 2; i++) idle();
        // a counts as host when k[0] arrived once, otherwise o = 2 picks the pair where b hosts;
        // the assert then needs both strings of that pair exactly once, which rejects two hosts or
        // a repeated start.
        int o = count(k[0]) == 1 ? 0 : 2;
        assertTrue(ShadowJNIManager.calls.toString(), count(k[o]) == 1 && count(k[o + 1]) == 1);
        return o == 0;
    }

    private boolean playing() {
        twoPlayers();
        send(a, MULTIPLAY, "A-info");
        send(b, MULTIPLAY, "B-info");
        answerWaitingRooms();
        return started("A-info vs B-info", "B-info vs A-info");
    }

    private void invite() {
        twoPlayers();
        send(a, SHOW_INVITE, "A-info");
        // Answers the player picker with the invitee's id in EXTRA_PLAYER_IDS.
        answer(a, RESULT_OK, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(List.of("bob"))));
        // The invitee is told of the invitation under the inviter's account name.
        waitFor("INVITATION_RECEIVED alice");
    }

    @Test
    public void quickMatchStartsTheGameOnBothWithOneHostAndTheOthersInfo() {
        playing();
    }

    @Test
    public void multiplayBeforeSignInStartsAfterItAndCancellingTheWaitingRoomLeavesTheRoom() {
        AppActivity x = app();
        send(x, MULTIPLAY, "A-info");
        // Sent before sign-in, MULTIPLAY first opens the account chooser, and once the player is
        // signed in the waiting room opens.
        answer(x, RESULT_OK, account("alice"));
        // Counted now, so the wait below needs a new TOUCH_RESTORE and not one that came earlier.
        int restores = count("TOUCH_RESTORE");
        // The cancelled screen's action shows it was the real-time waiting room.
        assertEquals("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", answer(x, RESULT_CANCELED, null).getAction());
        waitFor("LEFT_ROOM");
        waitFor("TOUCH_RESTORE", restores + 1);
    }

    @Test
    public void anInvitedFriendHearsOfItAndAcceptingStartsTheGame() {
        invite();
        send(b, ACCEPT_INVITE);
        answerWaitingRooms();
        // The invitee's info has not been sent yet, so after the rooms open the game is asked for
        // it and answers with SEND_MY_INFO.
        waitFor("NEED_MY_INFO");
        send(b, SEND_MY_INFO, "B-info");
        started("A-info vs B-info", "B-info vs A-info");
    }

    @Test
    public void acceptingAWithdrawnInvitationClosesTheWaitDialog() {
        invite();
        // The inviter leaves its room before the invitee accepts.
        send(a, LEFT_GAME);
        waitFor("LEFT_ROOM");
        int restores = count("TOUCH_RESTORE");
        send(b, ACCEPT_INVITE);
        waitFor("TOUCH_RESTORE", restores + 1);
        // The newest dialog is the one shown on accepting, and it must be closed by the time
        // TOUCH_RESTORE arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void whilePlayingAnInvitationOnlyShowsAToast() {
        playing();
        // A third player invites a player who is already in a game.
        AppActivity c = app();
        signIn(c, "carol");
        send(c, SHOW_INVITE, "C-info");
        answer(c, RESULT_OK, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(List.of("alice"))));
        waitFor("SHOW_TOAST " + GPGSMultiplay.TOAST_TYPE.INVITED_FRIEND.ordinal());
        // Only the toast is expected: no INVITATION_RECEIVED is recorded for the third player's
        // account.
        assertEquals(0, count("INVITATION_RECEIVED carol"));
    }

    @Test
    public void decliningAnInvitationLeavesTheInvitersRoom() {
        invite();
        send(b, DECLINE_INVITE);
        waitFor("LEFT_ROOM");
    }

    @Test
    public void anInvitationPickedInTheInboxJoinsAndStartsTheGame() {
        invite();
        send(b, SHOW_INVITE_INBOX, "B-info");
        // peek reads the inbox screen without taking it, so answer still finds it next; its list
        // extra holds the pending invitation.
        ArrayList<Invitation> inbox = shadowOf(b).peekNextStartedActivityForResult().intent.getParcelableArrayListExtra("invitations");
        answer(b, RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, inbox.get(0)));
        answerWaitingRooms();
        started("A-info vs B-info", "B-info vs A-info");
    }

    @Test
    public void inGameEventsReachOnlyTheOtherGame() {
        playing();
        waitFor("PING_TIME 0");
        send(a, SEND_DATA, "hello");
        waitFor("RECEIVE_DATA hello");
        // Each event sent by a must be reported exactly once across all apps, so a report to the
        // sender as well as the peer fails; the extra idle gives a late duplicate time to land.
        for (AppActivity.MESSAGE m : new AppActivity.MESSAGE[] { GIVEUP, CLEAR_GAME, FAIL_GAME, READY_FOR_START }) {
            send(a, m);
            waitFor(m.name());
            idle();
            assertEquals(m.name(), 1, count(m.name()));
        }
    }

    @Test
    public void leavingTheGameTellsThePeer() {
        playing();
        send(b, LEFT_GAME);
        waitFor("LEFT_ROOM");
        waitFor("PEER_LEFT");
    }

    @Test
    public void theCacheReplaysTheRolesAndARematchHandshakesAgain() {
        boolean aHost = playing();
        // Clearing the record lets started() require each replayed gameStart string exactly once.
        ShadowJNIManager.calls.clear();
        send(a, START_GAME_WITH_CACHE);
        send(b, START_GAME_WITH_CACHE);
        // Starting from the cache must keep the host chosen in the first start.
        assertEquals(aHost, started("A-info vs B-info", "B-info vs A-info"));
        // New info on both sides: only a fresh exchange can produce the "A2 vs B2" strings.
        send(a, REMATCH, "A2");
        send(b, REMATCH, "B2");
        started("A2 vs B2", "B2 vs A2");
    }

    @Test
    public void theFirstDifferingLevelByteDecidesTheHostAndEqualLevelsTie() throws Exception {
        GPGSMultiplay m = app()._gpgsMulti;
        Method check = GPGSMultiplay.class.getDeclaredMethod("checkUserLevel");
        check.setAccessible(true);
        // The live arrays are written in place, so each case changes what checkUserLevel reads.
        byte[] mine = (byte[]) field("_myUserLevel").get(m), theirs = (byte[]) field("_enemyUserLevel").get(m);
        // Each row is four bytes of mine, four of theirs, then the expected result: 1 when mine is
        // smaller at the first differing byte, -1 when larger, 0 when all match. For example,
        // {1,2,3,9} against {1,2,4,0} first differ at index 2, where 3 < 4 gives 1, and the later
        // 9 and 0 are never compared.
        int[][] cases = { { 0, 9, 9, 9, 1, 0, 0, 0, 1 }, { 1, 3, 0, 0, 1, 2, 9, 9, -1 }, { 1, 2, 3, 9, 1, 2, 4, 0, 1 },
                { 1, 2, 3, 5, 1, 2, 3, 4, -1 }, { 126, 2, 3, 4, 126, 2, 3, 4, 0 } };
        for (int[] c : cases) {
            for (int i = 0; i < 4; i++) {
                mine[i] = (byte) c[i];
                theirs[i] = (byte) c[i + 4];
            }
            assertEquals(c[8], check.invoke(m));
        }
    }

    @Test
    public void aSynchroShorterThanFiveBytesIsIgnored() throws Exception {
        GPGSMultiplay m = app()._gpgsMulti;
        // The private listener is fed messages directly, with no peer behind them.
        RealTimeMessageReceivedListener l = (RealTimeMessageReceivedListener) field("realtimeMessageReceivedListener").get(m);
        Constructor<RealTimeMessage> message = RealTimeMessage.class.getDeclaredConstructor(String.class, byte[].class);
        message.setAccessible(true);
        // Empty and four-byte messages must leave _isReceivedInfo false; five bytes is the
        // shortest message that sets it.
        l.onRealTimeMessageReceived(message.newInstance("p", new byte[0]));
        l.onRealTimeMessageReceived(message.newInstance("p", new byte[] { 0, 1, 2, 3 }));
        assertEquals(false, field("_isReceivedInfo").get(m));
        l.onRealTimeMessageReceived(message.newInstance("p", new byte[] { 0, 1, 2, 3, 4 }));
        assertEquals(true, field("_isReceivedInfo").get(m));
    }
}
