/*
 * Exercises page-type modules: local and remote web pages with the evrorex JavaScript bridge, the
 * PDF viewer, bookmarks, notes and the notepad, consent settings and generic action modules. The
 * @Before start() runs before every test, adds a consent purpose override for tests named
 * consentSettings*, and then calls JobTest.start(). Tests open modules through evrorex: links and
 * check the screen dump, Robolectric's shadows of toasts, web views, dialogs and started
 * activities, and the consent and bookmark helpers. writeNote, notepad, noteText and sent wrap
 * repeated steps. sent pumps the main looper until the app starts a chooser.
 */
package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.consent.ConsentHelper;
import com.evrorex.consent.ConsentScope;
import com.evrorex.host.AppStart;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.NotepadActivity;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.PdfViewerHelper;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Web page, PDF viewer, bookmarks, notes, consent settings and generic action modules (parts/pages.json). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-mdpi")
public class PageJobsTest extends JobTest {

    @Before
    @Override
    public void start() throws Exception {
        // The running test's method name selects the override, so it applies only to the consent
        // tests.
        if (name.getMethodName().startsWith("consentSettings")) {
            // the pages part's purposes stand for the LOCATION and CHAT scopes here only: the sample content
            // maps CHAT to the chat job's purpose
            ownContent("{\"settings\":{\"consentPurposes\":{\"LOCATION\":\"pages-location\",\"CHAT\":\"pages-chat\"}}}");
        }
        super.start();
    }

    private String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Toggles the bookmark of the story on screen; the toast the app shows. */
    private String toggleBookmark() {
        // The action works on whichever story is on screen; the toast it shows is read after
        // settling.
        AppStart.open(host, "evrorex://togglebookmark");
        host.settle(500, 5000);
        return lastToast();
    }

    @Test
    public void localHtmlPageRunsItsLinksThroughTheBridge() {
        AppStart.open(host, "evrorex://pushmodule/pages-web");
        host.settle(1500, 30000);
        // the page is loaded once the web view has a height; Robolectric's WebView never gets one
        // (0x0 whatever its layout), so the test gives it the detail pane's height as a device does
        WebView web = (WebView) host.current().findViewById(R.id.webview);
        // Reflection writes the parent's height into the view's bottom edge, so the web view
        // reports a non-zero height; the global layout dispatched next lets the page be loaded.
        ReflectionHelpers.setField(web, "mBottom", ((View) web.getParent()).getHeight());
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        host.settle(500, 5000);
        String screen = AppStart.screen(host, "local html");
        assertTrue(screen, screen.contains("(web) Quick links Say hello Open the guide"));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // a device reports about:blank as the URL of data loaded without a history URL; the shadow keeps none
        web.loadDataWithBaseURL(page.baseUrl, page.data, page.mimeType, page.encoding, "about:blank");
        // the page's evrorex: links were rewritten to calls of the bridge; a tap runs the javascript:
        // URL, which the browser percent-decodes first
        String href = Jsoup.parse(page.data).select("a").first().attr("href");
        assertTrue(href, href.startsWith("javascript:evrorex.performAction(\""));
        // Takes the text between the first and the last double quote and percent-decodes it; for
        // example, performAction("a%20b") yields "a b".
        String argument = Uri.decode(href.substring(href.indexOf('"') + 1, href.lastIndexOf('"')));
        // The object the page's JavaScript reaches under the name "evrorex".
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("evrorex");
        bridge.performAction(argument);
        host.settle(500, 5000);
        // The first link's action shows this toast once it runs through the bridge.
        assertEquals("Hello from the bridge", lastToast());
    }

    @Test
    public void urlPageLoadsAndItsBridgeRunsNoAction() {
        String screen = openLink("evrorex://pushmodule/pages-page");
        assertTrue(screen, screen.contains("(web page http://127.0.0.1:18080/pages/pages-page.html)"));
        WebView web = (WebView) host.current().findViewById(R.id.webview);
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("evrorex");
        // The toast count is recorded before the call, so the check shows that the bridge of a
        // page loaded from a URL added no toast.
        int toasts = ShadowToast.shownToastCount();
        bridge.performAction("evrorex://toast/from%20a%20remote%20page");
        host.settle(500, 5000);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void pdfViewerDownloadsThePdfAndShowsPagesThumbnailsAndGrid() throws Exception {
        String screen = openLink("evrorex://pushmodule/pages-pdf");
        // The viewer opens in a dialog, with the page indicator at "1 of 3".
        assertTrue(screen, screen.contains("-- dialog --\n1 of 3"));
        View layout = PdfViewerHelper.pdfViewerLayout;
        RecyclerView grid = (RecyclerView) layout.findViewById(R.id.pdfGridView);
        RecyclerView thumbnails = (RecyclerView) layout.findViewById(R.id.pdfThumbnailView);
        // The grid and the thumbnail strip each have one item per page of the three-page PDF.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(3, thumbnails.getAdapter().getItemCount());
        // the grid toggles in and out
        AppStart.open(host, "evrorex://togglepdfviewmode");
        host.settle(500, 5000);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.pdfGridViewContainer).getVisibility());
        assertEquals(View.INVISIBLE, layout.findViewById(R.id.pdfView).getVisibility());
        AppStart.open(host, "evrorex://togglepdfviewmode");
        host.settle(500, 5000);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.pdfView).getVisibility());
        // the seek bar moves to the last page
        ((android.widget.SeekBar) layout.findViewById(R.id.pdfThumbnailSeekbar)).setProgress(2);
        host.settle(500, 5000);
        assertEquals("3 of 3", ((TextView) layout.findViewById(R.id.pageNumTextView)).getText().toString());
    }

    @Test
    public void toggleBookmarkAddsAndRemovesAStoryOfTheBookmarksList() {
        // a story of a feed the config does not list is kept whole and stays bookmarked throughout
        openLink("evrorex://pushmodule/news");
        tap("Welcome to the demo", true);
        toggleBookmark();
        openLink("evrorex://pushmodule/pages-articles");
        tap("Reading offline", true);
        // The story was not bookmarked, so the first toggle adds it.
        assertEquals("Bookmark added", toggleBookmark());
        String list = openLink("evrorex://pushmodule/pages-bookmarks");
        assertTrue(list, list.contains("Reading offline"));
        // Another article that was never bookmarked must stay off the list.
        assertFalse(list, list.contains("Taking notes"));
        tap("Reading offline", true);
        pagesFinished(host.current().getWindow().getDecorView());
        host.settle(500, 5000);
        String detail = AppStart.screen(host, "bookmark detail");
        assertTrue(detail, detail.contains("Save an article to read it later."));
        assertEquals("Bookmark removed", toggleBookmark());
        // The only bookmark left is the news story toggled at the start.
        assertEquals(1, BookmarkHelper.getBookmarks().size());

        // a story whose template's detail is a web page opens from the bookmarks in that page
        openLink("evrorex://pushmodule/feeds-rss");
        tap("Bridge reopens after repairs", true);
        // Bookmarks the RSS story so that it appears on the bookmarks list; the last toggle
        // removes it again.
        toggleBookmark();
        openLink("evrorex://pushmodule/pages-bookmarks");
        String page = tap("Bridge reopens after repairs", true);
        assertTrue(page, page.contains("(web page http://127.0.0.1:18080/pages/feeds-story.html)"));
        assertEquals("Bookmark removed", toggleBookmark());
    }

    @Test
    public void notesAreWrittenBrowsedSentAndDeleted() throws Exception {
        openLink("evrorex://pushmodule/pages-notes");
        writeNote("Buy milk");
        String list = writeNote("Call the office");
        assertTrue(list, list.contains("Buy milk") && list.contains("Call the office"));
        tap("Buy milk", true);
        AppStart.open(host, "evrorex://nextnote");
        host.settle(500, 5000);
        host.settle(500, 5000);
        assertEquals("Call the office", noteText());
        AppStart.open(host, "evrorex://nextnote");
        host.settle(500, 5000);
        // Moving past the last note shows a toast instead of changing the note.
        assertEquals("This is the last note", lastToast());
        AppStart.open(host, "evrorex://previousnote");
        host.settle(500, 5000);
        // previousnote goes back from the second note to the first.
        assertEquals("Buy milk", noteText());

        // Inline sending puts the note text in EXTRA_TEXT of an ACTION_SEND intent.
        Intent sent = sent("evrorex://sendnoteasinlinetext");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Buy milk", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Sending as an attachment passes a file URI in EXTRA_STREAM; the file is read through its
        // path and must hold the note text in UTF-8.
        Uri file = sent("evrorex://sendnoteasattachment").getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Buy milk", new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8));

        AppStart.open(host, "evrorex://deletenote");
        host.settle(500, 5000);
        // Deleting asks for confirmation; the positive button confirms it.
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(1000, 5000);
        // The list is reopened so that it reflects the deletion.
        list = openLink("evrorex://pushmodule/pages-notes");
        assertFalse(list, list.contains("Buy milk"));
        assertTrue(list, list.contains("Call the office"));
    }

    @Test
    public void aBlankNoteIsNotKept() {
        openLink("evrorex://pushmodule/pages-notes");
        // A note of only spaces is not kept, so the list still shows its empty text.
        String list = writeNote("   ");
        assertTrue(list, list.contains("No notes yet."));
    }

    @Test
    public void notepadRouteOpensTheNotepad() {
        AppStart.open(host, "evrorex://pushmodule/notepad");
        host.settle(1500, 30000);
        // On failure, the message names the activity that is current.
        assertTrue(String.valueOf(host.current()), host.current() instanceof NotepadActivity);
    }

    @Test
    public void aClearedNotepadNoteStaysCleared() {
        // Each notepad() call reopens the route; the text set here is expected back after leaving
        // for another module.
        notepad().setText("Buy milk");
        openLink("evrorex://pushmodule/pages-articles");
        assertEquals("Buy milk", notepad().getText().toString());
        // The notepad must save an empty text too, so the old note does not come back.
        notepad().setText("");
        openLink("evrorex://pushmodule/pages-articles");
        assertEquals("", notepad().getText().toString());
    }

    @Test
    public void consentSettingsListTheGrantedConsentsAndASwitchRevokesOne() {
        // Both scopes are granted before the screen opens; the screen lists granted consents.
        ConsentHelper.addConsent(ConsentScope.LOCATION.toString());
        ConsentHelper.addConsent(ConsentScope.CHAT.toString());
        String screen = openLink("evrorex://pushmodule/pages-consents");
        assertTrue(screen, screen.contains("Use my location") && screen.contains("Chat with other visitors"));
        View row = find(host.current().getWindow().getDecorView(), "Use my location", true);
        // The switch sits in the same parent as the label that find() located.
        CompoundButton toggle = (CompoundButton) ((View) row.getParent()).findViewById(R.id.consent_switch);
        // Unchecking the switch revokes LOCATION; its row disappears and the granted consents join
        // to "CHAT".
        toggle.setChecked(false);
        host.settle(1500, 5000);
        screen = AppStart.screen(host, "revoked");
        assertFalse(screen, screen.contains("Use my location"));
        assertTrue(screen, screen.contains("Chat with other visitors"));
        assertEquals("CHAT", String.join(",", ConsentHelper.getConsents()));
    }

    @Test
    public void genericActionModuleRunsItsActionAndTheFirstLoadActionRunsOnce() {
        openLink("evrorex://pushmodule/pages-action");
        // A generic action module runs its action as it opens, here a toast.
        assertEquals("Good morning", lastToast());
        // pages-first's config gives no cache time
        openLink("evrorex://pushmodule/pages-first");
        assertEquals("Welcome to the articles", lastToast());
        // The toast count is taken after the first load; reopening pages-first must show its
        // articles without adding a toast.
        int toasts = ShadowToast.shownToastCount();
        openLink("evrorex://pushmodule/pages-articles");
        String screen = openLink("evrorex://pushmodule/pages-first");
        assertTrue(screen, screen.contains("Reading offline"));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** newnote, the text typed, then another module opened (the note's onPause saves it) and the notes again. */
    private String writeNote(String text) {
        // newnote opens an editor whose note field is filled in next.
        AppStart.open(host, "evrorex://newnote");
        host.settle(500, 5000);
        EditText note = (EditText) host.current().findViewById(R.id.note);
        assertNotNull(note);
        note.setText(text);
        openLink("evrorex://pushmodule/pages-articles");
        return openLink("evrorex://pushmodule/pages-notes");
    }

    /** The notepad route opened; its note field. */
    private EditText notepad() {
        AppStart.open(host, "evrorex://pushmodule/notepad");
        host.settle(1500, 30000);
        return (EditText) host.current().findViewById(R.id.note);
    }

    private String noteText() {
        // The note editor lives in the detail fragment, so its field is looked up in that
        // fragment's view.
        View shown = FragmentHelper.getDetailFragment((BaseActivity) host.current()).getView();
        return ((EditText) shown.findViewById(R.id.note)).getText().toString();
    }

    /** Opens the link and returns the intent the app hands to the system (inside its chooser). */
    private Intent sent(String link) {
        AppStart.open(host, link);
        // Up to 200 rounds: each one idles the main looper, drains the started activities, then
        // sleeps 20 ms, about 4 s of sleep before it gives up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // The chooser wraps the intent to be sent in EXTRA_INTENT, and that inner intent
                // is returned.
                if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                    return started.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                // Any other activity the app starts is launched by the host, so the flow that
                // leads to the chooser can go on.
                host.startActivity(started);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("nothing handed to the system by " + link);
    }
}
