// Stand-in for Google Play services' GoogleApiClient: play-services-base is not usable here (it
// brings androidx) and there is no Play services host to connect to. It carries the Context it
// was built with, which the Drive stand-in writes under, and the APIs it was built with. connect()
// completes on the main thread; calls of its APIs made before then wait for it, as Play services'
// calls do, and calls of an API it was not built with are refused.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final Context context;
    private final List<Api> apis;
    private final List<PendingResult<?>> waiting = new ArrayList<PendingResult<?>>();
    private boolean connected;

    private GoogleApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    connected = true;
                    for (PendingResult<?> call : waiting) {
                        call.ready();
                    }
                    waiting.clear();
                }
            }
        });
    }

    /** For the API stand-ins: a call of the API, whose result is handed on once connected. */
    public synchronized <R extends Result> PendingResult<R> enqueue(Api api, R result) {
        if (!apis.contains(api)) {
            throw new IllegalArgumentException("GoogleApiClient is not configured to use the API required for this call.");
        }
        PendingResult<R> call = new PendingResult<R>(result, connected);
        if (!connected) {
            waiting.add(call);
        }
        return call;
    }

    public static final class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }
}
