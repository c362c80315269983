// The host's media player: Robolectric's MediaPlayer shadow, with the playback parameters a device's
// player keeps (Robolectric's getPlaybackParams returns null; the app's speed calls read them), and
// the host's media facts: every stream the app plays prepares at once and lasts a minute.
package com.evrorex.host;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

    private PlaybackParams params = new PlaybackParams();

    /** Tells Robolectric what the host knows of the app's media (reset after each test). */
    public static void install() {
        setMediaInfoProvider(new MediaInfoProvider() {
            @Override
            public MediaInfo get(DataSource ds) {
                return new MediaInfo(60000, 0);
            }
        });
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }
}
