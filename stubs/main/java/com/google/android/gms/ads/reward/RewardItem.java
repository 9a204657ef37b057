// Stand-in for the Google Mobile Ads SDK (not served by any registry): the reward granted by a rewarded video ad.
package com.google.android.gms.ads.reward;

/**
 * Lacks the SDK's getType, so only the amount can be read.
 */
public interface RewardItem {
    int getAmount();
}
