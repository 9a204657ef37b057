/*
 * Manages four kinds of Google Mobile Ads units for one Activity: a banner, a second "middle"
 * banner, an interstitial and a rewarded video. Each create method first tries the exchange unit
 * id. If building throws or the first load fails, it rebuilds the ad with the stored AdMob unit id
 * and the size and gravity kept in fields. Views are added to the activity's content but left
 * hidden; the *View methods later toggle visibility or show ads on the UI thread, guided by flags
 * that the listeners set. pause, resume and destroy should be forwarded from the activity's
 * lifecycle.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class Admob {
    /**
     * Banner settings are kept so createBannerAdmob can rebuild the fallback banner with the same
     * size, gravity and height limits.
     */
    protected String mBannerAdmobUnitId;
    protected int mBannerGravity;
    protected AdSize mBannerSize;
    protected int mBannerdesignHeight;
    protected int mBannerlimitHeight;
    /**
     * AdMob unit id that createFullAdmob uses when the exchange interstitial fails.
     */
    protected String mFullAdmobUnitId;
    /**
     * Middle banner settings kept for the createMiddleAdmob fallback.
     */
    protected String mMiddleAdmobUnitId;
    protected int mMiddleGravity;
    protected AdSize mMiddleSize;
    protected String mRewardAdmobUnitId;
    protected AdView mAdview = null;
    protected AdView mAdmiddleview = null;
    protected InterstitialAd mFullview = null;
    protected RewardedVideoAd mRewardedVideoAd = null;
    /**
     * Receives reward and loaded events; it may be null, in which case reward events are ignored.
     */
    private adRewardListenerCallback adListenerReward = null;
    protected Activity mAct = null;
    /**
     * Set to 1 once middleOnlyView or admobsView has issued a retry load, so a middle banner that
     * has not loaded is re-requested at most once per creation; the create methods reset it.
     */
    private int mRequestCount = 0;
    /**
     * True after the current middle banner's onAdLoaded; reset to false whenever a new middle
     * banner is created.
     */
    private boolean mbMiddleLoaded = false;
    /**
     * True between an interstitial's onAdLoaded and its close; show is called only while it is
     * true.
     */
    private boolean bInterAdReady = false;
    /**
     * Set when a reward is granted and cleared when the video closes, so the toast appears only
     * after a rewarded viewing.
     */
    private boolean bRewardDone = false;

    public interface adListenerCallback {
        void adClosed();

        void adFailedToLoad();

        void adLeftApplication();

        void adLoaded();

        void adOpened();
    }

    public interface adRewardListenerCallback {
        void onRewarded(int i);

        void onRewardedVideoAdLoaded();
    }

    /**
     * Only stores the activity; no ad exists until a create method runs, and every create and view
     * method checks mAct first.
     */
    public Admob(Activity p_activity) {
        this.mAct = p_activity;
        this.mAdview = null;
        this.mAdmiddleview = null;
        this.mFullview = null;
        this.mRewardedVideoAd = null;
        this.adListenerReward = null;
    }

    /**
     * Each getter may return null when the ad was never created or failed on both unit ids, and
     * for the banner also when no size fits the height limit.
     */
    public AdView getBannerAd() {
        return this.mAdview;
    }

    public AdView getMiddleAd() {
        return this.mAdmiddleview;
    }

    public InterstitialAd getFullAd() {
        return this.mFullview;
    }

    public RewardedVideoAd getRewardAd() {
        return this.mRewardedVideoAd;
    }

    /**
     * Picks the banner size from getBannerType: 1 gives SMART_BANNER and 2 gives BANNER. 0 means
     * no size fits, and the call falls through to createBannerAdmob, which also returns without a
     * view. limitHeight is measured against a screen of designHeight and scaled to the real
     * screen.
     */
    public void createBannerAd(AdSize p_adsize, int p_gravity, String p_strAdExchangeUnitId, String p_strAdmobUnitId, int limitHeight, int designHeight) {
        if (this.mAct != null) {
            this.mAdview = null;
            AdSize adSize = null;
            this.mBannerSize = p_adsize;
            this.mBannerGravity = p_gravity;
            this.mBannerAdmobUnitId = p_strAdmobUnitId;
            this.mBannerlimitHeight = limitHeight;
            this.mBannerdesignHeight = designHeight;
            FrameLayout.LayoutParams initialFrm = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, this.mBannerGravity);
            try {
                int bannerType = getBannerType(p_adsize, limitHeight, designHeight);
                if (bannerType != 1) {
                    if (bannerType == 2) {
                        adSize = AdSize.BANNER;
                    }
                } else {
                    adSize = AdSize.SMART_BANNER;
                }
                // Type 0 returns here, so the null check after the try is reached only on the
                // normal path or the exception path.
                if (bannerType != 1 && bannerType != 2) {
                    createBannerAdmob();
                    return;
                } else {
                    this.mAdview = new AdView(this.mAct);
                    this.mAdview.setAdSize(adSize);
                    this.mAdview.setAdUnitId(p_strAdExchangeUnitId);
                    // The view is attached to the activity content before loading, so the failure
                    // handler below can find its parent and remove it.
                    this.mAct.addContentView(this.mAdview, initialFrm);
                    this.mAdview.loadAd(getAdRequest());
                    // Visibility ends up GONE; the banner stays hidden until bannerOnlyView(true)
                    // or admobsView makes it visible.
                    this.mAdview.setVisibility(View.VISIBLE);
                    this.mAdview.setVisibility(View.GONE);
                    this.mAdview.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            // On a failed load the exchange banner is detached and destroyed, then
                            // an AdMob banner is built in its place. That fallback has no failure
                            // handler, so there is no further retry.
                            if (Admob.this.mAdview != null) {
                                ((ViewGroup) Admob.this.mAdview.getParent()).removeView(Admob.this.mAdview);
                                Admob.this.mAdview.destroy();
                                Admob.this.mAdview = null;
                            }
                            Admob.this.createBannerAdmob();
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // Moves the loaded banner above the other children of its parent so
                            // they do not cover it.
                            Admob.this.mAdview.bringToFront();
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception while building discards the partly built view; the null check
                // below then tries the AdMob unit.
                if (this.mAdview != null) {
                    this.mAdview.destroy();
                    this.mAdview = null;
                }
            }
            if (this.mAdview == null) {
                createBannerAdmob();
            }
        }
    }

    /**
     * Builds the fallback banner from the stored fields with mBannerAdmobUnitId. It returns with
     * mAdview null when no size fits the limit, and on an exception it destroys the partial view.
     */
    protected void createBannerAdmob() {
        this.mAdview = null;
        FrameLayout.LayoutParams initialFrm = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, this.mBannerGravity);
        try {
            AdSize adSize;
            int bannerType = getBannerType(this.mBannerSize, this.mBannerlimitHeight, this.mBannerdesignHeight);
            if (bannerType == 1) {
                adSize = AdSize.SMART_BANNER;
            } else if (bannerType == 2) {
                adSize = AdSize.BANNER;
            } else {
                return;
            }
            this.mAdview = new AdView(this.mAct);
            this.mAdview.setAdSize(adSize);
            this.mAdview.setAdUnitId(this.mBannerAdmobUnitId);
            this.mAct.addContentView(this.mAdview, initialFrm);
            this.mAdview.loadAd(getAdRequest());
            this.mAdview.setVisibility(View.VISIBLE);
            this.mAdview.setVisibility(View.GONE);
            // Only loading is handled here; failures of this fallback banner are not acted on.
            this.mAdview.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Admob.this.mAdview.bringToFront();
                }
            });
        } catch (Exception e) {
            if (this.mAdview != null) {
                this.mAdview.destroy();
                this.mAdview = null;
            }
        }
    }

    /**
     * Creates the middle banner with exactly the given size, without the height-limit check the
     * top banner uses, and resets the loaded flag and retry counter for the new view.
     */
    public void createMiddleAd(AdSize p_adsize, int p_gravity, String p_strAdExchangeUnitId, String p_strAdmobUnitId) {
        if (this.mAct != null) {
            this.mAdmiddleview = null;
            this.mMiddleSize = p_adsize;
            this.mMiddleGravity = p_gravity;
            this.mMiddleAdmobUnitId = p_strAdmobUnitId;
            this.mRequestCount = 0;
            this.mbMiddleLoaded = false;
            FrameLayout.LayoutParams initialFrm = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, p_gravity);
            try {
                this.mAdmiddleview = new AdView(this.mAct);
                this.mAdmiddleview.setAdSize(p_adsize);
                this.mAdmiddleview.setAdUnitId(p_strAdExchangeUnitId);
                this.mAct.addContentView(this.mAdmiddleview, initialFrm);
                // Loading starts at once while the view stays GONE, so a middle ad can be ready
                // before middleOnlyView(true) reveals it.
                this.mAdmiddleview.loadAd(getAdRequest());
                this.mAdmiddleview.setVisibility(View.VISIBLE);
                this.mAdmiddleview.setVisibility(View.GONE);
                this.mAdmiddleview.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // A failed exchange load swaps in the AdMob middle banner, whose creation
                        // also resets mRequestCount and mbMiddleLoaded.
                        if (Admob.this.mAdmiddleview != null) {
                            ((ViewGroup) Admob.this.mAdmiddleview.getParent()).removeView(Admob.this.mAdmiddleview);
                            Admob.this.mAdmiddleview.destroy();
                            Admob.this.mAdmiddleview = null;
                        }
                        Admob.this.createMiddleAdmob();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Marks the ad as loaded so the view methods do not request another load.
                        Admob.this.mbMiddleLoaded = true;
                        Admob.this.mAdmiddleview.bringToFront();
                    }
                });
            } catch (Exception e) {
                if (this.mAdmiddleview != null) {
                    this.mAdmiddleview.destroy();
                    this.mAdmiddleview = null;
                }
            }
            if (this.mAdmiddleview == null) {
                createMiddleAdmob();
            }
        }
    }

    /**
     * Fallback middle banner using mMiddleAdmobUnitId; like the banner fallback, it has no failure
     * handler.
     */
    protected void createMiddleAdmob() {
        this.mAdmiddleview = null;
        this.mRequestCount = 0;
        this.mbMiddleLoaded = false;
        FrameLayout.LayoutParams initialFrm = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, this.mMiddleGravity);
        try {
            this.mAdmiddleview = new AdView(this.mAct);
            this.mAdmiddleview.setAdSize(this.mMiddleSize);
            this.mAdmiddleview.setAdUnitId(this.mMiddleAdmobUnitId);
            this.mAct.addContentView(this.mAdmiddleview, initialFrm);
            this.mAdmiddleview.loadAd(getAdRequest());
            this.mAdmiddleview.setVisibility(View.VISIBLE);
            this.mAdmiddleview.setVisibility(View.GONE);
            this.mAdmiddleview.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Admob.this.mbMiddleLoaded = true;
                    Admob.this.mAdmiddleview.bringToFront();
                }
            });
        } catch (Exception e) {
            if (this.mAdmiddleview != null) {
                this.mAdmiddleview.destroy();
                this.mAdmiddleview = null;
            }
        }
    }

    /**
     * Interstitials are never attached to the layout; they load in the background, and
     * fullOnlyView or admobsView shows them once bInterAdReady is true.
     */
    public void createFullAd(String p_strAdExchangeUnitId, String p_strAdmobUnitId) {
        if (this.mAct != null) {
            this.mFullview = null;
            this.mFullAdmobUnitId = p_strAdmobUnitId;
            this.bInterAdReady = false;
            try {
                this.mFullview = new InterstitialAd(this.mAct);
                this.mFullview.setAdUnitId(p_strAdExchangeUnitId);
                this.mFullview.loadAd(getAdRequest());
                this.mFullview.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // After each close the same interstitial object is reloaded, so a later
                        // show can use a fresh ad; readiness stays false until that load finishes.
                        Admob.this.bInterAdReady = false;
                        Admob.this.mFullview.loadAd(Admob.this.getAdRequest());
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Admob.this.bInterAdReady = true;
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // This listener stays attached, so any failed load of the exchange
                        // interstitial, including a reload after a close, replaces it with the
                        // AdMob one.
                        Admob.this.mFullview = null;
                        Admob.this.createFullAdmob();
                    }
                });
            } catch (Exception e) {
                this.mFullview = null;
            }
            // Reached when building the exchange interstitial threw.
            if (this.mFullview == null) {
                createFullAdmob();
            }
        }
    }

    /**
     * Overwrites mFullview on success and sets it to null on an exception; its listener reloads
     * after a close but does nothing on a failed load.
     */
    protected void createFullAdmob() {
        this.bInterAdReady = false;
        try {
            this.mFullview = new InterstitialAd(this.mAct);
            this.mFullview.setAdUnitId(this.mFullAdmobUnitId);
            this.mFullview.loadAd(getAdRequest());
            this.mFullview.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Admob.this.bInterAdReady = false;
                    Admob.this.mFullview.loadAd(Admob.this.getAdRequest());
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Admob.this.bInterAdReady = true;
                }
            });
        } catch (Exception e) {
            this.mFullview = null;
        }
    }

    /**
     * The visibility change is posted to the UI thread, so callers on other threads can use this;
     * it does nothing while no banner exists.
     */
    public void bannerOnlyView(final boolean b) {
        if (this.mAct != null) {
            this.mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Admob.this.mAdview != null) {
                        if (b) {
                            Admob.this.mAdview.setVisibility(View.VISIBLE);
                        } else {
                            Admob.this.mAdview.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    public void middleOnlyView(final boolean b) {
        if (this.mAct != null) {
            this.mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Admob.this.mAdmiddleview != null) {
                        if (b) {
                            // If the middle ad has not loaded yet, one extra load is requested
                            // before showing. For example, two show calls before any load issue
                            // only one request, because mRequestCount becomes 1.
                            if (!Admob.this.mbMiddleLoaded && Admob.this.mRequestCount == 0) {
                                Admob.this.mRequestCount = 1;
                                Admob.this.mAdmiddleview.loadAd(Admob.this.getAdRequest());
                            }
                            // Visibility is set whether or not an ad has loaded.
                            Admob.this.mAdmiddleview.setVisibility(View.VISIBLE);
                        } else {
                            Admob.this.mAdmiddleview.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the interstitial only when it is ready; otherwise it requests a load and shows
     * nothing, so the caller must call again after the load completes.
     */
    public void fullOnlyView() {
        if (this.mAct != null) {
            this.mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Admob.this.mFullview != null) {
                        if (Admob.this.bInterAdReady) {
                            Admob.this.mFullview.show();
                        } else {
                            Admob.this.mFullview.loadAd(Admob.this.getAdRequest());
                        }
                    }
                }
            });
        }
    }

    /**
     * Applies the three view choices in one UI-thread pass: middle first, then the interstitial
     * (only when bFull is true), then the banner. Unlike bBanner and bMiddle, a false bFull leaves
     * the interstitial alone.
     */
    public void admobsView(final boolean bBanner, final boolean bMiddle, final boolean bFull) {
        if (this.mAct != null) {
            this.mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Admob.this.mAdmiddleview != null) {
                        if (bMiddle) {
                            if (!Admob.this.mbMiddleLoaded && Admob.this.mRequestCount == 0) {
                                Admob.this.mRequestCount = 1;
                                Admob.this.mAdmiddleview.loadAd(Admob.this.getAdRequest());
                            }
                            Admob.this.mAdmiddleview.setVisibility(View.VISIBLE);
                        } else {
                            Admob.this.mAdmiddleview.setVisibility(View.GONE);
                        }
                    }
                    if (Admob.this.mFullview != null && bFull) {
                        if (Admob.this.bInterAdReady) {
                            Admob.this.mFullview.show();
                        } else {
                            Admob.this.mFullview.loadAd(Admob.this.getAdRequest());
                        }
                    }
                    if (Admob.this.mAdview != null) {
                        if (bBanner) {
                            Admob.this.mAdview.setVisibility(View.VISIBLE);
                        } else {
                            Admob.this.mAdview.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Uses the shared rewarded video instance for the activity, sets the listener before the first
     * load, and reloads after every close so the next show has a video. Failed loads are ignored,
     * so no retry happens until the next close or another createRewardAd.
     */
    public void createRewardAd(String p_strAdmobUnitId, adRewardListenerCallback p_listener) {
        if (this.mAct != null) {
            this.mRewardedVideoAd = null;
            this.mRewardAdmobUnitId = p_strAdmobUnitId;
            this.adListenerReward = p_listener;
            this.bRewardDone = false;
            try {
                this.mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this.mAct);
                this.mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        if (Admob.this.adListenerReward != null) {
                            Admob.this.adListenerReward.onRewardedVideoAdLoaded();
                        }
                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                    }

                    @Override
                    public void onRewardedVideoStarted() {
                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        // Reloading comes first, so a new video is fetched whether or not this
                        // viewing earned a reward.
                        Admob.this.loadRewardedVideoAd();
                        // The toast appears only when onRewarded fired during this viewing;
                        // clearing the flag keeps the next close without a reward silent.
                        if (Admob.this.bRewardDone) {
                            Admob.this.bRewardDone = false;
                            try {
                                Admob.this.mAct.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Admob.this.mAct, "Success", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onRewarded(RewardItem rewardItem) {
                        if (Admob.this.adListenerReward != null) {
                            // The flag is set only when a listener exists, so with no listener no
                            // toast appears either; the reward amount is passed on as an int.
                            Admob.this.bRewardDone = true;
                            Admob.this.adListenerReward.onRewarded(rewardItem.getAmount());
                        }
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {
                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    }
                });
                loadRewardedVideoAd();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Shows the video only if it has finished loading; otherwise the call does nothing and does
     * not request a load.
     */
    public void showRewardAd() {
        if (this.mRewardedVideoAd != null && this.mAct != null) {
            this.mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Admob.this.mRewardedVideoAd.isLoaded()) {
                            Admob.this.mRewardedVideoAd.show();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Uses the AdMob unit id stored by createRewardAd; exceptions are swallowed, so the listeners
     * that call this keep running.
     */
    private void loadRewardedVideoAd() {
        try {
            if (this.mRewardedVideoAd != null) {
                this.mRewardedVideoAd.loadAd(this.mRewardAdmobUnitId, getAdRequest());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Forwarded from the activity lifecycle; the interstitial is not touched, only the two banner
     * views and the rewarded video.
     */
    public void pause() {
        if (this.mAdview != null) {
            this.mAdview.pause();
        }
        if (this.mAdmiddleview != null) {
            this.mAdmiddleview.pause();
        }
        if (this.mRewardedVideoAd != null) {
            this.mRewardedVideoAd.pause(this.mAct);
        }
    }

    public void resume() {
        if (this.mAdview != null) {
            this.mAdview.resume();
        }
        if (this.mAdmiddleview != null) {
            this.mAdmiddleview.resume();
        }
        if (this.mRewardedVideoAd != null) {
            this.mRewardedVideoAd.resume(this.mAct);
        }
    }

    public void destroy() {
        if (this.mAdview != null) {
            this.mAdview.destroy();
        }
        if (this.mAdmiddleview != null) {
            this.mAdmiddleview.destroy();
        }
        if (this.mRewardedVideoAd != null) {
            this.mRewardedVideoAd.destroy(this.mAct);
        }
    }

    /**
     * Every request is built fresh and registers the same fixed list of test device ids, so ads on
     * those devices are served as test ads.
     */
    protected AdRequest getAdRequest() {
        return new AdRequest.Builder().addTestDevice("DAF00DBCD7F8A0B25CFAE72778DB0755").addTestDevice("0E629C2C71F86FF8EFED705AA650316F").addTestDevice("F540611B778E28FFA91543D32756A5C2").addTestDevice("B6B1E15FC0A7C936A63E60DAF13146E4").addTestDevice("63905A96B9DE8D9453FF5FDD0C46930A").addTestDevice("42FB03CAAAA59338A6EFB763F4E4B463").addTestDevice("B6C0C5F2EAF052DA477FEB43B449EC03").addTestDevice("3791C7E429FE02B909F69B4E645CA536").addTestDevice("881ED572990F50D88805E576072AE698").addTestDevice("C55AB0E6A321C6A8314EEECBFC49D6DD").addTestDevice("372C43A4ADA91AE862B26EAF473290D2").addTestDevice("3A3CF175C662E81069E2A77C2C9825CD").addTestDevice("F27EE2A8DFE55E9AD7737897D2CC4C75").addTestDevice("26F93AF81CE6BF644D4B1ED996213D40").addTestDevice("62E8B63DF2DC887F5EE9D2E03557D416").addTestDevice("34B4C44F063C9EA2A3D797B597157833").addTestDevice("EED43FB18D8C33DE690515CB6DBA0FE9").addTestDevice("1E1E7DC8455F45EA7033F2E85B545B81").addTestDevice("A166ABD99FB1DD69F79D9A3983231D45").addTestDevice("C8FCFD76610F1CD211E80F96F5331B79").addTestDevice("7010C98BB6537FB620B55BAD48EA5AF7").addTestDevice("A2D91A353BC6B2C44DBAA8E9EF87947B").addTestDevice("B5F0AEAA1198AD450FE356CCEB24D5B6").addTestDevice("18BBF423C08250AAB99451DE4AF78E1A").addTestDevice("BE5B81063974EF320D586AEE47764DD2").addTestDevice("58580C8449FD887CF31DE50F2765CAD1").addTestDevice("25EBC8BF88E4AAE738F5DCAF5D2668CF").addTestDevice("EC8FCC5CB92A897F0DBE2A60F73F4508").addTestDevice("4D2B73EE084F9C62A61E400C7C67B2B3").addTestDevice("BEE8E046BE506B861904F98F68DE53EF").addTestDevice("CB4EABE22E5EEB7DE9399E5465C9CB6A").addTestDevice("7AB6FE016CFF760E9804E6F6F9711904").addTestDevice("9CE4D5706812C05616E27B516C8DE5A0").addTestDevice("43EA5BBF237884E8F245A57A54C1ABFF").addTestDevice("33BF090FC1232D0F7DC9D2E8BA00D05C").addTestDevice("6957376E34DB7BE27288D6D49E2FB1A6").addTestDevice("220E29AE2C3989E11025ED7F8A4122C2").addTestDevice("26F93AF81CE6BF644D4B1ED996213D40").addTestDevice("EBA9BEF9E730A86C3FA9A56776AA5CDB").build();
    }

    // 1: smart banner fits the scaled height limit, 2: standard banner fits, 0: neither fits.
    private int getBannerType(AdSize p_adsize, int limitHeight, int designHeight) {
        // Scales the limit to screen pixels and checks the smart banner first, unless BANNER was
        // requested, then the standard banner. For example, a 1920 px screen, designHeight 1280
        // and limitHeight 100 give scale 1.5 and a 150 px limit; a 168 px smart banner fails, and
        // a 131 px standard banner passes, returning 2.
        DisplayMetrics metrics = this.mAct.getResources().getDisplayMetrics();
        float screenHeight = metrics.heightPixels;
        int smartBannerHeight = AdSize.SMART_BANNER.getHeightInPixels(this.mAct);
        int bannerHeight = AdSize.BANNER.getHeightInPixels(this.mAct);
        // This is float division, so a designHeight of 0 makes scale infinite. Then any positive
        // limit passes, and a zero limit gives NaN, which fails both tests and returns 0.
        float scale = screenHeight / designHeight;
        int ret = 0;
        // p_adsize is compared by reference, so only the AdSize.BANNER constant itself rules out
        // the smart banner.
        if (smartBannerHeight <= limitHeight * scale && p_adsize != AdSize.BANNER) {
            ret = 1;
        } else if (bannerHeight <= limitHeight * scale) {
            ret = 2;
        }
        return ret;
    }
}
