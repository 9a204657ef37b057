// The start: the host's part of running the app (the device and the engine are not rebuilt). Under
// Robolectric it readies the stand-ins, builds AppActivity through create, start and resume, runs the
// main looper so that the setup callbacks arrive, prints what the game received, and ends.
// Not a test: no asserts, left out of the test run; run it with `mvn -B -q test -Dtest=AppStart`.
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        PlayStore store = new PlayStore();
        String[] prices = { "$0.99", "$4.99", "$9.99" };
        for (int i = 0; i < prices.length; i++)
            store.addProduct(AppActivity.PRODUCT_IDS[i], prices[i]);
        store.install();
        RewardServer rewards = new RewardServer();
        rewards.start();

        Robolectric.buildActivity(AppActivity.class).create().start().resume().visible();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("The app started; the game received " + ShadowJNIManager.calls);
        rewards.stop();
    }
}
