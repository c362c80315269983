// Stand-in for Google Play services' DriveFolder: play-services-drive is not served, and Drive
// lives on Google's servers, which are not here. A folder is a directory under the app's files
// dir (from the client's Context); createFile writes the contents written so far to <dir>/<title>.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveFolder {

    private final String path;

    DriveFolder(String path) {
        this.path = path;
    }

    public PendingResult<Status> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet, DriveContents contents) {
        File file = new File(new File(apiClient.getContext().getFilesDir(), path), changeSet.getTitle());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(contents.getBytes());
        } catch (IOException e) {
            // 8: Play services' internal error code
            return new PendingResult<Status>(new Status(8));
        }
        // 0: success
        return new PendingResult<Status>(new Status(0));
    }
}
