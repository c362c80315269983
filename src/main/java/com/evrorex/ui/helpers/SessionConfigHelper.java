/*
 * Reloads localization and then configuration through ConfigService and stores them in the
 * Session. Both methods lock the class, so they run one at a time.
 */
package com.evrorex.ui.helpers;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.ProgressListener;

public class SessionConfigHelper {

    public static synchronized boolean updateConfig(boolean firstLoading, String versionUpdated, ProgressListener progressListener) {

        // Localization is refreshed first, always with a null version, before the new
        // configuration is fetched.
        updateLocalization(firstLoading, null, progressListener);

        Config config = ConfigService.getInstance().getConfiguration(firstLoading, versionUpdated, progressListener);

        if(config != null) {
            ConfigHelper.localizeViaConfig(config.getModules());

            Session.getInstance().setConfig(config);
            return true;
        }
        else{
            return false;
        }
    }

    static synchronized void updateLocalization(boolean firstLoading, String versionUpdated, ProgressListener progressListener){
        Localization localization = ConfigService.getInstance().getLocalization(firstLoading, versionUpdated, progressListener);

        if(localization != null && localization.getCulture() != null) {
            Session.getInstance().setLocalization(localization);
            // Re-localizes the modules of the configuration already in the session, not the one
            // being loaded. updateConfig localizes the new one itself.
            ConfigHelper.localizeViaConfig(Session.getInstance().getConfig().getModules());
        }
    }
}
