// Stand-in for Google Play services' DriveContents: play-services-drive is not served. The bytes
// the code writes are held in memory until DriveFolder.createFile stores them.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class DriveContents {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    DriveContents() {
    }

    public OutputStream getOutputStream() {
        return output;
    }

    byte[] getBytes() {
        return output.toByteArray();
    }
}
