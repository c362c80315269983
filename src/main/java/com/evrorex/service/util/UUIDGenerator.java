package com.evrorex.service.util;

import java.util.UUID;

/**
 * The installation id: a random UUID made on first use and kept in the preferences, so it stays
 * the same until the app's data is cleared.
 */
public class UUIDGenerator {

    private static final String INSTALLATION_ID_KEY = "installationId";

    private static String installationId;

    public static synchronized String getInstallationId() {
        if (installationId == null) {
            String stored = IOHelper.getSharedPreferences(INSTALLATION_ID_KEY, "");
            if (stored == null || stored.trim().length() == 0) {
                stored = UUID.randomUUID().toString();
                IOHelper.writeSharedPreferences(INSTALLATION_ID_KEY, stored);
            }
            installationId = stored;
        }
        return installationId;
    }
}
