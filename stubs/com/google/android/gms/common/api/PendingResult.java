/*
 * Stand-in for Google Play services' PendingResult (not served): a call's result, awaited off the
 * main thread.
 */
package com.google.android.gms.common.api;

import android.os.Looper;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("await must not be called on the UI thread");
        }
        return result;
    }
}
