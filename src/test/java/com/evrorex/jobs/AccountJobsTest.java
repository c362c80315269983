/*
 * Robolectric tests of login, role gating, remote bookmark sync and chat consent; each test starts
 * the app itself with the login provider settings it names. Login goes either through the native
 * form, via login(), or through a WebView sign-in page, via signIn() and redirected(). Those two
 * post the page's form to the server directly and hand the redirect back to the WebView's client.
 * The server records each POST, and last() finds the newest one for a path, so tests can check the
 * fields the app sent. Each wait ends on login or on a new toast, so a refusal does not have to
 * run to the timeout.
 */
package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.auth.AuthCredential;
import com.evrorex.auth.AuthHelper;
import com.evrorex.auth.AuthProvider;
import com.evrorex.auth.providers.AuthProvider_PwCABHybrid;
import com.evrorex.consent.ConsentHelper;
import com.evrorex.host.AppStart;
import com.evrorex.host.AuthEndpoints;
import com.evrorex.host.Launcher;
import com.evrorex.service.config.transfer.AuthProviderModel;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.tutorial.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Login and its gates, remote bookmark sync and consent, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-mdpi")
public class AccountJobsTest extends JobTest {

    /** Each test starts the server and the app itself, with the login provider or settings it names. */
    @Before
    @Override
    public void start() {
    }

    /**
     * Covers the native form path from end to end: a blank field refused before any request, a
     * wrong password refused by the server, a member login that shows only the rows its roles
     * allow, logout, and a gated row that asks for login before it opens.
     */
    @Test
    public void loginFormGatesMembersAndRoles() throws Exception {
        // null names no provider settings for this test.
        start(null);
        // an empty field is refused on the spot, a wrong password by the server
        tap("Log in", true);
        login("bob@example.com", "");
        // getTextOfLatestToast reads only the newest toast, so each refusal is checked right after
        // its own login call.
        assertEquals("Please do not leave fields blank.", ShadowToast.getTextOfLatestToast());
        login("bob@example.com", "wrong");
        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
        // The refused login must leave the session logged out before the good password is tried.
        assertFalse(AuthHelper.isLoggedIn());
        // bob is a member, not an editor: the editors' row stays hidden
        login("bob@example.com", "builder");
        assertTrue(AuthHelper.isLoggedIn());
        // The recorded POST shows the address went to the app's login endpoint in a field named
        // email.
        assertEquals("bob@example.com", last("/api/auth/login").form.get("email"));
        String home = AppStart.screen(host, "home, bob");
        // The screen text puts one row per line, so the exact sequence also checks that the
        // members row comes right after the logout row.
        assertTrue(home.contains("Log out\nMembers\n") && !home.contains("Editors"));
        tap("Log out", true);
        assertFalse(AuthHelper.isLoggedIn());
        // the members' row asks for login first, then opens
        tap("Members", true);
        // While logged out, the gated row shows this toast and the login form; login() fails at
        // once if no form is showing.
        assertEquals("Please log in.", ShadowToast.getTextOfLatestToast());
        login("ada@example.com", "lovelace");
        // Once logged in, the row opens its page, whose file name appears in the screen text.
        assertTrue(AppStart.screen(host, "members").contains("accounts-members.html"));
    }

    @Test
    public void appThatRequiresAuthAsksAtTheStart() throws Exception {
        // launch takes extra config JSON; requiresAuth true makes the start stop at the login form
        // instead of reaching the first screen.
        launch(null, "{\"requiresAuth\":true}");
        // the start stops on the login form, after the terms
        assertFalse(AppStart.toFirstScreen(host));
        login("bob@example.com", "wrong");
        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
        login("bob@example.com", "builder");
        // A good login lets the start go on: first the tutorial, which is skipped with its skip
        // text, and then the main activity.
        shows(TutorialActivity.class, 30000);
        host.current().findViewById(R.id.text_skip).performClick();
        shows(ABActivity.class, 30000);
        host.settle(1500, 20000);
        assertTrue(AppStart.screen(host, "first screen, bob").contains("Log out\nMembers\n"));
    }

    @Test
    public void researchLoginPostsToTheSetHostAndReadsRolesFromUserData() throws Exception {
        // This provider's settings point authenticate_url at the test server, so its posts are
        // recorded and last() can find them.
        start("{\"providerId\":\"accounts-research\",\"type\":\"tctmd\",\"settings\":{\"authenticate_url\":\"http://127.0.0.1:18080/okta/authenticate\"}}");
        tap("Log in", true);
        login("ada@example.com", "wrong");
        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
        login("ada@example.com", "lovelace");
        assertTrue(AuthHelper.isLoggedIn());
        // This provider sends the address in a field named username, not email.
        assertEquals("ada@example.com", last("/okta/authenticate").form.get("username"));
        // the roles come as "member,editor": the editors' row shows
        assertTrue(AppStart.screen(host, "home, ada").contains("Log out\nMembers\nEditors\n"));
    }

    /**
     * The implicit-grant provider loads its sign-in page in the login dialog's WebView; signIn
     * posts the credentials for that page, and redirected hands the answer back to the app.
     */
    @Test
    public void implicitGrantSignInThenProfile() throws Exception {
        start("{\"providerId\":\"accounts-signin\",\"type\":\"parallels\",\"settings\":{\"url\":\"http://127.0.0.1:18080/oauth2/authorize\","
                + "\"client_id\":\"demo\",\"redirect_uri\":\"http://127.0.0.1:18080/oauth2/done\",\"state\":\"true\","
                + "\"userprofile_uri\":\"http://127.0.0.1:18080/oauth2/userinfo\"}}");
        tap("Log in", true);
        // a wrong password gets the sign-in page again, and no redirect
        assertNull(signIn("ada@example.com", "wrong"));
        assertFalse(AuthHelper.isLoggedIn());
        String redirect = signIn("ada@example.com", "lovelace");
        // An implicit grant puts the token in a fragment after the redirect URI, and the prefix
        // check confirms that shape.
        assertTrue(redirect, redirect.startsWith("http://127.0.0.1:18080/oauth2/done#access_token="));
        assertTrue(redirected(redirect));
        // the profile was asked for with the token the redirect carried; its roles apply
        assertEquals("Bearer " + redirect.replaceAll(".*access_token=([^&]*).*", "$1"), last("/oauth2/userinfo").authorization);
        assertTrue(AppStart.screen(host, "home, ada").contains("Log out\nMembers\nEditors\n"));
    }

    @Test
    public void implicitGrantSignInWithAQueryInTheRedirectUri() throws Exception {
        // Here the redirect URI already has a query, so the token fragment follows that query.
        start("{\"providerId\":\"accounts-signin\",\"type\":\"parallels\",\"settings\":{\"url\":\"http://127.0.0.1:18080/oauth2/authorize\","
                + "\"client_id\":\"demo\",\"redirect_uri\":\"http://127.0.0.1:18080/oauth2/done?app=accounts\","
                + "\"userprofile_uri\":\"http://127.0.0.1:18080/oauth2/userinfo\"}}");
        tap("Log in", true);
        String redirect = signIn("ada@example.com", "lovelace");
        // The app must still take the longer redirect as its own and finish the login.
        assertTrue(redirect, redirect.startsWith("http://127.0.0.1:18080/oauth2/done?app=accounts#access_token="));
        assertTrue(redirected(redirect));
    }

    @Test
    public void signedInRequestsCarryTheTokenOnlyToItsOwnHost() {
        // The hybrid provider is built directly and its credential field is set by reflection, so
        // which requests get an Authorization header can be tested without any sign-in.
        AuthProvider hybrid = new AuthProvider_PwCABHybrid(RuntimeEnvironment.getApplication(), new AuthProviderModel());
        AuthCredential credential = new AuthCredential("hybrid");
        credential.setAccessToken("access-1");
        credential.setAffinityToken("affinity-1");
        ReflectionHelpers.setField(hybrid, "credential", credential);
        // Both the provider's own host and the test server's host get the header.
        assertNotNull(hybrid.authorizedRequest("https://fedsvc.firm-one.example/me").header("Authorization"));
        assertNotNull(hybrid.authorizedRequest("http://127.0.0.1:18080/api/chat").header("Authorization"));
        // another host that names them only in its query gets neither
        assertNull(hybrid.authorizedRequest("http://example.org/go?to=https://fedsvc.firm-one.example/me").header("Authorization"));
        assertNull(hybrid.authorizedRequest("http://example.org/go?to=http://127.0.0.1:18080/api/chat").header("Authorization"));
    }

    @Test
    public void authorizationCodeExchangeThenAppAuthorize() throws Exception {
        // An authorization-code provider: the redirect carries a code, the app exchanges it at
        // token_uri, and it then sends the user's profile data to the app's authorize endpoint.
        start("{\"providerId\":\"accounts-firm\",\"type\":\"pwcabhybrid\",\"settings\":{\"authorize_uri\":\"http://127.0.0.1:18080/oauth2/authorize\","
                + "\"token_uri\":\"http://127.0.0.1:18080/oauth2/token\",\"client_id\":\"demo\",\"client_secret\":\"demo-secret\","
                + "\"redirect_uri\":\"http://127.0.0.1:18080/oauth2/done\",\"userprofile_uri\":\"http://127.0.0.1:18080/oauth2/userinfo\"}}");
        tap("Log in", true);
        // cy signs in, but the app's authorize refuses her
        assertFalse(redirected(signIn("cy@example.com", "visitor")));
        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
        // The refused authorize still received the profile as JSON in userData, which shows that
        // the code exchange and the profile request ran first.
        assertTrue(last("/api/auth/authorize").form.get("userData").contains("\"email\":\"cy@example.com\""));
        String redirect = signIn("bob@example.com", "builder");
        // Here the code comes as a query parameter, not in a fragment as with the implicit grant.
        assertTrue(redirect, redirect.startsWith("http://127.0.0.1:18080/oauth2/done?code="));
        assertTrue(redirected(redirect));
        assertEquals("authorization_code", last("/oauth2/token").form.get("grant_type"));
        // last() now returns the accepted authorize post, which is newer than the refused one.
        AuthEndpoints.Post authorize = last("/api/auth/authorize");
        assertTrue(authorize.form.get("userData"), authorize.form.get("userData").contains("\"email\":\"bob@example.com\""));
        assertTrue(AppStart.screen(host, "home, bob").contains("Log out\nMembers\n"));
    }

    /**
     * Signs in on the page the login dialog's WebView loaded, as its form would post: the page's
     * fields and the user's. Returns where the server redirects (null when it shows the page again).
     */
    private String signIn(String user, String password) throws IOException {
        // The last URL the WebView loaded is the authorize page with the app's query. That query
        // is reused as the form body, so the page's own fields go back as its form would send
        // them.
        String page = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://127.0.0.1:18080/oauth2/authorize?"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/oauth2/authorize").openConnection();
        // Redirects are not followed, so the Location header can be read instead of the page it
        // points to.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write((page.substring(page.indexOf('?') + 1) + "&username=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        // Reading the response code completes the exchange before the header is read.
        c.getResponseCode();
        // This is null when the answer has no Location, as when the page is shown again for a
        // wrong password.
        return c.getHeaderField("Location");
    }

    /** Hands the redirect to the WebView's client as the WebView does, then waits for the login. */
    private boolean redirected(String url) {
        WebView web = webView();
        // The toast count taken before the redirect lets the wait end on a refusal as well as on a
        // login.
        final int toasts = ShadowToast.shownToastCount();
        // shouldOverrideUrlLoading returns whether the app's client took the URL itself.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return AuthHelper.isLoggedIn() || ShadowToast.shownToastCount() > toasts;
            }
        }, 10000);
        host.settle(1000, 5000);
        // Both conditions must hold: a redirect the client handles but that ends in a refusal
        // gives false.
        return handled && AuthHelper.isLoggedIn();
    }

    @Test
    public void remoteBookmarkSyncSendsAndMergesTheList() throws Exception {
        start(null);
        // logged out, the sync asks for login first
        openLink("evrorex://pushmodule/accounts-bookmarks");
        openLink("evrorex://remotebookmarksync");
        assertEquals("Please log in.", ShadowToast.getTextOfLatestToast());
        login("ada@example.com", "lovelace");
        // a story bookmarked here, then the sync the bookmarks module names
        openLink("evrorex://pushmodule/accounts-club");
        tap("Club night on Friday", true);
        // togglebookmark acts on the open story, here the one just tapped.
        openLink("evrorex://togglebookmark");
        openLink("evrorex://pushmodule/accounts-bookmarks");
        openLink("evrorex://remotebookmarksync");
        // The sync posts the local list as JSON in the bookmarks field; the story identifier c1
        // shows that the new bookmark was included.
        AuthEndpoints.Post post = last("/api/bookmarks/sync");
        assertNotNull(post);
        assertTrue(post.form.get("bookmarks"), post.form.get("bookmarks").contains("\"storyIdentifier\":\"c1\""));
        // the answer (ada's kept bookmark and the sent one) replaces the local list
        String screen = AppStart.screen(host, "synced");
        // The reading-list entry was never bookmarked on the device, so seeing it shows that the
        // list came from the server's answer.
        assertTrue(screen.contains("Club night on Friday") && screen.contains("New reading list"));
    }

    @Test
    public void chatAsksConsentAndRetriesAFailedPost() throws Exception {
        start(null);
        // declined: no chat, no post
        openLink("evrorex://launchchat/c-general/General");
        // The chat link first shows the consent dialog with the purpose's title and text.
        assertTrue(AppStart.screen(host, "consent").contains("Chat\nYour messages are sent to the event's chat server."));
        dialogButton(R.id.declineButton);
        assertEquals("Consent required to continue.", ShadowToast.getTextOfLatestToast());
        // After a decline, no consent action reaches the server.
        assertNull(last("/api/consent/action"));
        // accepted while the server is away: the post fails and a retry is set for 30 min later
        openLink("evrorex://launchchat/c-general/General");
        // Stopping the server before accepting makes the consent post fail, which schedules the
        // retry alarm.
        server.stop();
        dialogButton(R.id.acceptButton);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.current().getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm retry = waitForAlarm(alarms);
        assertNotNull(retry);
        // The consent is kept on the device even though the post failed.
        assertTrue(ConsentHelper.getConsents().contains("CHAT"));
        // the alarm's broadcast, once the server is back, sends the post with the first time
        server = AppStart.startServer();
        // Sending the alarm's PendingIntent runs the retry as the alarm would.
        retry.operation.send();
        host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return last("/api/consent/action") != null;
            }
        }, 10000);
        AuthEndpoints.Post post = last("/api/consent/action");
        assertEquals("accounts-chat", post.form.get("consentPurposeId"));
        assertEquals("accepted", post.form.get("action"));
        // createdOnUtc must be the time saved in the retry intent when consent was given, not the
        // time of the retry.
        assertEquals(shadowOf(retry.operation).getSavedIntent().getStringExtra("evrorex.consent.createdOn"), post.form.get("createdOnUtc"));
    }

    /**
     * Waits until the shadow alarm manager holds a scheduled alarm. If the wait ends without one,
     * the peek returns null, which the caller asserts against.
     */
    private ShadowAlarmManager.ScheduledAlarm waitForAlarm(final ShadowAlarmManager alarms) {
        host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return alarms.peekNextScheduledAlarm() != null;
            }
        }, 10000);
        return alarms.peekNextScheduledAlarm();
    }

    /**
     * Clicks the view with this id in the shown dialog, then lets the app settle before the test
     * reads the result.
     */
    private void dialogButton(int id) {
        AppStart.dialogView(id).performClick();
        host.settle(1000, 10000);
    }

    private AuthEndpoints.Post last(String path) {
        // Walks the server's recorded posts from newest to oldest and returns the first whose path
        // matches exactly, or null when nothing was posted to that path.
        for (int i = server.auth.posts.size() - 1; i >= 0; i--) {
            if (server.auth.posts.get(i).path.equals(path)) {
                return server.auth.posts.get(i);
            }
        }
        return null;
    }

    /** Fills and sends the login form, then waits for the answer. */
    private void login(String email, String password) {
        View form = loginForm();
        // Fails at once when no login dialog is showing, instead of waiting for a timeout.
        assertNotNull("no login form", form);
        ((EditText) form.findViewById(R.id.auth_login_view_builder_user_email)).setText(email);
        ((EditText) form.findViewById(R.id.auth_login_view_builder_user_password)).setText(password);
        // Counting toasts before the click lets the wait end on a new toast, the sign of a
        // refusal, as well as on a login.
        final int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.auth_login_view_builder_login_button).performClick();
        host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return AuthHelper.isLoggedIn() || ShadowToast.shownToastCount() > toasts;
            }
        }, 10000);
        host.settle(500, 5000);
        AppStart.screen(host, "login " + email);
    }

    private View loginForm() {
        // Returns the decor view of the first showing dialog that holds the login button, or null.
        // getShownDialogs still lists dismissed dialogs, so isShowing leaves them out.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && d.getWindow().getDecorView().findViewById(R.id.auth_login_view_builder_login_button) != null) {
                return d.getWindow().getDecorView();
            }
        }
        return null;
    }
}
