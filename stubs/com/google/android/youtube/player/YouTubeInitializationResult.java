// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the library is only
// on JitPack (not reachable here). The stand-in player never fails to initialise.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    SERVICE_MISSING,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID
}
