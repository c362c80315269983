/*
 * Routes an incoming web link URI to a module screen. routeWebIntent first passes the whole URI
 * string to the action handler along with the session's current module. It then splits the last
 * path segment into a web id and an optional item id and looks the module up by web id. It then
 * either shows a login prompt or issues a navigation request. The singleton keeps no state of its
 * own and reads and changes the shared Session.
 */
package com.evrorex.ui.helpers;

import android.net.Uri;

import com.evrorex.auth.AuthHelper;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;

import java.util.Arrays;
import java.util.List;

public class WebIntentHelper {
    public static final String UNIVERSE = "universe:";
    public static final String ROUTE = "route:";

    /**
     * Created eagerly; the private constructor below keeps it the only instance.
     */
    private static WebIntentHelper instance = new WebIntentHelper();
    public static WebIntentHelper getInstance() {
        return instance;
    }
    private WebIntentHelper(){}

    /**
     * The action handler sees the URI whether or not routing then matches; the result reflects
     * only performRoute.
     */
    public boolean routeWebIntent(BaseActivity activity, Uri webIntent) {
        Module m = Session.getInstance().getCurrentModule();
        ActionHandler.getInstance().handleAction(activity, m, webIntent.toString());
        return performRoute(activity, webIntent);
    }

    private boolean performRoute(BaseActivity activity, Uri webIntent){
        if(webIntent == null || activity == null) {
            return false;
        }

        boolean playedWithRoute= false;
        final List<String> segments = webIntent.getPathSegments();
        int segmentSize = segments.size();

        // With no path segments nothing is routed and false is returned.
        if(segmentSize > 0) {
            String lastSegment = segments.get(segments.size()-1);
            String id = lastSegment;
            String universeItemId = "";

            // "<webId>-<itemId>", where the item id may itself contain dashes
            if(lastSegment.contains("-")){
                // Example: "abc-12-x" splits to ["abc","12","x"], so id is "abc" and the item id
                // is rebuilt as "12-x"; "abc-" splits to ["abc"] because split drops trailing
                // empty strings, leaving the item id empty.
                String[] splitItems = lastSegment.split("-");
                id = splitItems[0];

                String[] itemId = Arrays.copyOfRange(splitItems, 1, splitItems.length);
                StringBuilder newItemIdBuilder = new StringBuilder();
                // Rejoins the remaining pieces with a dash between each pair but none after the
                // last.
                for(int i = 0; i < itemId.length; i++){
                    if(i == itemId.length - 1){
                        newItemIdBuilder.append(itemId[i]);
                    } else{
                        newItemIdBuilder.append(itemId[i]).append("-");
                    }
                }
                universeItemId = newItemIdBuilder.toString();
            }

            Module m = Session.getInstance().getModuleByWebId(id);

            // The item-specific branch runs only when the module exists and an item id was found;
            // otherwise a found module opens at its top level.
            if(m != null && !ConvertHelper.isEmpty(universeItemId)){
                if (m.getRequiresAuth() && AuthHelper.SharedInstance().isAuthEnabled() && !AuthHelper.SharedInstance().isAuthed()) {
                    NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                    // The string given to showAuth carries both the web id and the item id.
                    AuthHelper.SharedInstance().showAuth(activity, "login", "universe:" + id + ":universeItemId:" + universeItemId);
                } else {
                    // Asks for the module with key name universeItemId and the parsed item id as
                    // its value.
                    RequestInfo requestInfo = new RequestInfo(m, SLNavigationLocation.unknown);
                    requestInfo.setKeyName("universeItemId");
                    requestInfo.setKeyValue(universeItemId);
                    RequestProcessor.request(activity, requestInfo);
                }

                // True even when only the login prompt was shown.
                playedWithRoute = true;
            } else if (m != null) {

                if (m.getRequiresAuth() && AuthHelper.SharedInstance().isAuthEnabled() && !AuthHelper.SharedInstance().isAuthed()) {
                    NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                    AuthHelper.SharedInstance().showAuth(activity, "login", "universe:" + id);
                } else {
                    // Clears the session's current story before opening the module, so no earlier
                    // story stays selected.
                    Session.getInstance().setCurrentStory(0, null);
                    RequestInfo requestInfo = new RequestInfo(m, SLNavigationLocation.unknown);
                    RequestProcessor.request(activity, requestInfo);
                }

                playedWithRoute = true;
            }

        }

        return playedWithRoute;
    }
}
