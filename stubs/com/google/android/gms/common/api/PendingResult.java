// Stand-in for Google Play services' PendingResult: play-services-base is not usable here (it
// brings androidx). The stand-in calls finish at once, so the result is already known; it is
// handed to the callback on the main thread, as Play services does, once the call is ready (a
// call made before its client connected waits for the connection).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result;
    private boolean ready;
    private ResultCallback<? super R> callback;

    public PendingResult(R result) {
        this(result, true);
    }

    PendingResult(R result, boolean ready) {
        this.result = result;
        this.ready = ready;
    }

    synchronized void ready() {
        ready = true;
        deliver();
    }

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    private void deliver() {
        if (!ready || callback == null) {
            return;
        }
        final ResultCallback<? super R> to = callback;
        callback = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                to.onResult(result);
            }
        });
    }
}
