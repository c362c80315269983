package com.evrorex.service.mediaplayer;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.playbackBar.PlaybackBarController;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * All audio playback for the app is done from this service. This
 * controller also keeps an enqueued feed in sync with the playback controls and state
 * of the player.
 */
public class MediaPlaybackController extends Service {

    // Singleton
    private static MediaPlaybackController _session;

    // Represents which of the three possible play states the player can be in
    public enum MediaState {PLAYING, PAUSED, STOPPED};
    /**
     * FAST maps to 1.5x speed in setSpeed.
     */
    public enum SpeedState {NORMAL, FAST};

    /**
     * onCreate replaces this with the running service once the system creates it.
     */
    public static MediaPlaybackController getInstance() {
        if(_session == null) {
            _session = new MediaPlaybackController();
        }
        return _session;
    }

    // The MediaPlayer used by this session
    private static MediaPlayer mediaPlayer = new MediaPlayer();
    // The controller's view into the playlist (null if none)
    private static ArrayList<String> playbackQueue;
    // The current media url
    private static String mediaUrl;
    // The current position in the seek queue (-1 if none)
    private static int playbackIndex = -1;
    private static String mediaTitle = "";
    private static MediaState mediaState = MediaState.STOPPED;
    private static SpeedState currentSpeed = SpeedState.NORMAL;
    /**
     * Parallel to playbackQueue: the same index gives a story and its identifier.
     */
    private static ArrayList<FeedStoryModel> stories;

    public static void setCurrentTitle(String title) {
        mediaTitle = title;
    }

    public static String getCurrentTitle() {
        // playbackIndex stays -1 until checkQueueIndex resolves it; until then the plain
        // mediaTitle is shown.
        return queued() && playbackIndex >= 0 ? stories.get(playbackIndex).getTitle() : mediaTitle;
    }

    // One time setup
    static {
        // Listeners are attached once, to the player created at class load.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int errorCode, int extra) {
                // Returning false makes MediaPlayer call the completion listener too. A queued
                // list therefore skips to the next item instead of stopping.
                if(!queued()) {
                    stop();
                }
                return false;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Completes the prepareAsync started in setNewMedia, so playback begins as soon as
                // buffering ends.
                play();
                NotificationHelper.shortToast("Playing audio...");
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if(!forward()) {
                    stop();
                }
            }
        });
    }

    public static void startMediaSession() {
        ABApplication app = Session.getInstance().getABApplicationContext();
        app.getApplicationContext().startService(new Intent(app, MediaPlaybackController.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without the extra, such as one from startMediaSession, only refreshes the
        // notification. START_NOT_STICKY keeps the system from redelivering a null intent here.
        if (intent.getIntExtra("action", -1) != -1) {
            int action = intent.getIntExtra("action", -1);

            if (action == MediaNotification.ACTIONS.PAUSE.id) {
                pause();
            }
            if (action == MediaNotification.ACTIONS.PLAY.id) {
                play();
            }
            if (action == MediaNotification.ACTIONS.STOP.id) {
                stop();
            }
            if (action == MediaNotification.ACTIONS.NEXT.id) {
                forward();
            }
            if (action == MediaNotification.ACTIONS.REWIND.id) {
                rewind();
            }
        }

        // Reposted on every command so the buttons match the new state. The service runs in the
        // foreground with the posted controls, under their id, so they show once.
        Notification controls = new MediaNotification(this).controls;
        if (controls != null) {
            startForeground("mediaControls".hashCode(), controls);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _session = this;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task ends playback.
        stop();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        // A service that another has replaced leaves the shared player to that one.
        if (_session == this) {
            stop();
            stopSelf();
        }
        super.finalize();
    }

    public static MediaState state() {return mediaState; }

    /**
     * The index is reset to -1 here and resolved by checkQueueIndex once play loads the URL.
     */
    public static void enqueue(ArrayList<FeedStoryModel> seekQueue, String startSeekUrl) {
        enqueue(seekQueue);
        play(startSeekUrl);
    }

    private static void enqueue(ArrayList<FeedStoryModel> seekQueue) {
        stories = seekQueue;
        playbackIndex = -1;
        playbackQueue = new ArrayList<>();
        for(FeedStoryModel story : stories) {
            // Identifiers serve as media URLs and are matched against mediaUrl with equals.
            playbackQueue.add(story.getIdentifier());
        }
    }

    /*--------------------------------------------
     * Utility commands used for the playback bar
     *-------------------------------------------*/

    public static void play(@Nullable String seekUrl) {
        // A null, blank or already loaded URL resumes the current media instead of reloading it.
        if(seekUrl == null || seekUrl.equals(mediaUrl) || (seekUrl.trim().length() <= 0)) {
            play();
        }
        else {
            setNewMedia(seekUrl);
        }
    }

    public static void play() {
        if(mediaUrl == null) {
            stop();
        }
        else {
            if(!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            mediaState = MediaState.PLAYING;
            PlaybackBarController.syncBar();
            setSpeed();
            // Starting the service again runs onStartCommand, which refreshes the notification.
            startMediaSession();
        }
    }

    public static void pause() {
        if(mediaUrl == null) {
            stop();
        }
        else {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            mediaState = MediaState.PAUSED;
            PlaybackBarController.syncBar();
        }
    }

    public static void stop() {
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        // reset returns the player to idle so a new data source can be set later.
        mediaPlayer.reset();

        mediaState = MediaState.STOPPED;
        PlaybackBarController.syncBar();

        mediaUrl = null;
        playbackQueue = null;
        stories = null;
        mediaTitle = "";
        playbackIndex = -1;

        // stopForeground removes the controls that the service ran in the foreground with before
        // the service stops itself.
        if (_session != null) {
            _session.stopForeground(true);
            _session.stopSelf();
        }
    }

    public static SpeedState getSpeedState() {
        return currentSpeed;
    }

    public static void speedup() {
        if(currentSpeed == SpeedState.NORMAL) {
            currentSpeed = SpeedState.FAST;
        }
        else {
            currentSpeed = SpeedState.NORMAL;
        }
        setSpeed();
        PlaybackBarController.syncBar();
    }

    private static void setSpeed() {
        // setPlaybackParams requires API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Throws IllegalStateException when the player is not prepared. play calls
                // setSpeed again, so the speed is applied then.
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(currentSpeed == SpeedState.NORMAL ? (float) 1.0 : (float) 1.5));
            } catch (IllegalStateException e) {
                // Do nothing
            }
        } else if (currentSpeed == SpeedState.FAST) {
            currentSpeed = SpeedState.NORMAL;
            NotificationHelper.shortToast("Your device doesn't support faster playback");
        }
    }

    /*---------------------------------------------------
     * Methods for integrating with an enqueued playlist
     *--------------------------------------------------*/
    // Determines whether this playback controller is being used with an enqueued list.
    public static boolean queued() {
        return playbackQueue != null;
    }

    // Returns the index of the current media, or -1 if it's not in the queue
    private static int getQueueIndex() {
        // Linear scan. With duplicate URLs, the first match wins.
        int seekUrlIndex = 0;
        boolean inQueue = false;
        for(String url : playbackQueue) {
            if(url.equals(mediaUrl)) {
                inQueue = true;
                break;
            }
            ++seekUrlIndex;
        }
        return inQueue ? seekUrlIndex : -1;
    }

    // If the URLs provided to this playback session are in a queue, then this method will
    // make the playbackIndex correctly point to the index of the current seekUrl
    private static void checkQueueIndex() {
        // Resolves only an unknown index. forward and rewind set the index before play, so this
        // does nothing for them.
        if(queued() && (playbackIndex == -1)) {
            playbackIndex = getQueueIndex();
        }
    }

    // Returns true if the player could move forward in the enqueued playlist, or false if it cannot
    public static boolean forward() {
        checkQueueIndex();
        // With 3 items at index 2, 2+1 < 3 fails and playback reports the end.
        if(queued() && (playbackIndex+1 < playbackQueue.size())) {
            // Pre-increment, so the index already names the new item when play runs.
            play(playbackQueue.get(++playbackIndex));
            return true;
        }
        else {
            NotificationHelper.shortToast("At end of playlist");
            return false;
        }
    }

    public static boolean rewind() {
        checkQueueIndex();
        // At index 0, 0-1 >= 0 fails.
        if(queued() && (playbackIndex-1 >= 0)) {
            play(playbackQueue.get(--playbackIndex));
            return true;
        }
        else {
            NotificationHelper.shortToast("At beginning of playlist");
            return false;
        }
    }

    /*------------------------------------
     * Methods for enqueued list control
     *-----------------------------------*/
    public static void togglePlayback(@Nullable String seekUrl) {
        // Uses the player's own isPlaying and not mediaState, so while buffering this calls play.
        if(mediaPlayer.isPlaying()) {
            pause();
        }
        else {
            play(seekUrl);
        }
    }

    private static void setNewMedia(String seekUrl) {
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        mediaPlayer.reset();
        mediaPlayer.setLooping(false);
        try {
            // Only the player receives the decoded URL. mediaUrl keeps the encoded form that queue
            // lookups compare against.
            mediaPlayer.setDataSource(URLDecoder.decode(seekUrl, "UTF-8"));
        } catch (IOException e) {
            stop();
            NotificationHelper.shortToast("Unable to play audio");
            return;
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.prepareAsync();
        // Must be set before checkQueueIndex, because getQueueIndex matches against it.
        mediaUrl = seekUrl;
        checkQueueIndex();

        NotificationHelper.shortToast("Buffering...");
    }
}
