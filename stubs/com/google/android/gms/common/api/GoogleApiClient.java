// Stand-in for Google Play services' GoogleApiClient: play-services-base is not usable here (it
// brings androidx) and there is no Play services host to connect to. It only carries the Context it
// was built with, which the Drive stand-in writes under.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private final Context context;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
