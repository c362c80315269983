/*
 * Robolectric tests that drive the feed modules through app links and check the screen text that
 * AppStart.screen returns. Each test begins at the first screen that JobTest's start method
 * reaches, with a fresh content server. open hands a link to the app, and settled then runs the
 * host while marking WebView pages finished between passes, before reading the screen. tapRow
 * clicks a list row found by its position tag and settles again. titles builds four stories by
 * hand and runs them through StoryParser with a module's compiled filter, changing that module's
 * filter in the Session the app shares.
 */
package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.evrorex.R;
import com.evrorex.host.AppStart;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.framework.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Feed lists and their details, single view, feed search and the feed slider (parts/feeds.json). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class FeedJobsTest extends JobTest {

    /**
     * Hands the link to the app, then returns the screen text once settled has let the linked
     * module load.
     */
    private String open(String link, String title) {
        AppStart.open(host, link);
        return settled(title);
    }

    /**
     * Lets the app finish its work and shows the screen. The WebViews of the screen are told that
     * their page has finished loading, as a device's WebView does and Robolectric's does not.
     */
    private String settled(String title) {
        // Two passes, so that WebViews shown only after the first pass's finished pages have run
        // their work are also told that their page finished.
        for (int i = 0; i < 2; i++) {
            host.settle(1500, 30000);
            // Only the current activity's decor view is walked, so WebViews inside dialogs, which
            // have windows of their own, are not reached here.
            pagesFinished(host.current().getWindow().getDecorView());
        }
        // A shorter last settle lets the work started by the final onPageFinished calls run before
        // the screen is read.
        host.settle(500, 10000);
        return AppStart.screen(host, title);
    }

    /**
     * position is looked up as a view tag, so this relies on each row carrying its adapter
     * position as an Integer tag rather than on its index among the child views.
     */
    private String tapRow(int position, String title) {
        // The sticky-header view wraps a plain ListView, and the rows are looked up in that inner
        // list.
        ListView list = ((StickyListHeadersListView) host.current().findViewById(R.id.generic_feed_list_view)).getWrappedList();
        list.findViewWithTag(position).performClick();
        return settled(title);
    }

    @Test
    public void jsonFeedIsFilteredSortedAndOpensItsHtmlDetail() throws Exception {
        String list = open("evrorex://pushmodule/feeds-json", "json feed");
        // filter data.kind = 'article' drops the notice; sorter title, ascending
        assertFalse(list.contains("Office closed"));
        assertTrue(list.indexOf("A guide to river safety") < list.indexOf("Bird count results"));
        assertTrue(list.indexOf("Bird count results") < list.indexOf("Trail maps for spring"));
        // pull to refresh loads the feed again and builds a new list
        StickyListHeadersListView listView = (StickyListHeadersListView) host.current().findViewById(R.id.generic_feed_list_view);
        // The old adapter is kept to prove below that the refresh replaced the adapter instead of
        // changing it in place.
        Object before = listView.getAdapter();
        PtrFrameLayout ptr = (PtrFrameLayout) host.current().findViewById(R.id.generic_feed_refresh_view);
        // The handler is read from PtrFrameLayout's private field, so a refresh can be started
        // without simulating a drag gesture.
        Field handler = PtrFrameLayout.class.getDeclaredField("mPtrHandler");
        handler.setAccessible(true);
        PtrHandler refresh = (PtrHandler) handler.get(ptr);
        // The app's handler has to allow a pull while the list is in its current state; no header
        // view is passed.
        assertTrue(refresh.checkCanDoRefresh(ptr, listView, null));
        // the pull's end, as the layout reports it to the app's handler
        refresh.onRefreshBegin(ptr);
        // the handler waits 250 ms before it reloads; the test's clock moves only when told
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String refreshed = settled("json feed refreshed");
        // The view is fetched again rather than reused from before the refresh.
        listView = (StickyListHeadersListView) host.current().findViewById(R.id.generic_feed_list_view);
        // Reference inequality: a new adapter object shows that the list was rebuilt.
        assertTrue(listView.getAdapter() != before);
        assertTrue(refreshed, refreshed.contains("Bird count results"));
        // the search key's prompt filters the loaded list as text is typed
        host.current().onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        host.settle(500, 5000);
        // The query goes into the first EditText in the dialog's window, shown or not; only
        // setText is called, and no submit key is sent.
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, false).setText("bird");
        String filtered = settled("json feed filtered");
        assertTrue(filtered, filtered.contains("Bird count results") && !filtered.contains("Trail maps for spring"));
        // After the filter, row 0 is the bird count story, as the detail text confirms.
        String detail = tapRow(0, "json detail");
        assertTrue(detail, detail.contains("(web) Bird count results Forty species seen this year."));
    }

    @Test
    public void rssFeedListsItsItemsAndOpensTheStoryPage() {
        String list = open("evrorex://pushmodule/feeds-rss", "rss feed");
        // The title and the description of an item sit on consecutive lines of the screen text.
        assertTrue(list.contains("Bridge reopens after repairs\nTraffic is back on the old bridge."));
        assertTrue(list.contains("Library extends its hours"));
        String detail = tapRow(0, "rss detail");
        // The RSS detail loads the story's page by URL from the local content server, instead of
        // showing HTML built from the item.
        assertTrue(detail, detail.contains("(web page http://127.0.0.1:18080/pages/feeds-story.html)"));
    }

    @Test
    public void singleViewAndDetailStartShowTheFirstStory() {
        String single = open("evrorex://pushmodule/feeds-single", "single view");
        assertTrue(single, single.contains("(web) Trail maps for spring"));
        String first = open("evrorex://pushmodule/feeds-first", "starting detail");
        assertTrue(first, first.contains("(web) Trail maps for spring"));
        // An http link on the content server's host, not an evrorex scheme link.
        AppStart.open(host, "http://127.0.0.1:18080/app/feedsjson-c3");
        // the app starts again from the splash, loads the list, then looks the story up
        String deep = "";
        // Up to six settles, stopping as soon as the story shows, because the restart passes
        // through several screens first.
        for (int i = 0; i < 6 && !deep.contains("(web) Bird count results"); i++) {
            deep = settled("deep link to a story");
        }
        assertTrue(deep, deep.contains("(web) Bird count results"));
    }

    @Test
    public void remoteSearchListsWhatTheServerFound() {
        String list = open("evrorex://pushmodule/feeds-search", "search list");
        assertTrue(list.contains("Office closed on Monday"));
        // This search box sits in the feed screen itself, not in a dialog as the search key's
        // prompt does.
        EditText box = (EditText) host.current().findViewById(R.id.genericfeed_searchBox);
        box.setText("river");
        // The query is submitted with an ENTER key-up sent to the box.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        String found = settled("search results");
        assertTrue(found, found.contains("Trail maps for spring") && found.contains("A guide to river safety"));
        assertFalse(found.contains("Office closed on Monday"));
        // A query with no matches shows the feed's no-results text instead of an empty list.
        box.setText("zzz");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        String nothing = settled("nothing found");
        assertTrue(nothing, nothing.contains("No results to display."));
    }

    @Test
    public void emptyFeedShowsItsNoResultsText() {
        String screen = open("evrorex://pushmodule/feeds-empty", "empty feed");
        assertTrue(screen, screen.contains("Nothing here yet."));
    }

    @Test
    public void feedSliderShowsItsGroupsAndItsConfigScreen() {
        String screen = open("evrorex://pushmodule/feeds-slider", "slider");
        // Group headers appear as lines of their own, each followed by its group's first story.
        assertTrue(screen, screen.contains("Articles\n"));
        assertTrue(screen, screen.contains("Town news\nBridge reopens after repairs"));
        // The config dialog is already showing when the slider first opens.
        assertTrue(screen, screen.contains("-- dialog --\nConfigure feeds"));
        // the config screen: switching the town news feed off drops its group
        AlertDialog config = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each feed's entry in the dialog is found by a tag equal to the feed's route id, as used
        // in the links.
        config.getWindow().getDecorView().findViewWithTag("feeds-rss").performClick();
        // The positive button applies the choice.
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String chosen = settled("slider after config");
        assertTrue(chosen, chosen.contains("Articles\nTrail maps for spring"));
        assertFalse(chosen, chosen.contains("Town news"));
    }

    @Test
    public void videoStoriesPlayNativelyOrInTheYouTubePlayer() {
        open("evrorex://pushmodule/feeds-videos", "videos");
        // the third story's video is "null": the code checks for it and says so
        String none = tapRow(2, "no video");
        assertTrue(none, none.contains("This video cannot be played."));
        // The message dialog is closed so that the next tap reaches the list.
        ShadowDialog.getLatestDialog().dismiss();
        tapRow(0, "native video");
        // The VideoView can be anywhere inside the video container, and its shadow records the
        // path it was given.
        VideoView video = first(host.current().findViewById(R.id.video_container), VideoView.class, false);
        assertEquals("http://127.0.0.1:18080/feeds/feeds-clip.mp4", shadowOf(video).getVideoPath());
        // The video's URL is percent-encoded into the link's path.
        String youtube = open("evrorex://playandroidvideo/https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3DdQw4w9WgXcQ", "youtube video");
        assertTrue(youtube, youtube.contains("(web page http://www.youtube.com/embed/dQw4w9WgXcQ?"));
        // No YouTube app is installed in the test environment, so the app loads the embed page and
        // also shows the install toast.
        assertTrue(youtube, youtube.contains("(toast) Install the YouTube app to watch this video."));
    }

    @Test
    public void imageViewerPdfAndActionDetails() {
        open("evrorex://pushmodule/feeds-images", "images");
        // Row 1 is the second story; the viewer holds that story and the one after it.
        tapRow(1, "image viewer");
        ViewGroup flipper = (ViewGroup) host.current().findViewById(R.id.imageFlipper);
        // the tapped story's picture and the next one, as the server sent them
        assertEquals(2, flipper.getChildCount());
        // A pixel of the first child's bitmap shows that the tapped story's picture was decoded
        // into the ImageView.
        assertEquals(0xffe53935, ((BitmapDrawable) ((ImageView) flipper.getChildAt(0)).getDrawable()).getBitmap().getPixel(5, 5));
        // recreated by the system, as when the device turns, it shows the same pictures
        host.recreate();
        host.settle(500, 5000);
        assertEquals(2, ((ViewGroup) host.current().findViewById(R.id.imageFlipper)).getChildCount());
        open("evrorex://pushmodule/feeds-pdf", "pdf list");
        String pdf = tapRow(0, "pdf viewer");
        // The PDF viewer reports its page count in a dialog, and the sample document has one page.
        assertTrue(pdf, pdf.contains("-- dialog --\n1 of 1"));
        ShadowDialog.getLatestDialog().dismiss();
        open("evrorex://pushmodule/feeds-action", "actions");
        // the story's action pushes the module it names
        String pushed = tapRow(0, "action to rss");
        assertTrue(pushed, pushed.contains("Town news (RSS)") && pushed.contains("Bridge reopens after repairs"));
    }

    @Test
    public void searchScopesWithAGapStillShowTheList() {
        // the action template names search scopes 1 and 3 but not 2
        String scopes = open("evrorex://pushmodule/feeds-action", "scopes 1 and 3");
        // The list still shows, so the missing scope 2 does not stop the template from being
        // built.
        assertTrue(scopes, scopes.contains("Trail maps for spring"));
    }

    @Test
    public void aDetailFeedAddsItsFieldsToTheTappedStory() {
        // the detail feed's first story is another one; the tapped story keeps its own fields
        open("evrorex://pushmodule/feeds-json", "json feed");
        // Set after the list has loaded, through the Session singleton; the module stays changed
        // for the rest of this test.
        Session.getInstance().getModuleByRouteId("feeds-json").setDetailFeedId("feeds-json");
        String detail = tapRow(1, "merged detail");
        assertTrue(detail, detail.contains("(web) Bird count results Forty species seen this year."));
    }

    @Test
    public void moduleFiltersUnderstandEveryOperator() {
        Module module = Session.getInstance().getModuleByRouteId("feeds-json");
        // Each call sets the module's filter again, so these cases do not build on each other.
        assertEquals("[A guide to river safety]", titles(module, "data.title contains 'river'"));
        assertEquals("[Bird count results]", titles(module, "data.title beginsWith 'Bird'"));
        // Of the four titles, only 'Office closed on Monday' has ' on ' with text on both sides.
        assertEquals("[Office closed on Monday]", titles(module, "data.title MATCHES '.* on .*'"));
        // || joins two equality tests, and the kept stories follow the input order, c1 before c4.
        assertEquals("[Trail maps for spring, A guide to river safety]", titles(module, "data.id = 'c1' || data.id = 'c4'"));
        // the filter a local feed search starts with matches nothing
        assertEquals("[]", titles(module, "STORY CONTAINS NOSTORYFOUND"));
    }

    /**
     * Builds a new feed of four stories whose data maps hold only id and title, filters it with
     * the module's filter, and returns the kept titles in list form, such as "[Bird count
     * results]".
     */
    private static String titles(Module module, String filter) {
        FeedInfo feed = new FeedInfo();
        String[][] stories = {{"c1", "Trail maps for spring"}, {"c2", "Office closed on Monday"},
                {"c3", "Bird count results"}, {"c4", "A guide to river safety"}};
        for (String[] s : stories) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("id", s[0]);
            data.put("title", s[1]);
            FeedStoryModel story = new FeedStoryModel();
            story.setData(data);
            feed.getStories().add(story);
        }
        // The compiled filter is read from the module after this line, so the module in the
        // Session keeps the last filter it was given.
        module.setFeedFilter(filter);
        List<String> titles = new ArrayList<String>();
        // The module's tagged field id is passed along as it stands; the stories here have no
        // fields besides id and title.
        for (FeedStoryModel story : StoryParser.filterStories(feed, module.getCompiledFeedFilter(), module.getTaggedFieldId()).getStories()) {
            titles.add((String) story.getData().get("title"));
        }
        return titles.toString();
    }

    /**
     * setText alone starts the local search, and a short settle lets the list redraw before the
     * screen is read.
     */
    private String type(EditText box, String text) {
        box.setText(text);
        host.settle(300, 5000);
        return AppStart.screen(host, "typed " + text);
    }

    @Test
    public void localFeedSearchShowsTheStoriesWhoseSearchFieldMatches() {
        // Opened without settled, so no WebView is told that its page finished.
        AppStart.open(host, "evrorex://pushmodule/feeds-filter");
        host.settle(1500, 30000);
        String empty = AppStart.screen(host, "local search");
        // Before anything is typed, the search starts with a filter that matches nothing, so the
        // bird story is absent.
        assertFalse(empty, empty.contains("Bird count results"));
        EditText box = (EditText) host.current().findViewById(R.id.genericfeed_searchBox);

        // the template's search field is the title: "river" is in one title and in another summary
        String found = type(box, "RIVER");
        assertTrue(found, found.contains("A guide to river safety"));
        assertFalse(found, found.contains("Trail maps for spring") || found.contains("Bird count results"));

        // A word that is in no story's search field leaves all four titles off the screen.
        String none = type(box, "harbour");
        assertFalse(none, none.contains("A guide to river safety") || none.contains("Trail maps for spring")
                || none.contains("Office closed on Monday") || none.contains("Bird count results"));
    }
}
