// Stand-in for the Google Mobile Ads SDK (not served by any registry): SDK entry point, reward configuration and the rewarded video ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.function.Consumer;

public class MobileAds {
    public static int rewardAmount = 10; // the rewarded ad unit's configured reward
    /**
     * Makes a new ad on every call, whereas the SDK hands back one shared instance.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) { return new Rewarded(); }
    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
    static boolean valid(String adUnitId) { return adUnitId != null && !adUnitId.isEmpty(); }

    static void report(AdListener listener, boolean loaded) {
        if (listener == null) return;
        if (loaded) listener.onAdLoaded();
        else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
    }

    private static final class Rewarded implements RewardedVideoAd {
        private RewardedVideoAdListener listener;
        private boolean loaded, destroyed;

        private void send(Consumer<RewardedVideoAdListener> c) {
            post(() -> {
                if (!destroyed && listener != null) c.accept(listener);
            });
        }

        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { this.listener = listener; }

        public void loadAd(String adUnitId, AdRequest request) {
            boolean ok = valid(adUnitId);
            post(() -> loaded = ok && !destroyed);
            send(ok ? RewardedVideoAdListener::onRewardedVideoAdLoaded
                    : l -> l.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST));
        }

        public boolean isLoaded() { return loaded; }

        /**
         * The SDK plays the video before onRewarded; this stub posts opened, started, rewarded
         * with rewardAmount and closed at once.
         */
        public void show() {
            if (!loaded) return;
            loaded = false;
            int amount = rewardAmount;
            RewardItem item = () -> amount;
            send(RewardedVideoAdListener::onRewardedVideoAdOpened);
            send(RewardedVideoAdListener::onRewardedVideoStarted);
            send(l -> l.onRewarded(item));
            send(RewardedVideoAdListener::onRewardedVideoAdClosed);
        }

        public void pause(Context context) {}
        public void resume(Context context) {}

        public void destroy(Context context) {
            destroyed = true;
            loaded = false;
        }
    }
}
