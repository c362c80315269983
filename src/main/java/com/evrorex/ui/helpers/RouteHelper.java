/*
 * Decides which screen follows launch and starts it. routeToInterstitial opens the intro only
 * while no tutorial is marked displayed and the settings' "launchTutorial" id names a configured
 * tutorial; otherwise it defers to routeToHome. routeToHome marks the tutorial displayed, so the
 * intro path is taken at most once until that preference is cleared. Each route sets the
 * interstitial flag and finishes the given activity when there is one.
 */
package com.evrorex.ui.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.Session;

public class RouteHelper {
    private static final String TUTORIAL = "tutorial";

    public static void routeToHome(Activity activity, Uri intentUri){
        IOHelper.writeSharedPreferences(TUTORIAL, "tutorial-displayed");
        // With no modules, the current module is left as it was.
        if(Session.getInstance().getConfig().getModules() != null && Session.getInstance().getConfig().getModules().size() > 0)
            Session.getInstance().setCurrentModule(ModuleBuilder.getStartingModule());

        ABApplication.setShowInterstitial(true);
        Intent intent = IntentFactory.getDefaultIntent();

        if(intentUri != null){
            intent.putExtra("INTENT_URI", intentUri.toString());
        }

        // With no activity, the application context starts the screen, and Android allows that
        // only with FLAG_ACTIVITY_NEW_TASK.
        if(activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = activity != null ? activity : Session.getInstance().getApplicationContext();

        if(context != null)
            context.startActivity(intent);
        if(activity != null) activity.finish();
    }

    public static void routeToInterstitial(Activity activity, Uri intentUri){
        String tutorialFlag = IOHelper.getSharedPreferences(TUTORIAL, "");
        String tutorialId = "";

        if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null &&
                Session.getInstance().getConfig().getSettings().getGenericDictionary().get("launchTutorial") != null){
            tutorialId = (String)Session.getInstance().getConfig().getSettings().getGenericDictionary().get("launchTutorial");
        }

        // Example: an empty flag with launchTutorial "intro" found among the tutorials opens the
        // intro. The flag "tutorial-displayed" or an unknown id goes home.
        if("".equalsIgnoreCase(tutorialFlag) && Session.getInstance().getConfig().getTutorials() != null
                && tutorialId != null && tutorialId.trim().length() > 0 && Session.getInstance().getConfig().findTutorial(tutorialId) != null){

            ABApplication.setShowInterstitial(true);
            Intent intent = IntentFactory.getIntroActivity();

            if(intentUri != null){
                intent.putExtra("INTENT_URI", intentUri.toString());
            }

            activity.startActivity(intent);
            activity.finish();
        }
        else{
            RouteHelper.routeToHome(activity, intentUri);
        }
    }

    public static void routeToTutorial(BaseActivity activity, String finalAction, String tutorialId){
        ABApplication.setShowInterstitial(true);
        Intent intent = IntentFactory.getIntroActivity();
        // The id travels as the "tutorial_id" extra. Calling finish before startActivity does not
        // stop the new screen from opening.
        intent.putExtra("tutorial_id", tutorialId);
        activity.finish();

        activity.startActivity(intent);
    }
}
