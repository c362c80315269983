// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: the library is only
// on JitPack (not reachable here) and plays through the YouTube app, which is not here either. Its
// view is an empty frame; once initialize has been called and the view exists, the listener gets a
// Player, which tells its full-screen listener when full screen changes.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener listener;
    private Player player;
    private boolean viewCreated;

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
        initializePlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewCreated = true;
        View view = new FrameLayout(inflater.getContext());
        initializePlayer();
        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    private void initializePlayer() {
        if (listener != null && viewCreated && player == null) {
            player = new Player();
            listener.onInitializationSuccess(this, player, false);
        }
    }

    /** Keeps whether it is full screen. */
    public static final class Player implements YouTubePlayer {

        private boolean fullscreen;
        private OnFullscreenListener onFullscreenListener;

        @Override
        public void loadVideo(String videoId) {
        }

        @Override
        public void play() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (onFullscreenListener != null) {
                    onFullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            onFullscreenListener = listener;
        }
    }
}
