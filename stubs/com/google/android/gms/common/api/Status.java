// Stand-in for Google Play services' Status: play-services-base is not usable here (it brings
// androidx). Codes as in Play services: 0 is success, positive codes are failures.
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
