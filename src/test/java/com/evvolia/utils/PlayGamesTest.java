/*
 * Drives AppActivity the way the game does, by sending MESSAGE ordinals through JNIManager.send,
 * and checks both the strings that ShadowJNIManager records on the way back and the state of the
 * Games API, which here keeps scores, events and snapshots per player name. The helpers from
 * GameTestBase answer sign-in screens, run pending main-thread work and wait for recorded entries.
 * The tests cover sign-in and sign-out, a request made before sign-in that resumes afterwards,
 * achievements, leaderboards and events, saved-game load and save, and how a conflict between two
 * snapshots picks a winner.
 */
package com.evvolia.utils;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.google.android.gms.games.GamesStatusCodes.*;
import static org.cocos2dx.cpp.AppActivity.MESSAGE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameTestBase;
import org.cocos2dx.cpp.ShadowJNIManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PlayGamesTest extends GameTestBase {
    /**
     * GAMES prefixes the intent actions and extras checked below; J is the saved-game text used as
     * the save payload.
     */
    private static final String GAMES = "com.google.android.gms.games.", J = "{\"coins\":7}";
    private AppActivity app;

    @Before
    public void start() {
        app = startApp();
        // Cleared after startup, so each test sees only the calls that its own steps cause.
        ShadowJNIManager.calls.clear();
    }

    /**
     * Copied while holding the list's lock, so assertions compare a stable list even if other
     * threads still add entries.
     */
    private static List<String> calls() {
        synchronized (ShadowJNIManager.calls) {
            return new ArrayList<>(ShadowJNIManager.calls);
        }
    }

    /**
     * Uses the int overload only when a number is given, then idles so the handler has run before
     * the caller asserts.
     */
    private static void send(AppActivity.MESSAGE m, String s, int... i) {
        if (i.length > 0) JNIManager.send(m.ordinal(), s, i[0]);
        else JNIManager.send(m.ordinal(), s);
        idle();
    }

    /**
     * Takes the next activity started for result, so successive calls see successive screens.
     */
    private String nextScreen() {
        return shadowOf(app).getNextStartedActivityForResult().intent.getAction();
    }

    private static GoogleApiClient client(String player) {
        GoogleApiClient c = new GoogleApiClient();
        c.connect(player);
        return c;
    }

    /**
     * Opens the app's snapshot without creating it and reads its bytes as text in the platform
     * charset.
     */
    private static String stored(String player) throws Exception {
        return new String(Games.Snapshots.open(client(player), "snapshotTemp", false).await().getSnapshot().getSnapshotContents().readFully());
    }

    @Test
    public void signInAnswersTheGameAndSignOutSignsOut() {
        send(app, SIGNIN);
        // A cancelled sign-in records TOUCH_RESTORE then SIGNOUT and leaves the client
        // disconnected.
        answer(app, RESULT_CANCELED, null);
        assertEquals(List.of("TOUCH_RESTORE", "SIGNOUT"), calls());
        assertFalse(app._gpgs.checkConnect());
        ShadowJNIManager.calls.clear();
        send(app, SIGNIN);
        answer(app, RESULT_OK, account("ann"));
        // A successful sign-in also loads the saved game; the trailing space marks the load of an
        // empty save.
        waitFor("LOAD_SAVEDGAME ");
        // Only the first two entries are compared, because the load entry follows them.
        assertEquals(List.of("TOUCH_RESTORE", "SIGNIN"), calls().subList(0, 2));
        assertTrue(app._gpgs.checkConnect());
        ShadowJNIManager.calls.clear();
        send(app, SIGNOUT);
        assertEquals(List.of("SIGNOUT"), calls());
        assertFalse(app._gpgs.checkConnect());
    }

    /**
     * The request made while signed out is kept through sign-in and opens the screen exactly once.
     */
    @Test
    public void showAchievementsBeforeSignInOpensThemOnceSignedIn() {
        send(app, SHOW_ACHIEVEMENTS);
        answer(app, RESULT_OK, account("ann"));
        waitFor("SIGNIN");
        assertEquals(GAMES + "VIEW_ACHIEVEMENTS", nextScreen());
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void signedInTheScreensOpen() {
        signIn(app, "ann");
        send(app, SHOW_ACHIEVEMENTS);
        assertEquals(GAMES + "VIEW_ACHIEVEMENTS", nextScreen());
        send(app, SHOW_LEADERBOARDS);
        assertEquals(GAMES + "VIEW_LEADERBOARDS", nextScreen());
        send(SHOW_LEADERBOARD, "lb_1");
        Intent lb = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(GAMES + "VIEW_LEADERBOARD_SCORES", lb.getAction());
        assertEquals("lb_1", lb.getStringExtra(GAMES + "LEADERBOARD_ID"));
    }

    @Test
    public void unlockAchievementCallsBack() {
        signIn(app, "ann");
        send(UNLOCK_ACHIEVEMENT, "ach_1");
        waitFor("callbackAchievement ach_1");
    }

    @Test
    public void stepsCallBackOnlyOnReachingTheTotal() {
        Games.Achievements.setTotalSteps("ach_5", 5);
        signIn(app, "ann");
        // Four of five steps gives no callback; the count checks that none was recorded.
        send(SET_STEPS_ACHIEVEMENT, "ach_5", 4);
        idle();
        assertEquals(0, count("callbackAchievement ach_5"));
        send(SET_STEPS_ACHIEVEMENT, "ach_5", 5);
        waitFor("callbackAchievement ach_5");
    }

    @Test
    public void submitLeaderboardKeepsTheScore() {
        signIn(app, "ann");
        send(SUBMIT_LEADERBOARD, "lb_1", 300);
        assertEquals(Long.valueOf(300), Games.Leaderboards.getBestScore("ann", "lb_1"));
    }

    @Test
    public void submitEventGrowsTheCount() {
        // This event is sent while signed out and does not count: only 2 + 3 = 5 is kept.
        send(SUBMIT_EVENT, "ev_1", 9);
        signIn(app, "ann");
        send(SUBMIT_EVENT, "ev_1", 2);
        send(SUBMIT_EVENT, "ev_1", 3);
        assertEquals(5, Games.Events.getCount("ann", "ev_1"));
    }

    @Test
    public void savedGameIsLoadedOnSignInAndSaved() throws Exception {
        signIn(app, "ann");
        waitFor("LOAD_SAVEDGAME ");
        send(SAVE_SAVEDGAME, J);
        waitFor("SAVE_SAVEDGAME");
        assertEquals(J, stored("ann"));
        send(app, LOAD_SAVEDGAME);
        waitFor("LOAD_SAVEDGAME " + J);
        send(app, SIGNOUT);
        // Signing in again loads the saved text a second time.
        signIn(app, "ann");
        waitFor("LOAD_SAVEDGAME " + J, 2);
    }

    @Test
    public void noSaveBeforeTheSignInLoadHasFinished() throws Exception {
        // Holds AsyncTask work until runAll, so the save is sent while the sign-in load is still
        // pending.
        PausedExecutorService ex = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(ex);
        signIn(app, "ann");
        send(SAVE_SAVEDGAME, "{\"early\":1}");
        ex.runAll();
        waitFor("LOAD_SAVEDGAME ");
        idle();
        assertEquals(0, count("SAVE_SAVEDGAME"));
        // The early save was dropped rather than queued: nothing is written and no SAVE_SAVEDGAME
        // call is recorded.
        assertEquals("", stored("ann"));
        send(SAVE_SAVEDGAME, J);
        ex.runAll();
        waitFor("SAVE_SAVEDGAME");
        assertEquals(J, stored("ann"));
        ex.shutdown();
    }

    /**
     * Record component named getLastModifiedTimestamp, so its accessor implements the
     * SnapshotMetadata method; getMetadata returns the record itself, so the timestamp is all that
     * conflict resolution can compare.
     */
    record Snap(long getLastModifiedTimestamp) implements Snapshot, SnapshotMetadata {
        public SnapshotMetadata getMetadata() { return this; }
        public SnapshotContents getSnapshotContents() { return null; }
        public String getUniqueName() { return null; }
        public int describeContents() { return 0; }
        public void writeToParcel(Parcel p, int f) {}
    }

    @Test
    public void aSavedGameChangedOnTwoDevicesKeepsTheNewerAndSavesAgain() throws Exception {
        Snapshot[] devices = new Snapshot[2];
        for (int i = 0; i < 2; i++)
            devices[i] = Games.Snapshots.open(client("ann"), "snapshotTemp", true).await().getSnapshot();
        for (int i = 0; i < 2; i++) {
            devices[i].getSnapshotContents().writeBytes(("{\"coins\":" + i + "}").getBytes());
            Games.Snapshots.commitAndClose(client("ann"), devices[i], new SnapshotMetadataChange.Builder().build());
            // The short sleep gives the two commits different timestamps, so the second,
            // {"coins":1}, is the newer.
            Thread.sleep(5);
        }
        signIn(app, "ann");
        // Sign-in meets the conflict, keeps the newer copy, and the save that follows succeeds.
        waitFor("LOAD_SAVEDGAME {\"coins\":1}");
        send(SAVE_SAVEDGAME, J);
        waitFor("SAVE_SAVEDGAME");
        assertEquals(J, stored("ann"));
    }

    /**
     * Supplies a status and both snapshots to processSnapshotOpenResult without opening anything.
     */
    record Opened(Status getStatus, Snapshot getSnapshot, Snapshot getConflictingSnapshot)
            implements Snapshots.OpenSnapshotResult {
        public String getConflictId() { return null; }
    }

    // Past the retries, so the conflict's pick is returned as it is.
    private Snapshot pick(int status, Snapshot a, Snapshot b) {
        return app._gpgs.processSnapshotOpenResult(new Opened(new Status(status), a, b), GooglePlayService.MAX_SNAPSHOT_RESOLVE_RETRIES);
    }

    /**
     * The newer snapshot wins in either position; on equal timestamps (2 and 2) the primary is
     * returned.
     */
    @Test
    public void aConflictKeepsTheNewerSnapshotThePrimaryOnATie() {
        Snap old = new Snap(1), now = new Snap(2), tie = new Snap(2);
        assertSame(now, pick(STATUS_SNAPSHOT_CONFLICT, old, now));
        assertSame(now, pick(STATUS_SNAPSHOT_CONFLICT, now, old));
        assertSame(now, pick(STATUS_SNAPSHOT_CONFLICT, now, tie));
    }

    /**
     * OK and CONTENTS_UNAVAILABLE return the primary snapshot; NOT_FOUND and RECONNECT_REQUIRED
     * return null.
     */
    @Test
    public void okAndContentsUnavailableGiveTheSnapshotOtherStatusesNull() {
        Snap s = new Snap(1);
        assertSame(s, pick(STATUS_OK, s, null));
        assertSame(s, pick(STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE, s, null));
        assertNull(pick(STATUS_SNAPSHOT_NOT_FOUND, s, null));
        assertNull(pick(STATUS_CLIENT_RECONNECT_REQUIRED, s, null));
    }
}
