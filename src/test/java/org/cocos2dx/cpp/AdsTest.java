/*
 * Starts the app and checks each ad that onCreate sets up: the banner and middle ads sit in the
 * content view and show or hide on their messages, the full-screen ad opens AdActivity and
 * reloads, and the rewarded video reports its reward to the game. The last test builds banners
 * directly to check how the height limit chooses the banner size.
 */
package org.cocos2dx.cpp;

import static com.google.android.gms.ads.AdSize.BANNER;
import static com.google.android.gms.ads.AdSize.SMART_BANNER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.evvolia.utils.Admob;
import com.evvolia.utils.JNIManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class AdsTest extends GameTestBase {
    /**
     * on is passed as INT0; 1 shows and 0 hides.
     */
    private static void show(AppActivity.MESSAGE m, int on) {
        JNIManager.send(m.ordinal(), on);
        idle();
    }

    /**
     * The activity's content view, which the ad views are added to.
     */
    private static ViewGroup content(AppActivity app) {
        return app.findViewById(android.R.id.content);
    }

    @Test
    public void theAdMobBannerIsOverTheGameAndShowBannerShowsAndHidesIt() {
        AppActivity app = startApp();
        AdView b = app._admob.getBannerAd();
        assertEquals(AppActivity.BANNER_ADMOB_ID, b.getAdUnitId());
        assertEquals(SMART_BANNER, b.getAdSize());
        assertSame(content(app), b.getParent());
        assertTrue(b.isAttachedToWindow());
        // An index above 0 means the banner was added after the first child, so it is drawn over
        // the game.
        assertTrue(content(app).indexOfChild(b) > 0);
        show(AppActivity.MESSAGE.SHOW_BANNER, 1);
        assertEquals(View.VISIBLE, b.getVisibility());
        show(AppActivity.MESSAGE.SHOW_BANNER, 0);
        assertEquals(View.GONE, b.getVisibility());
    }

    @Test
    public void showMiddleAdShowsAndHidesTheMiddleAd() {
        AppActivity app = startApp();
        AdView m = app._admob.getMiddleAd();
        assertEquals(AppActivity.MIDDLE_ADMOB_ID, m.getAdUnitId());
        assertTrue(m.isAttachedToWindow());
        show(AppActivity.MESSAGE.SHOW_MIDDLE_AD, 1);
        assertEquals(View.VISIBLE, m.getVisibility());
        show(AppActivity.MESSAGE.SHOW_MIDDLE_AD, 0);
        assertEquals(View.GONE, m.getVisibility());
    }

    @Test
    public void showFullAdShowsTheLoadedAdAndLoadsTheNext() {
        AppActivity app = startApp();
        InterstitialAd f = app._admob.getFullAd();
        // Idles at most 500 times while the first ad loads.
        for (int i = 0; i < 500 && !f.isLoaded(); i++)
            idle();
        for (int i = 0; i < 2; i++) {
            assertTrue(f.isLoaded());
            send(app, AppActivity.MESSAGE.SHOW_FULL_AD);
            assertEquals("com.google.android.gms.ads.AdActivity", shadowOf(app).getNextStartedActivity().getAction());
            idle();
        }
        assertTrue(f.isLoaded());
    }

    /**
     * The reward of 10 is sent to the game as REWARD_AD_REWARDED, and a "Success" toast follows.
     */
    @Test
    public void theRewardedVideoRewardsTheGameAndToastsSuccess() {
        AppActivity app = startApp();
        waitFor("REWARD_AD_LOADED");
        send(app, AppActivity.MESSAGE.SHOW_REWARD_AD);
        waitFor("REWARD_AD_REWARDED 10");
        idle();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a separate Admob with a given size, limit and design height, and returns null when no
     * banner was made.
     */
    private static AdSize banner(AppActivity app, AdSize size, int limit, int design) {
        Admob a = new Admob(app);
        a.createBannerAd(size, Gravity.BOTTOM, "ex", "ad", limit, design);
        AdView v = a.getBannerAd();
        return v == null ? null : v.getAdSize();
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void theBannerTypeFollowsTheScaledLimitHeight() {
        AppActivity app = startApp();
        // Design height set to twice the screen height, so the limit scales by half: a limit of 2s
        // becomes s pixels.
        int d = 2 * app.getResources().getDisplayMetrics().heightPixels;
        int s = SMART_BANNER.getHeightInPixels(app), b = BANNER.getHeightInPixels(app);
        assertTrue(s > b);
        assertEquals(SMART_BANNER, banner(app, SMART_BANNER, 2 * s, d));
        // One pixel short of fitting SMART_BANNER, the banner falls back to BANNER; when BANNER is
        // asked for, it stays BANNER.
        assertEquals(BANNER, banner(app, SMART_BANNER, 2 * s - 1, d));
        assertEquals(BANNER, banner(app, BANNER, 2 * s, d));
        int n = content(app).getChildCount();
        // A limit that scales below BANNER's height creates no banner and adds no view to the
        // content view.
        assertNull(banner(app, SMART_BANNER, 2 * b - 1, d));
        assertEquals(n, content(app).getChildCount());
    }
}
