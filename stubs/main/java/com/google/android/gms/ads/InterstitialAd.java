// Stand-in for the Google Mobile Ads SDK (not served by any registry): a full-screen ad that loads like AdView and shows the ad screen.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) { this.context = context; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }
    public boolean isLoaded() { return loaded; }

    public void loadAd(AdRequest request) {
        boolean ok = MobileAds.valid(adUnitId);
        MobileAds.post(() -> {
            loaded = ok;
            MobileAds.report(listener, ok);
        });
    }

    /**
     * In the SDK, onAdClosed waits until the player dismisses the ad; this stub posts onAdOpened
     * and onAdClosed back to back.
     */
    public void show() {
        if (!loaded) return;
        loaded = false;
        Intent intent = new Intent("com.google.android.gms.ads.AdActivity");
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        MobileAds.post(() -> {
            if (listener != null) listener.onAdOpened();
        });
        MobileAds.post(() -> {
            if (listener != null) listener.onAdClosed();
        });
    }
}
