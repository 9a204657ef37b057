// Stand-in for the Google Mobile Ads SDK (not served by any registry): a rewarded video ad (obtained from MobileAds).
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);
    void loadAd(String adUnitId, AdRequest request);
    boolean isLoaded();
    void show();
    void pause(Context context);
    void resume(Context context);
    void destroy(Context context);
}
