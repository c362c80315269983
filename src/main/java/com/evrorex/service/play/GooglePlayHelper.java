/*
 * Uploads a bitmap as a JPEG file to the root folder of the user's Google Drive. The first call
 * builds a Drive-scoped GoogleApiClient from the main activity's application context and starts
 * connecting it. The one shared instance keeps that client, so later uploads reuse it. If Play
 * services are available, new Drive contents are requested asynchronously. The callback then
 * compresses the bitmap into those contents and creates a titled file from them.
 */
package com.evrorex.service.play;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.evrorex.service.util.LogHelper;
import com.evrorex.ui.ABApplication;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.IOException;
import java.io.OutputStream;

public class GooglePlayHelper {

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share one client.
     */
    private static GooglePlayHelper instance = new GooglePlayHelper();

    private GoogleApiClient mGoogleApiClient = null;

    private GooglePlayHelper () {

    }

    public static GooglePlayHelper getInstance () {
        return instance;
    }

    /**
     * Needs a non-null main activity both to build the client and to upload. With none, the call
     * does nothing and the client stays null for a later attempt.
     */
    public void uploadFile(final Bitmap bitmap, final String title) {
        if (mGoogleApiClient == null && ABApplication.getMainActivity() != null) {
            mGoogleApiClient = new GoogleApiClient.Builder(ABApplication.getMainActivity().getApplicationContext())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .build();
            // connect() only starts the connection; the contents request below is issued right
            // after it in the same call.
            mGoogleApiClient.connect();
        }

        if (mGoogleApiClient != null && ABApplication.getMainActivity() != null &&
                ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {
            Drive.DriveApi.newDriveContents(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {

                        @Override
                        public void onResult(@NonNull DriveApi.DriveContentsResult result) {
                            // A failed contents request is dropped silently: nothing is uploaded
                            // and no error is logged.
                            if (result.getStatus().isSuccess()) {

                                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                        .setMimeType("image/jpeg").setTitle(title).build();
                                DriveFolder rootFolder = Drive.DriveApi.getRootFolder(mGoogleApiClient);
                                OutputStream os = result.getDriveContents().getOutputStream();
                                // Quality 100 is the highest JPEG setting. The bytes go into the
                                // Drive contents stream before createFile hands those contents to
                                // the root folder.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                rootFolder.createFile(mGoogleApiClient, changeSet, result.getDriveContents());
                                try {
                                    os.flush();
                                    os.close();
                                } catch (IOException e) {
                                    LogHelper.logException(e);
                                }
                            }

                        }
                    });
        }
    }
}
