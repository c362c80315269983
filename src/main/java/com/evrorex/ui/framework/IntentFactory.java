package com.evrorex.ui.framework;

import android.content.Context;
import android.content.Intent;

import com.evrorex.service.config.ConfigService;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.MapActivity;
import com.evrorex.ui.activities.NotepadActivity;
import com.evrorex.ui.tutorial.TutorialActivity;

/**
 * Builds the intents that open the app's activities. Each intent names its activity class through
 * the application context held by the Session, so callers may start it from any context.
 */
public class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The main screen that builds modules.
     */
    public static Intent getDefaultIntent() {
        return new Intent(getContext(), ABActivity.class);
    }

    public static Intent getIntroActivity() {
        return new Intent(getContext(), TutorialActivity.class);
    }

    /**
     * Carries the action "<app code>.mapActivity", which BaseActivity.startActivity uses to track
     * map launches for its back handling.
     */
    public static Intent getMapActivity() {
        Intent intent = new Intent(getContext(), MapActivity.class);
        intent.setAction(ConfigService.getAppCode() + ".mapActivity");
        return intent;
    }

    public static Intent getNotepadActivity() {
        return new Intent(getContext(), NotepadActivity.class);
    }

    private static Context getContext() {
        return Session.getInstance().getApplicationContext();
    }
}
