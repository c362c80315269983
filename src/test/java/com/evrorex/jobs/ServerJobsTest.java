/*
 * Runs the app against the local content server and checks both what reaches that server and what
 * the user sees: the forced update and OS check, a content update restart, surveys, polls, saved
 * forms, the story editor, chat, push registration and analytics hits. Each test drives the app
 * through deep links with open(). It waits on host.runUntil conditions that poll the server's
 * recorded requests or Robolectric's dialog, toast and notification shadows, and reads the top
 * showing dialog with topDialog(). start() clears static state that the sandbox carries between
 * tests, and stop() sends the app home unless the test already did, as recorded in left.
 */
package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evrorex.R;
import com.evrorex.host.AppStart;
import com.evrorex.host.ContentServer;
import com.evrorex.host.Launcher;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.UUIDGenerator;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.helpers.ActiveActivitiyHelper;
import com.evrorex.ui.framework.Session;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

/** Surveys, polls, saved forms, the story editor, chat and analytics against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = ServerJobsTest.LoadedWebView.class)
public class ServerJobsTest extends JobTest {

    /**
     * Set by a test that has already sent the app home, so stop() does not press home a second
     * time; JUnit makes a new instance for each test, so it begins false every time.
     */
    private boolean left;

    /**
     * Robolectric's web view, keeping the last one given a URL: the poll's results view joins the
     * dialog only once its page has finished, which Robolectric's never does.
     */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {

        /**
         * Static so the poll test can reach the view without searching the dialog for it; each
         * loadUrl call overwrites it.
         */
        static WebView last;

        /**
         * Robolectric injects the WebView this shadow belongs to.
         */
        @RealObject
        private WebView view;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The shadow's own loadUrl runs first so it still records the URL for
            // getLastLoadedUrl, and only then is the view remembered.
            super.loadUrl(url);
            last = view;
        }
    }

    @Before
    @Override
    public void start() throws Exception {
        // each start is a new process, but the sandbox keeps the app's statics from earlier tests:
        // the count of started activities (other tests leave theirs started), the analytics
        // providers registered from an earlier start's config, the file provider's roots in an
        // earlier test's folders
        Field started = ActiveActivitiyHelper.class.getDeclaredField("startedActivities");
        // These are private static fields, so setAccessible is needed before get or set with a
        // null receiver.
        started.setAccessible(true);
        started.set(null, 0);
        Field providers = AnalyticsHelper.class.getDeclaredField("providers");
        // The map is cleared in place rather than replaced, so the app's later registrations from
        // this start's config are the only entries it holds.
        providers.setAccessible(true);
        ((Map<?, ?>) providers.get(null)).clear();
        // sCache is the support FileProvider's static cache of path strategies by authority;
        // clearing it makes the next lookup read the roots again and point them at this test's
        // folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Tests with Update in the method name edit the content with ownContent() before the app
        // may start. contentUpdateRestartsWithTheNewConfig calls super.start() itself afterwards,
        // and the mandatory update test starts the server and launcher by hand.
        if (!name.getMethodName().contains("Update")) {
            super.start();
        }
    }

    @After
    @Override
    public void stop() {
        // the app leaves the foreground, so the next test's start counts as the app's first
        if (host != null && !left && host.current() != null && !host.current().isFinishing()) {
            host.home();
        }
        super.stop();
    }

    /**
     * Replaces every occurrence of from with to in a content file, reading and writing it as
     * UTF-8. The assertion makes a fixture that no longer holds from fail here, rather than leave
     * the file unchanged and let the test go on for another reason.
     */
    private void edit(String file, String from, String to) throws IOException {
        Path p = content.resolve(file);
        String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        Files.write(p, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void mandatoryUpdateDownloadsTheApkAndAnOldOsIsStopped() throws Exception {
        ownContent();
        // The fixed seed 11 gives the same 300000 bytes on each run; later they are compared byte
        // for byte with the file the app saved.
        byte[] apk = new byte[300000];
        new Random(11).nextBytes(apk);
        Files.write(content.resolve("pages/services-update.apk"), apk);
        // Both edits happen before the server starts, so the first config the app reads already
        // carries the raised minVersion and this local download URL.
        edit("app.json", "\"minVersion\": \"1.0\"", "\"minVersion\": \"1.1\"");
        edit("app.json", "\"url\": \"\"", "\"url\": \"http://127.0.0.1:18080/pages/services-update.apk\"");
        // Started here because start() skipped super.start() for this test.
        server = AppStart.startServer();
        host = new Launcher();
        host.launch();
        // The first prompt is a dialog with an accept button, not an AlertDialog; the wait needs
        // both the dialog and the button to exist before the click.
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return topDialog() != null && topDialog().findViewById(R.id.acceptButton) != null;
            }
        }, 30000));
        topDialog().findViewById(R.id.acceptButton).performClick();
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return topDialog() instanceof AlertDialog;
            }
        }, 30000));
        assertTrue(AppStart.screen(host, "update required").contains("A new version of the app is required.\n[OK]"));
        ((AlertDialog) topDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Application app = RuntimeEnvironment.getApplication();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait ends when the notification with id 102 is posted; the toast shown when the
        // download began is then still the latest one.
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return shadowOf(manager).getNotification(102) != null;
            }
        }, 30000));
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
        Notification ready = shadowOf(manager).getNotification(102);
        assertEquals("Update Ready", shadowOf(ready).getContentTitle().toString());
        // Tapping the ready notification would send an install-package intent, and the file in the
        // external cache dir must equal the random bytes exactly.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(ready.contentIntent).getSavedIntent().getAction());
        assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(app.getExternalCacheDir(), "update.apk").toPath())));

        // a device below the content's minimum OS version is stopped with an alert
        edit("app.json", "\"minOsVersion\": \"19\"", "\"minOsVersion\": \"99\"");
        host.launch();
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return topDialog() instanceof AlertDialog;
            }
        }, 30000));
        assertTrue(AppStart.screen(host, "os too old").contains("This app needs a newer version of Android.\n[OK]"));
        ((AlertDialog) topDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(500, 5000);
        // After OK the app closes: either no activity is current or the current one is finishing.
        assertTrue(host.current() == null || host.current().isFinishing());
    }

    @Test
    public void contentUpdateRestartsWithTheNewConfig() throws Exception {
        ownContent();
        super.start();
        // the content's owner publishes a new config package
        edit("app.json", "{ \"name\": \"config\", \"version\": 1", "{ \"name\": \"config\", \"version\": 2");
        edit("locale/en_US.json", "\"news_title\": \"News\"", "\"news_title\": \"Latest news\"");
        edit("app.json", "{ \"name\": \"locale\", \"version\": 1", "{ \"name\": \"locale\", \"version\": 2");
        AppStart.open(host, "evrorex://pushmodule/home");
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return topDialog() instanceof AlertDialog;
            }
        }, 30000));
        assertTrue(AppStart.screen(host, "content update").contains("New content is available. Load it now?"));
        ((AlertDialog) topDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Yes restarts through the splash screen; the test then waits up to 60 s for a live
        // ABActivity before reading the new title.
        assertTrue(shows(SplashActivity.class, 30000));
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return host.current() instanceof ABActivity && !host.current().isFinishing();
            }
        }, 60000));
        host.settle(1500, 30000);
        String screen = AppStart.screen(host, "after content update");
        assertTrue(screen, screen.contains("Latest news"));
    }

    @Test
    public void surveySendsEveryFieldKindAndStaysOpenWhenRefused() {
        // The link's segments include inst-1 and Visit, which come back to the server below as
        // instanceId and friendlyName.
        open("evrorex://launchsurvey/services-visit/x/inst-1/Visit");
        final Dialog survey = topDialog();
        assertTrue(AppStart.screen(host, "survey").contains("Would you come again?\n[Yes]\n[No]"));
        // the required name is empty: the server refuses, the survey stays open
        survey.getWindow().getDecorView().findViewWithTag("submit").performClick();
        // The server also records the refused submission, so waitFor(1) returns after it and the
        // accepted one is read below at index 1.
        waitFor(1);
        assertEquals("The survey could not be sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(survey.isShowing());

        ((EditText) survey.getWindow().getDecorView().findViewWithTag("name")).setText("Ann");
        ((EditText) survey.getWindow().getDecorView().findViewWithTag("age")).setText("41");
        survey.getWindow().getDecorView().findViewWithTag("submit").performClick();
        waitFor(2);
        host.settle(500, 5000);
        assertEquals("Thank you for your answers.", ShadowToast.getTextOfLatestToast());
        assertFalse(survey.isShowing());
        Map<String, String> sent = server.services.surveys.get(1);
        assertEquals("inst-1", sent.get("instanceId"));
        assertEquals("Visit", sent.get("friendlyName"));
        String answers = sent.toString();
        // Each entry pairs a question id with its answer index and value as the map's toString
        // prints them. comments, rating, when and again are checked only for being present, and no
        // question id beginning with old may be sent.
        for (String kept : new String[]{"=name, answers[0].Value=Ann", "=comments,", "=rating,", "=crowd, answers[3].Value=Busy",
                "=device, answers[4].Value=Tablet", "=contact, answers[5].Value=false", "=when,", "=age, answers[7].Value=41", "=again,", "=source, answers[9].Value=app"}) {
            assertTrue(kept + " in " + answers, answers.contains(kept));
        }
        assertFalse(answers.contains("=old"));
        // leaving the app ends the analytics session: the Piwik stand-in sends the survey's events and the screens
        host.home();
        left = true;
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return server.services.events().contains("Survey/Completed/services-visit|Visit survey");
            }
        }, 20000));
        assertTrue(server.services.events().contains("Survey/Initiated/services-visit|Visit survey"));
        // Only the first hit's idsite is checked.
        assertEquals("7", server.services.hits.get(0).get("idsite"));
        // A screen view is a hit with an action name and no event category (e_c); the |= keeps the
        // flag true once any hit matches.
        boolean screenView = false;
        for (Map<String, String> hit : server.services.hits) {
            screenView |= hit.containsKey("action_name") && !hit.containsKey("e_c");
        }
        assertTrue(screenView);
    }

    /**
     * Waits until the server holds at least surveys submissions, a dialog has been shown, and at
     * least as many toasts have been shown, so the toast read next belongs to this submission. The
     * counts are totals since the test began, which is why the argument rises by one on each
     * submit.
     */
    private void waitFor(final int surveys) {
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return server.services.surveys.size() >= surveys && ShadowDialog.getLatestDialog() != null
                        && ShadowToast.shownToastCount() >= surveys;
            }
        }, 20000));
        host.settle(500, 5000);
    }

    @Test
    public void pollVoteIsCountedAndAPendingPollShowsNoAnswers() throws Exception {
        open("evrorex://launchpoll/lunch");
        String screen = AppStart.screen(host, "poll");
        assertTrue(screen, screen.contains("What's for lunch?\n[Soup]\n[Salad]\n[Noodles]"));
        // The answer views are tagged with their answer ids, and a2 comes back to the server as
        // pollAnswerId.
        View salad = topDialog().getWindow().getDecorView().findViewWithTag("a2");
        salad.performClick();
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return server.services.votes.size() == 1;
            }
        }, 20000));
        host.settle(1500, 10000);
        assertEquals("a2", server.services.votes.get(0).get("pollAnswerId"));
        assertEquals("services-1", server.services.votes.get(0).get("pollId"));
        // the dialog shows the poll's results page in place of the answers once the page has
        // loaded (Robolectric's WebView loads nothing: its client is told the page finished)
        pagesFinished(LoadedWebView.last);
        host.settle(1500, 10000);
        screen = AppStart.screen(host, "poll results");
        assertTrue(screen, screen.contains("(web page http://127.0.0.1:18080/polls/show/lunch)") && !screen.contains("[Salad]"));
        assertEquals("Thank you for voting.", ShadowToast.getTextOfLatestToast());

        // Dismissed first so topDialog() finds the next poll's dialog and not this one.
        topDialog().dismiss();
        open("evrorex://launchpoll/dinner");
        screen = AppStart.screen(host, "pending poll");
        // A pending poll shows the app's pending string and none of its answers.
        assertTrue(screen, screen.contains(host.current().getString(R.string.pending)));
        assertFalse(screen.contains("[Fish]"));
    }

    @Test
    public void aPollLinkWithAnUnknownCodeOpensNoPoll() {
        // AppStart.open is used rather than open(), which would wait 30 s for a dialog that never
        // comes.
        AppStart.open(host, "evrorex://launchpoll/breakfast");
        host.settle(1500, 30000);
        assertEquals(null, topDialog());
    }

    @Test
    public void savedFormIsListedAndARequiredFieldIsAskedFor() {
        open("evrorex://launchform/services-contact/Contact");
        AlertDialog form = (AlertDialog) topDialog();
        // The Name field is still empty, so the positive button only shows the required-field
        // toast and the dialog stays open.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(500, 5000);
        assertEquals("Field Name is required", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        ((EditText) form.getWindow().getDecorView().findViewWithTag("name")).setText("Ann");
        ((EditText) form.getWindow().getDecorView().findViewWithTag("message")).setText("Where do I park?");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(1000, 10000);
        assertFalse(form.isShowing());
        // The saved form is stored as JSON text in shared preferences under FORM_FEED. The empty
        // default makes the contains checks fail rather than throw when nothing was saved.
        String saved = IOHelper.getSharedPreferences("FORM_FEED", "");
        // topic was never typed, so Tickets is saved from the form's own preset value.
        assertTrue(saved, saved.contains("\"name\":\"Ann\"") && saved.contains("\"topic\":\"Tickets\""));

        AppStart.open(host, "evrorex://pushmodule/services-forms");
        host.settle(1500, 30000);
        String screen = AppStart.screen(host, "saved forms");
        // The saved forms module lists each entry as its name line followed by its topic line.
        assertTrue(screen, screen.contains("Ann\nTickets\n"));
    }

    @Test
    public void storyEditorSavesTheStoryAndItReloads() {
        AppStart.open(host, "evrorex://pushmodule/services-stories");
        host.settle(1500, 30000);
        tap("Harbour walk", false);
        // Tapping the entry sets the session's current story, and the editor opened next fills its
        // fields from that story.
        assertEquals("Meet at the pier at nine.", Session.getInstance().getCurrentStory().getData().get("summary"));

        open("evrorex://launchstoryeditor");
        AlertDialog form = (AlertDialog) topDialog();
        EditText title = (EditText) form.getWindow().getDecorView().findViewWithTag("title");
        assertEquals("Harbour walk", title.getText().toString());
        title.setText("");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(500, 5000);
        assertEquals("Field Title is required", ShadowToast.getTextOfLatestToast());
        title.setText("Harbour walk");
        ((EditText) form.getWindow().getDecorView().findViewWithTag("summary")).setText("Meet at the gate at ten.");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save reaches the server as one content item, read back below under the key 701.
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return server.services.contentItems.size() == 1;
            }
        }, 20000));
        host.settle(1500, 10000);
        assertEquals("Meet at the gate at ten.", server.services.contentItems.get("701").get("summary"));
        AppStart.screen(host, "story saved");
        // the detail reloads the story from the server's answer
        assertEquals("Meet at the gate at ten.", Session.getInstance().getCurrentStory().getData().get("summary"));
    }

    @Test
    public void chatShowsTheChannelSendsAndPollsForNewMessages() throws Exception {
        open("evrorex://launchchat/c-lobby/Lobby");
        // The chat dialog first shows an accept button, and the channel opens only after it is
        // tapped.
        topDialog().getWindow().getDecorView().findViewById(R.id.acceptButton).performClick();
        host.settle(2000, 20000);
        String screen = AppStart.screen(host, "chat");
        assertTrue(screen, screen.contains("Welcome to the lobby.") && screen.contains("Sessions start at ten."));

        // An empty text is expected to send nothing, so send() waits only 1 s before checking that
        // the count is unchanged.
        send("");
        send("Hello all");
        // the server keeps the channel's two messages and the one sent (an empty one is not sent)
        assertEquals("Welcome to the lobby.\nSessions start at ten.\nHello all\n", kept("channelId", "lobby"));
        // another member writes; the chat shows it at its next 5 s poll
        post("/api/chat/SendMessage", "channelId=lobby&type=1&body=Coffee+is+ready");
        Thread.sleep(1000);
        // The main looper's clock moves 5 s forward so that the chat's scheduled poll comes due
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.settle(1500, 10000);
        screen = AppStart.screen(host, "chat polled");
        assertTrue(screen, screen.contains("Hello all") && screen.contains("Coffee is ready"));

        // Dismissed so topDialog() returns the next chat's dialog; that chat's messages are kept
        // under userId instead of channelId.
        topDialog().dismiss();
        open("evrorex://launchchat/u-bob/Bob");
        send("Hi Bob");
        assertEquals("Hi Bob\n", kept("userId", "bob"));
    }

    @Test
    public void pushRegistersAndATappedMessageOpensItsLink() throws Exception {
        // Registration needs no user action after start; the first recorded registration is
        // checked.
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return !server.services.registrations.isEmpty();
            }
        }, 20000));
        Map<String, String> registration = server.services.registrations.get(0);
        assertEquals("android", registration.get("platform"));
        assertEquals("YOUR_GCM_SENDER_ID", registration.get("senderID"));
        // the app sends its installation id with the id GCM gave it, and keeps the device id the
        // server answered
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(UUIDGenerator.getInstallationId(), registration.get("installationId"));
        // The test settles before reading preferences, so the app has time to store the device id
        // from the server's reply.
        host.settle(500, 5000);
        String device = registration.get("publicDeviceId");
        assertEquals(device, IOHelper.getSharedPreferences("publicDeviceId", null));
        assertEquals(device, Session.getInstance().getPushRegId());

        // a message as GCM delivers it; one without an alert shows the app's default text
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("link", "evrorex://pushmodule/services-stories"));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("alert", "Lunch is served").putExtra("link", "evrorex://pushmodule/services-forms"));
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return shadowOf(manager).getAllNotifications().size() == 2;
            }
        }, 20000));
        Notification stories = null, forms = null;
        // The notifications are told apart by their content text, so the order in which they were
        // posted does not matter.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            String text = shadowOf(n).getContentText().toString();
            if (text.equals("Lunch is served")) {
                forms = n;
            } else if (text.equals(app.getString(R.string.gcm_message))) {
                stories = n;
            }
        }
        assertNotNull(stories);
        assertNotNull(forms);
        // Sending the content intent acts as the user's tap, and the app then routes to the link's
        // module.
        forms.contentIntent.send();
        host.settle(1500, 20000);
        assertEquals("services-forms", Session.getInstance().getCurrentModule().getRouteId());
        assertTrue(AppStart.screen(host, "push tapped").contains("Saved forms"));
    }

    /**
     * Types text into the first EditText of the chat and taps its first ImageButton. It then
     * checks that the server's message count rose by exactly one, or stayed the same for empty
     * text. The count is read before the click so that only this send is counted, and runUntil's
     * result is ignored because the empty case is expected to time out.
     */
    private void send(String text) {
        View chat = topDialog().getWindow().getDecorView();
        first(chat, EditText.class, true).setText(text);
        final int before = server.services.chatMessages();
        first(chat, ImageButton.class, true).performClick();
        host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return server.services.chatMessages() > before;
            }
        }, text.isEmpty() ? 1000 : 20000);
        host.settle(1000, 10000);
        assertEquals(text.isEmpty() ? before : before + 1, server.services.chatMessages());
    }

    /** The bodies of the messages the server keeps in the channels with the value at the key, a line each. */
    private String kept(String key, String value) throws Exception {
        StringBuilder bodies = new StringBuilder();
        // Reads the server's private channels field through field(). A channel without the key
        // gives an empty string from path().asText(), so it matches only an empty value.
        for (JsonNode channel : (JsonNode) field(server.services, "channels")) {
            if (channel.path(key).asText().equals(value)) {
                for (JsonNode message : channel.path("messages")) {
                    bodies.append(message.path("body").asText()).append('\n');
                }
            }
        }
        return bodies.toString();
    }

    /**
     * Waits up to 30 s for a dialog but does not assert one appeared, then lets the UI settle.
     */
    private void open(String link) {
        AppStart.open(host, link);
        host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return topDialog() != null;
            }
        }, 30000);
        host.settle(1500, 30000);
    }

    /**
     * Takes the last showing dialog in the order Robolectric recorded them as the top one; returns
     * null when none is showing.
     */
    private static Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                top = d;
            }
        }
        return top;
    }

    /**
     * Sends form text straight to the local server as another client would, without going through
     * the app. Writing the body before getResponseCode sends the request, and any status other
     * than 200 fails the test.
     */
    private static void post(String path, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("http://127.0.0.1:" + ContentServer.PORT + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
