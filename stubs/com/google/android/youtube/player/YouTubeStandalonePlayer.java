// Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer: the library is only on
// JitPack (not reachable here). The intent views the video's watch page, which the YouTube app (or
// a browser) takes; the start time, autoplay and lightbox arguments have no place in it.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
                                           int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
    }
}
