package com.evrorex.ui.fragments;

import android.os.Bundle;
import android.util.Log;

import com.evrorex.service.util.LogHelper;
import com.evrorex.ui.builders.VideoDetailBuilder;
import com.evrorex.ui.framework.Session;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * YouTube player fragment for one video. init requests the player with the config's Google
 * Android API key; activePlayer stays null until the player is ready.
 */
public class YTPlayerFragment extends YouTubePlayerSupportFragment {
	private static final String VIDEO_ID_KEY = "videoId";

	public YouTubePlayer activePlayer;

	/**
	 * The video id is kept in the arguments, so it survives the fragment being recreated.
	 */
	public static YTPlayerFragment newInstance(String videoId) {
		YTPlayerFragment fragment = new YTPlayerFragment();
		Bundle args = new Bundle();
		args.putString(VIDEO_ID_KEY, videoId);
		fragment.setArguments(args);
		return fragment;
	}

	public void init() {
		String developerKey = Session.getInstance().getConfig().getSettings().getGoogleAndroidApiKey();
		initialize(developerKey, new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
				activePlayer = player;
				// The back key leaves full screen while this flag is set.
				player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
					@Override
					public void onFullscreen(boolean fullscreen) {
						VideoDetailBuilder.isPlayingInFullScreen = fullscreen;
					}
				});
				// A restored player carries on with the video it already had.
				if (!wasRestored) {
					player.loadVideo(getArguments().getString(VIDEO_ID_KEY));
				}
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
				activePlayer = null;
				Log.e(LogHelper.getLogTag(), "YouTube player could not be initialized: " + error);
			}
		});
	}
}
