/*
 * Robolectric tests of the app's action links: messages and prompts, audio playback and its
 * notification controls, CSV, PDF and share exports, opening documents in other apps, calendar
 * events and video. open() runs a link through AppStart and then drains the intents the app
 * starts: the host runs the activities it can start, keeps the rest in handedOut, and runs every
 * service. handed() returns the last kept intent, unwrapped from a chooser, so each test checks
 * what would go to another app. start() first replaces the playback controller's static player,
 * since tests in other classes may have made it without this class's shadow.
 */
package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.evrorex.host.AppStart;
import com.evrorex.host.HostMediaPlayer;
import com.evrorex.service.mediaplayer.MediaPlaybackController;
import com.evrorex.service.mediaplayer.MediaPlaybackController.MediaState;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.playbackBar.PlaybackBarController;
import com.evrorex.ui.views.ScaleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Action links opened after the start: messages, audio, video, share and export, calendar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-mdpi", shadows = HostMediaPlayer.class)
public class ActionJobsTest extends JobTest {

    /**
     * The track URL prefix, already URL-encoded, so a number and ".mp3" can be appended to make a
     * link argument.
     */
    private static final String TRACK = "http%3A%2F%2F127.0.0.1%3A18080%2Fpages%2Factions-track";

    /**
     * Intents the app sent that the host did not start itself; open() clears the list each time.
     */
    private final List<Intent> handedOut = new ArrayList<Intent>();

    @Before
    @Override
    public void start() throws Exception {
        // the sandbox is shared with other test classes: the controller's static player may have
        // been made there, without this class's shadow; the new one gets the listeners the
        // controller attached to it once, at class load
        java.lang.reflect.Field player = com.evrorex.service.mediaplayer.MediaPlaybackController.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        ShadowMediaPlayer was = shadowOf((MediaPlayer) player.get(null));
        MediaPlayer fresh = new MediaPlayer();
        // The old player's prepared, completion and error listeners move to the fresh player. The
        // shadow has no public getter for the error listener, so that one is read from its field.
        fresh.setOnPreparedListener(was.getOnPreparedListener());
        fresh.setOnCompletionListener(was.getOnCompletionListener());
        java.lang.reflect.Field error = ShadowMediaPlayer.class.getDeclaredField("errorListener");
        error.setAccessible(true);
        fresh.setOnErrorListener((MediaPlayer.OnErrorListener) error.get(was));
        // The static field is replaced before super.start(), so the app starts with the fresh
        // player.
        player.set(null, fresh);
        super.start();
    }

    /** Opens the link as AppStart does, keeping the intents the app hands to the system. */
    private String open(String link) {
        handedOut.clear();
        AppStart.open(host, link);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The loop ends after ten seconds in all, or once a full second passes with no new
        // activity or service intent, so intents that start other intents are drained too.
        long end = System.currentTimeMillis() + 10000;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 1000) {
            // Idling the main looper runs posted work, which may start more intents.
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = app.getNextStartedActivity()) != null) {
                quiet = System.currentTimeMillis();
                // An intent the host does not start is kept for handed().
                if (!host.startActivity(i)) {
                    handedOut.add(i);
                }
            }
            while ((i = app.getNextStartedService()) != null) {
                quiet = System.currentTimeMillis();
                host.startService(i);
            }
            // The short sleep lets work on other threads post its results before the next round.
            sleep();
        }
        host.settle(300, 5000);
        return AppStart.screen(host, "after " + link);
    }

    /** The intent last handed to the system; for a chooser, the intent it offers. */
    private Intent handed() {
        assertFalse("nothing handed to the system", handedOut.isEmpty());
        Intent i = handedOut.get(handedOut.size() - 1);
        // A chooser wraps the real intent in EXTRA_INTENT, and returning that inner intent lets
        // tests check its action, type and extras directly.
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the interruption is not lost.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void messagesShowAndAPromptRunsThePickedOption() {
        // The link's path is the message, URL-decoded, so %20 becomes a space.
        assertTrue(open("evrorex://alert/Doors%20open%20at%207").contains("-- dialog --\nDoors open at 7\n[OK]"));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(open("evrorex://toast/Saved").contains("(toast) Saved"));
        // an action without a scheme is the app's own
        ActionHandler.getInstance().handleAction((BaseActivity) host.current(), null, "alert/Doors%20open%20at%208");
        host.settle(300, 5000);
        assertTrue(AppStart.screen(host, "no scheme").contains("-- dialog --\nDoors open at 8\n[OK]"));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(open("evrorex://notification/Downloads%20finished").contains("(toast) Downloads finished"));

        // three options, the middle one without an action (label|icon only): it is left out
        String screen = open("evrorex://promptoptions/Listen/Play%7Cplay%7Cevrorex%3A%252F%252Ftoast%252FEnjoy"
                + "/Broken%7Conly-two/Guide%7Cinfo%7Cevrorex%3A%252F%252Falert%252FRead%2520the%2520guide");
        assertTrue(screen, screen.contains("-- dialog --\nListen\nPlay\nGuide\n[Cancel]"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ListView options = ((android.app.AlertDialog) prompt).getListView();
        // Only two rows remain once the two-part option is dropped, so position 1 is the guide
        // option.
        assertEquals(2, options.getCount());
        // Picking that row runs its action, an alert, and closes the prompt.
        options.performItemClick(null, 1, 1);
        host.settle(500, 5000);
        assertFalse(prompt.isShowing());
        assertTrue(AppStart.screen(host, "picked").contains("-- dialog --\nRead the guide\n[OK]"));
    }

    @Test
    public void audioQueuesTheFeedAndFollowsTheControls() throws Exception {
        open("evrorex://pushmodule/actions-media");
        // the one cover, with round corners, shows the whole picture (all green) to its bottom edge
        Bitmap round = null;
        // Keeps the bitmap of the last ScaleImageView that has a drawable.
        for (View cover : all(host.current().getWindow().getDecorView(), ScaleImageView.class)) {
            if (((ImageView) cover).getDrawable() != null) {
                round = ((BitmapDrawable) ((ImageView) cover).getDrawable()).getBitmap();
            }
        }
        // The pixel at the middle, five sixths of the way down, must be the picture's colour: the
        // image reaches that far, and the rounding does not cut it there.
        assertEquals(0xff43a047, round.getPixel(round.getWidth() / 2, round.getHeight() * 5 / 6));
        tap("Field report", true);
        // playaudio takes the URL-encoded track. The tapped story's list becomes the queue, so
        // audionext and audioprev move through its items.
        assertTrue(open("evrorex://playaudio/" + TRACK + "2.mp3").contains("(toast) Playing audio..."));
        assertEquals(MediaState.PLAYING, MediaPlaybackController.state());
        assertEquals("Field report", MediaPlaybackController.getCurrentTitle());
        PlaybackBarController bar = first(host.current().getWindow().getDecorView(), PlaybackBarController.class, false);
        assertTrue(bar.isShown());
        open("evrorex://audionext");
        assertEquals("Evening wrap-up", MediaPlaybackController.getCurrentTitle());
        // At the end of the queue, audionext keeps the current item and shows a toast.
        assertTrue(open("evrorex://audionext").contains("(toast) At end of playlist"));
        assertEquals("Evening wrap-up", MediaPlaybackController.getCurrentTitle());
        open("evrorex://audioprev");
        assertEquals("Field report", MediaPlaybackController.getCurrentTitle());

        // the open story's link toggles; so do the buttons of the playback notification
        open("evrorex://audioplaypause");
        assertEquals(MediaState.PAUSED, MediaPlaybackController.state());
        open("evrorex://audioplaypause");
        assertEquals(MediaState.PLAYING, MediaPlaybackController.state());
        // press sends the notification button's intent to the service; in these checks action 2
        // pauses and action 1 plays.
        press(2);
        assertEquals(MediaState.PAUSED, MediaPlaybackController.state());
        press(1);
        assertEquals(MediaState.PLAYING, MediaPlaybackController.state());
        // the service runs in the foreground with those controls
        Service service = ReflectionHelpers.getStaticField(MediaPlaybackController.class, "_session");
        assertEquals("media_playback_channel", shadowOf(service).getLastForegroundNotification().getChannelId());

        // audioplay takes the URL encoded, as playaudio does, and finds it in the queue
        open("evrorex://audioplay/" + TRACK + "1.mp3");
        // After track 1, the next item is the report, which shows that audioplay found the encoded
        // URL in the queue.
        open("evrorex://audionext");
        assertEquals("Field report", MediaPlaybackController.getCurrentTitle());

        open("evrorex://audiostop");
        assertEquals(MediaState.STOPPED, MediaPlaybackController.state());
        // Stopping also empties the queue.
        assertFalse(MediaPlaybackController.queued());

        // an .mp3 link in a web page plays here too
        open("evrorex://pushmodule/actions-player");
        WebView page = first(host.current().getWindow().getDecorView(), WebView.class, false);
        String mp3 = "http://127.0.0.1:18080/pages/actions-track3.mp3";
        // The page's WebView client takes the .mp3 URL itself and returns true.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, mp3));
        host.settle(300, 5000);
        // the service that stopped itself is gone once collected: the new playback goes on
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
        // After collection the web track still plays on its own, without a queue.
        assertEquals(MediaState.PLAYING, MediaPlaybackController.state());
        assertFalse(MediaPlaybackController.queued());
    }

    @Test
    public void audioStopWithNothingLoadedStaysStopped() throws Exception {
        open("evrorex://pushmodule/actions-media");
        // the playback service has not started in this process: stop touches none
        ReflectionHelpers.setStaticField(MediaPlaybackController.class, "_session", null);
        open("evrorex://audiostop");
        // Stopping with no service must still leave the state STOPPED.
        assertEquals(MediaState.STOPPED, MediaPlaybackController.state());
    }

    /** Presses the button of the media notification that sends this action id. */
    private void press(int action) {
        android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The media notification is looked up by the hash code of "mediaControls" as its id.
        Notification controls = shadowOf(nm).getNotification("mediaControls".hashCode());
        for (Notification.Action a : controls.actions) {
            // Each button's saved intent carries its action id as an int extra; -1 stands for a
            // button without one.
            Intent sent = shadowOf(a.actionIntent).getSavedIntent();
            if (sent.getIntExtra("action", -1) == action) {
                // The intent goes to the service, as the button's PendingIntent would send it.
                host.startService(sent);
                host.settle(300, 5000);
                return;
            }
        }
        // A missing button fails the test instead of letting it pass silently.
        throw new AssertionError("no button for " + action);
    }

    @Test
    public void shareAndExportHandTheStoryAndFilesToOtherApps() throws Exception {
        open("evrorex://pushmodule/actions-media");

        // the field list names one field the items lack: its column stays empty
        open("evrorex://emailcsv/podcasts/csv/title,speaker,missing");
        Intent csv = handed();
        assertEquals(Intent.ACTION_SEND, csv.getAction());
        assertEquals("text/csv", csv.getType());
        // handed as the app's own content, as the system lets no file path go to another app
        Uri export = csv.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", export.getScheme());
        assertTrue(export.getPath().endsWith("/export.csv"));
        // Every value is quoted and each row ends with a newline; the unknown field and a missing
        // speaker both give empty quoted strings.
        assertEquals("\"title\",\"speaker\",\"missing\"\n\"Morning briefing\",\"Ana Ruiz\",\"\"\n"
                + "\"Field report\",\"Tom Berg\",\"\"\n\"Evening wrap-up\",\"\",\"\"\n",
                new String(read(export), StandardCharsets.UTF_8));

        tap("Field report", true);
        open("evrorex://sharearticle");
        Intent share = handed();
        assertEquals("text/plain", share.getType());
        // The subject puts the speaker in parentheses after the title, and the text puts title,
        // body and speaker on separate lines.
        assertEquals("Field report (Tom Berg)", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Field report\nRecorded at the harbour, with the crew.\nTom Berg", share.getStringExtra(Intent.EXTRA_TEXT));

        open("evrorex://emailpdf");
        Intent pdf = handed();
        assertEquals(Intent.ACTION_SEND, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("Field report", pdf.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attached = pdf.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme());
        // A PDF starts with the "%PDF-" header; ISO-8859-1 maps each byte to one char, so the
        // check works on binary content.
        assertTrue(new String(read(attached), StandardCharsets.ISO_8859_1).startsWith("%PDF-1.4"));

        open("evrorex://downloaddocandopenexternally/http%3A%2F%2F127.0.0.1%3A18080%2Fpages%2Factions-guide.pdf/.pdf/Guide");
        Intent view = handed();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer is granted read permission on the content URI, which it needs to open the
        // file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded file and the exported PDF are compared by byte count only.
        assertEquals(read(attached).length, read(view.getData()).length);

        // a link without a file type in its path opens as the type given
        open("evrorex://downloaddocandopenexternally/http%3A%2F%2F127.0.0.1%3A18080%2Fpages%2Factions-handout/.pdf/Handout");
        assertEquals("application/pdf", handed().getType());
    }

    /**
     * Reads the whole content URI through the ContentResolver in 4096-byte chunks; a read that
     * returns 0 or -1 ends the loop.
     */
    private static byte[] read(Uri uri) throws Exception {
        java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void calendarEventsRepeatOnlyWithAKnownLetter() {
        // The link arguments, in order: title, location, start, end, the date pattern with its
        // colon URL-encoded, "_", the repeat letter w, the interval 2 and the end of the repeats.
        open("evrorex://addcalendarevent/Launch%20party/Harbour%20hall/2027-05-20T18%3A00/2027-05-20T21%3A00/yyyy-MM-dd'T'HH%3Amm/_/w/2/2027-07-01T18:00");
        Intent weekly = handed();
        assertEquals(Intent.ACTION_EDIT, weekly.getAction());
        assertEquals("vnd.android.cursor.item/event", weekly.getType());
        assertEquals("Launch party", weekly.getStringExtra("title"));
        assertEquals("Harbour hall", weekly.getStringExtra("eventLocation"));
        // From 18:00 to 21:00 is three hours, so end minus begin is 3 * 3600 * 1000 = 10,800,000
        // ms.
        assertEquals(3 * 3600 * 1000L, weekly.getLongExtra("endTime", 0) - weekly.getLongExtra("beginTime", 0));
        java.util.Calendar until = java.util.Calendar.getInstance();
        until.set(2027, java.util.Calendar.JULY, 1, 18, 0, 0);
        // The repeat end is set in the device's time zone and written in UTC with a trailing Z,
        // the form RRULE's UNTIL uses.
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        assertEquals("FREQ=WEEKLY;INTERVAL=2;UNTIL=" + utc.format(until.getTime()), weekly.getStringExtra("rrule"));

        // With the unix pattern, start and end are seconds, and the intent carries them as
        // milliseconds: 1780000000 becomes 1780000000000.
        open("evrorex://addcalendarevent/Standup/Room%201/1780000000/1780000900/unix");
        Intent once = handed();
        assertEquals(1780000000000L, once.getLongExtra("beginTime", 0));
        assertEquals(1780000900000L, once.getLongExtra("endTime", 0));
        assertNull(once.getStringExtra("rrule"));

        // "x" is no repeat letter: the event is made once
        open("evrorex://addcalendarevent/Review/Room%202/1780000000/1780003600/unix/_/x/1/1790000000");
        assertEquals("Review", handed().getStringExtra("title"));
        // handed() reads the same last intent again, so both checks are about the one event.
        assertNull(handed().getStringExtra("rrule"));
    }

    @Test
    public void videoPlaysInTheStoryItIsOpenedFrom() {
        open("evrorex://pushmodule/actions-media");
        tap("Morning briefing", true);
        // a link without the video's URL opens nothing
        open("evrorex://playandroidvideo/");
        // An empty URL argument leaves the story without a VideoView.
        assertNull(first(host.current().getWindow().getDecorView(), VideoView.class, false));
        open("evrorex://playandroidvideo/http%3A%2F%2F127.0.0.1%3A18080%2Fpages%2Factions-clip.mp4");
        VideoView video = first(host.current().getWindow().getDecorView(), VideoView.class, false);
        assertNotNull(video);
        // The video path is the URL-decoded link argument.
        assertEquals("http://127.0.0.1:18080/pages/actions-clip.mp4", shadowOf(video).getVideoPath());
    }
}
