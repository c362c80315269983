// Stand-in for Google Play services' Drive entry point: play-services-drive is not served, and
// Drive lives on Google's servers, which are not here. See DriveApi.
package com.google.android.gms.drive;

public final class Drive {

    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
