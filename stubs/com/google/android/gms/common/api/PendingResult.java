// Stand-in for Google Play services' pending result: the stand-ins' results are ready at once.
// A callback gets the result on the main looper; await() gives it directly.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * This stub returns at once on any thread, while the real await() blocks and may not be called
     * on the main thread.
     */
    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
