// Stand-in for Google Play services' DriveApi: play-services-drive is not served, and Drive lives
// on Google's servers, which are not here. Its calls succeed once the client has connected; the files the code creates
// are kept under the app's files dir (see DriveFolder).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DriveApi {

    DriveApi() {
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
        final DriveContents contents = new DriveContents();
        return apiClient.enqueue(Drive.API, new DriveContentsResult() {
            @Override
            public Status getStatus() {
                // 0: success
                return new Status(0);
            }

            @Override
            public DriveContents getDriveContents() {
                return contents;
            }
        });
    }

    public DriveFolder getRootFolder(GoogleApiClient apiClient) {
        return new DriveFolder("drive");
    }

    public interface DriveContentsResult extends Result {

        DriveContents getDriveContents();
    }
}
