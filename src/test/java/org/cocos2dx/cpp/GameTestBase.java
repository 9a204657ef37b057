/*
 * Sets up the app's tests and the helpers they share. Before each test it calls Games.reset,
 * clears the calls recorded by ShadowJNIManager and gives the PlayStore the three priced products.
 * Tests reach the app only as the game and the player would: messages go in through
 * JNIManager.send, screens opened for a result are answered through the activity's shadow, and
 * every check waits on calls the game received, matched as whole strings. Results can come after
 * the call that caused them, so helpers idle the main looper and sleep briefly instead of
 * expecting them at once.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.evvolia.utils.JNIManager;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// Runs the app as its users do: the game through JNIManager, the player through the screens.
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * PRICES[i] is the price of AppActivity.PRODUCT_IDS[i]; startApp expects them joined as
     * "$0.99|$4.99|$9.99".
     */
    protected static final String[] PRICES = { "$0.99", "$4.99", "$9.99" };
    /**
     * JUnit makes a new test instance for each test, so products and ownership never carry over
     * between tests.
     */
    protected final PlayStore store = new PlayStore();

    @Before
    public void readyStandIns() {
        Games.reset();
        // The record is static, so calls left by an earlier test would otherwise count toward this
        // test's waits.
        ShadowJNIManager.calls.clear();
        // Products are added before store.install, so they are in place before any startApp.
        for (int i = 0; i < PRICES.length; i++)
            store.addProduct(AppActivity.PRODUCT_IDS[i], PRICES[i]);
        store.install();
    }

    // Starts the app as its launcher does, and waits for its setup to reach the game.
    protected AppActivity startApp() {
        // setup() takes the activity through create, start and resume, as a launch does.
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // With a second app in one test, the first app's report already meets this wait, which is
        // why MultiplayerTest's app() waits for one report per app.
        waitFor("INAPP_PRICE " + String.join("|", PRICES));
        return app;
    }

    protected static void idle() {
        // Runs the due main-looper tasks, then sleeps 10 ms; 500 such rounds make up the roughly 5
        // s limit in waitFor.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected static int count(String call) {
        // Only exact matches count, so "SIGNIN" does not count a longer call that starts with it.
        synchronized (ShadowJNIManager.calls) {
            return (int) ShadowJNIManager.calls.stream().filter(call::equals).count();
        }
    }

    // Runs the main looper until the game has received the call this many times, for up to 5 s.
    protected static void waitFor(String call, int times) {
        // Stops as soon as the count reaches times; on failure the message lists every recorded
        // call so the test shows what did arrive.
        for (int i = 0; i < 500 && count(call) < times; i++)
            idle();
        assertTrue("the game did not get " + call + ": " + ShadowJNIManager.calls, count(call) >= times);
    }

    protected static void waitFor(String call) {
        waitFor(call, 1);
    }

    // The game sends a message to this app, as JNIManager.send does from the native side.
    protected static void send(AppActivity app, AppActivity.MESSAGE message) {
        // Points AppActivity.Instance at this app first, because with several apps in one test the
        // message has to reach the intended one.
        AppActivity.Instance = app;
        JNIManager.send(message.ordinal());
        idle();
    }

    // The player answers the screen that the app opened for a result; returns that screen's intent.
    protected static Intent answer(AppActivity app, int resultCode, Intent data) {
        // Idles first, so a screen the app is about to start has been started before it is taken.
        idle();
        AppActivity.Instance = app;
        // Takes the oldest screen started for a result; one must be pending, because a null here
        // would throw on screen.intent.
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        // receiveResult hands the result to the activity with the request code that screen was
        // started with.
        shadowOf(app).receiveResult(screen.intent, resultCode, data);
        idle();
        return screen.intent;
    }

    // The player picks this account in the sign-in chooser.
    protected static Intent account(String name) {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
    }

    protected static void signIn(AppActivity app, String name) {
        // SIGNIN opens the account chooser, and waiting for the SIGNIN call makes sure the player
        // is signed in before the test goes on.
        send(app, AppActivity.MESSAGE.SIGNIN);
        answer(app, android.app.Activity.RESULT_OK, account(name));
        waitFor("SIGNIN");
    }
}
