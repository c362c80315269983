// Stand-in for Google Play services' ResultCallback: play-services-base is not usable here (it
// brings androidx).
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public interface ResultCallback<R extends Result> {

    void onResult(@NonNull R result);
}
