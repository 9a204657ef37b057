// Stand-in for the Google Mobile Ads SDK (not served by any registry): a grey placeholder banner view that "loads" when it has an ad unit id.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public AdSize getAdSize() { return adSize; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }

    /**
     * The SDK requests an ad over the network; this stub posts a loaded report whenever the ad
     * unit id is non-empty, and a failure otherwise.
     */
    public void loadAd(AdRequest request) {
        boolean ok = MobileAds.valid(adUnitId);
        MobileAds.post(() -> {
            if (!destroyed) MobileAds.report(listener, ok);
        });
    }

    public void pause() {}
    public void resume() {}
    public void destroy() { destroyed = true; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (adSize == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        Context c = getContext();
        setMeasuredDimension(resolveSize(adSize.getWidthInPixels(c), widthSpec), resolveSize(adSize.getHeightInPixels(c), heightSpec));
    }
}
