/*
 * Drives purchases the way the game and the player do. The game sends PURCHASE with a product
 * index, the test's PlayStore answers the purchase screen the app opened, and the test waits for
 * the billing calls that reach the game. store.setPaid before startApp decides whether the store
 * charges. gameGot compares, in order, only the PURCHASE_ and CONSUME_ calls, so an extra or
 * repeated report fails a test.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evvolia.googleinappv2.GoogleInapp;
import com.evvolia.utils.JNIManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BillingTest extends GameTestBase {
    /**
     * Only sends the request and leaves any purchase screen unanswered, which the index checks
     * below rely on.
     */
    private static void purchase(int idx) {
        JNIManager.send(AppActivity.MESSAGE.PURCHASE.ordinal(), idx);
        idle();
    }

    private void buy(AppActivity app, int idx) {
        purchase(idx);
        // The idle after answering lets the app's result handling run before the caller waits.
        store.answerPurchaseScreen(app);
        idle();
    }

    // The billing calls that the game got, in order
    private static void gameGot(String... calls) {
        // Five idle rounds, about 50 ms, give late calls time to arrive, so a duplicate after the
        // awaited call still fails the comparison.
        for (int i = 0; i < 5; i++)
            idle();
        // Works on a copy so that removeIf leaves the shared record intact for later counts.
        List<String> got = new ArrayList<>(ShadowJNIManager.calls);
        // matches needs the whole string to fit, so "PURCHASE_FINISHED 2" is kept and INAPP_PRICE
        // and all other calls are dropped.
        got.removeIf(c -> !c.matches("(PURCHASE|CONSUME)_.*"));
        assertEquals(List.of(calls), got);
    }

    @Test
    public void anUnpaidPurchaseFailsAndNothingIsOwned() {
        AppActivity app = startApp();
        buy(app, 1);
        waitFor("PURCHASE_FAILED");
        gameGot("PURCHASE_FAILED");
        assertFalse(store.isOwned(AppActivity.PRODUCT_IDS[1]));
    }

    @Test
    public void aPaidPurchaseFinishesIsConsumedAndCanBeBoughtAgain() {
        store.setPaid(true);
        AppActivity app = startApp();
        buy(app, 2);
        // The consume is reported with the product index, and afterwards the product is no longer
        // owned, so the second buy of the same index goes through.
        waitFor("PURCHASE_CONSUMED 2");
        assertFalse(store.isOwned(AppActivity.PRODUCT_IDS[2]));
        buy(app, 2);
        waitFor("PURCHASE_CONSUMED 2", 2);
        gameGot("PURCHASE_FINISHED 2", "PURCHASE_CONSUMED 2", "PURCHASE_FINISHED 2", "PURCHASE_CONSUMED 2");
        assertFalse(store.isOwned(AppActivity.PRODUCT_IDS[2]));
    }

    @Test
    public void aProductOwnedAtStartIsConsumedWithItsIndex() {
        // A product owned before startup is expected to be consumed during setup, reported as a
        // consume only, with no PURCHASE_FINISHED before it.
        store.own(AppActivity.PRODUCT_IDS[2]);
        startApp();
        waitFor("PURCHASE_CONSUMED 2");
        gameGot("PURCHASE_CONSUMED 2");
        assertFalse(store.isOwned(AppActivity.PRODUCT_IDS[2]));
    }

    @Test
    public void onlyAListedIndexOpensThePurchaseScreenAndOnlyItsOwnResultIsTaken() {
        store.setPaid(true);
        AppActivity app = startApp();
        // PRODUCT_IDS.length is one past the last index, so no purchase screen may open and no
        // billing call may reach the game.
        purchase(AppActivity.PRODUCT_IDS.length);
        assertNull(shadowOf(app).getLastIntentSenderRequest());
        gameGot();

        purchase(0);
        // A well-formed paid result for product 0, delivered under REQUEST_CODE + 1; the app must
        // ignore it, so gameGot below still sees nothing.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "")
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + AppActivity.PRODUCT_IDS[0] + "\",\"purchaseToken\":\"t\"}");
        shadowOf(app).callOnActivityResult(GoogleInapp.REQUEST_CODE + 1, Activity.RESULT_OK, paid);
        gameGot();
        // The screen opened by purchase(0) is still pending and is answered only now, which gives
        // the finish and the consume for index 0.
        store.answerPurchaseScreen(app);
        waitFor("PURCHASE_CONSUMED 0");
        gameGot("PURCHASE_FINISHED 0", "PURCHASE_CONSUMED 0");
    }
}
