/*
 * Keeps the set of granted consent scopes as one comma-joined string in shared preferences. Adding
 * or removing a scope rewrites the whole string. Before an action, checkConsent either calls the
 * callback straight away or shows a ConsentFragment dialog that takes over the callback. Consent
 * details are looked up in the session config, where a scope may first be mapped to a purpose id.
 */
package com.evrorex.consent;

import android.app.FragmentManager;
import android.widget.Toast;

import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.ConsentFragment;
import com.evrorex.ui.framework.Session;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ConsentHelper {

    /**
     * Preference key whose value is every granted scope joined by commas. Because of that format,
     * a scope must not contain a comma, or it would split into two on the next read.
     */
    private static String KEY_CONSENTS = "com.evrorex.consents";

    public static HashSet<String> getConsents() {
        // Splitting an empty stored value gives one empty string, and removing it leaves an empty
        // set. For example, "a,b" gives {a, b} and "" gives {}.
        String[] values = ArrayUtils.removeElement(IOHelper.getSharedPreferences(KEY_CONSENTS, "").split(","), "");
        return new HashSet<>(Arrays.asList(values));
    }

    public static ConsentModel getConsentDetails(String scope) {

        ConsentModel consentDetails;

        // The settings map may turn a scope into a purpose id. If it finds one, that id is looked
        // up. Otherwise the scope itself is used as the key into the purposes.
        String consentDetailsId = Session.getInstance().getConfig().getSettings().getConsentPurposes().get(scope);

        if(consentDetailsId != null) {
            consentDetails = Session.getInstance().getConfig().getConsentPurposes().get(consentDetailsId);
        } else {
            consentDetails = Session.getInstance().getConfig().getConsentPurposes().get(scope);
        }

        return consentDetails;
    }

    public static void removeConsent(String consent) {
        HashSet<String> consents = getConsents();
        consents.remove(consent);

        // A HashSet has no fixed order, so the joined string may come out in a different order
        // each time.
        IOHelper.writeSharedPreferences(KEY_CONSENTS, StringUtils.join(consents, ','));
    }

    public static void addConsent(String consent) {
        HashSet<String> consents = getConsents();
        consents.add(consent);

        IOHelper.writeSharedPreferences(KEY_CONSENTS, StringUtils.join(consents, ','));
    }

    /**
     * If the scope is already stored, hasConsent runs at once. If not, the dialog is shown and
     * this method returns without calling the callback, leaving the fragment to report the
     * outcome.
     */
    public static void checkConsent(final BaseActivity baseActivity, final String scope, ConsentFragment.ConsentCallback callback) {


        HashSet<String> consents = getConsents();

        if(!consents.contains(scope)) {
            buildTermsViewer(baseActivity, scope, callback);
            return;
        }

        callback.hasConsent();
    }

    private static void buildTermsViewer(BaseActivity baseActivity, String scope, ConsentFragment.ConsentCallback callback) {
        FragmentManager fmgr = baseActivity.getFragmentManager();

        ConsentFragment termsFragment = ConsentFragment.newInstance(scope);
        termsFragment.setConsentCallback(callback);

        // Shown through the activity's framework FragmentManager under the tag "terms".
        termsFragment.show(fmgr, "terms");
    }

    public static void showError(BaseActivity baseActivity) {
        Toast.makeText(baseActivity, "Consent required to continue.", Toast.LENGTH_LONG).show();
    }
}
