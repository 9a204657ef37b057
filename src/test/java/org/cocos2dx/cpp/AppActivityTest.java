/*
 * Checks the app's activity from the game's side. Each test starts it through startApp, which
 * already waits for the price report, then calls the static JNIManager entry points or sends a
 * MESSAGE ordinal, and inspects what Robolectric recorded. Locale.setDefault changes the
 * process-wide default, so every check that depends on the language sets the locale itself before
 * its call.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evvolia.utils.JNIManager;

import java.util.Locale;

import org.junit.Test;

public class AppActivityTest extends GameTestBase {
    @Test
    public void startCreatesTheServicesAndSendsThePrices() {
        AppActivity app = startApp();
        assertNotNull(app._gpgs);
        assertNotNull(app._gpgsMulti);
        assertNotNull(app._inapp);
        assertNotNull(app._admob);
        // count matches whole strings, so this expects exactly one price report, with the three
        // PRICES joined by '|' in PRODUCT_IDS order.
        assertEquals(1, count("INAPP_PRICE $0.99|$4.99|$9.99"));
    }

    @Test
    public void infoCallsReadTheAppAndTheDevice() {
        AppActivity app = startApp();
        assertEquals("EightBlock", JNIManager.getAppName());
        assertEquals("1.2.0", JNIManager.getVersionName());
        // The country is set on the shadow TelephonyManager after startup, so getNational has to
        // read it when called and not at start.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
        assertEquals("kr", JNIManager.getNational());
    }

    @Test
    public void languageSplitsChineseByScript() {
        startApp();
        // SIMPLIFIED_CHINESE has no script subtag, but it must give zhs just as the explicit Hans
        // tag does, while TRADITIONAL_CHINESE gives zht.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zhs", JNIManager.getLanguage());
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
        assertEquals("zhs", JNIManager.getLanguage());
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("zht", JNIManager.getLanguage());
        Locale.setDefault(Locale.KOREAN);
        assertEquals("ko", JNIManager.getLanguage());
    }

    @Test
    public void shareOpensAChooserWithTheTitleAndText() {
        AppActivity app = startApp();
        // The chooser title is localised, so the locale is fixed to US for the expected "Share
        // via".
        Locale.setDefault(Locale.US);
        JNIManager.send(AppActivity.MESSAGE.SHARE.ordinal(), "My score", "I cleared 8 blocks", "");
        // The chooser is started from a main-looper task, so the looper is idled before the
        // started activity is read.
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My score", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I cleared 8 blocks", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openHelpOpensTheHelpPage() {
        AppActivity app = startApp();
        Locale.setDefault(Locale.KOREAN);
        // With the Korean locale, the help page URL is expected to end in the ko language path.
        send(app, AppActivity.MESSAGE.OPEN_HELP);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://support.example/hc/ko", help.getDataString());
    }
}
