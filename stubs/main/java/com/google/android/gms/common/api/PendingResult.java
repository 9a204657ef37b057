// Stand-in for Google Play services (not served by any registry): a finished call's result, awaited or posted to the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) { this.result = result; }

    /**
     * Returns the fixed result at once, unlike the library's await, which blocks until the call
     * finishes.
     */
    public R await() { return result; }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
