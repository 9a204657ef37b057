// Stand-in for the Google Mobile Ads SDK (not served by any registry): ad sizes in dp and their pixel sizes.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2); // full width, auto height
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    private final int width, height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        float screenDp = m.heightPixels / m.density;
        int dp = height >= 0 ? height : screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
        return Math.round(dp * m.density);
    }

    /**
     * Package-private in this stub, whereas the SDK's getWidthInPixels is public.
     */
    int getWidthInPixels(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return width >= 0 ? Math.round(width * m.density) : m.widthPixels;
    }
}
