/*
 * Navigation fragment that plays a module's video either through an embedded YouTube player
 * fragment or through a WebView with id webview, chosen by the static VideoDetailBuilder.isYouTube
 * flag. The lifecycle hooks act on whichever is in use: the player is paused and played, while the
 * WebView gets onPause and pauseTimers and their reverses. On destroy the player fragment is
 * removed, or the WebView is cleared and destroyed. populate runs the video builder, which
 * receives this fragment; in YouTube mode the builder is skipped once a player fragment has been
 * set.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.VideoDetailBuilder;
import com.google.android.youtube.player.YouTubePlayer;

public class GenericNavigationVideoFragment extends GenericNavigationFragment {
	private YTPlayerFragment ytPlayerFragment;
	
	public GenericNavigationVideoFragment() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	       return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override 
	public void onPause() {
		// When the YouTube flag is on but no player exists yet, this falls through to the WebView
		// branch.
		if (VideoDetailBuilder.isYouTube && this.getYouTubePlayer() != null) {
			getYouTubePlayer().pause();
		} else {
			// Pause any webview video that is playing
			WebView webviewVideo =  (WebView)getActivity().findViewById(R.id.webview);
			if (webviewVideo != null) {
	        	webviewVideo.onPause();
	        	// pauseTimers pauses JavaScript timers and layout for every WebView in the
	        	// process, not only this one; onResume reverses both calls.
	        	webviewVideo.pauseTimers();
		    }
		}
		
		super.onPause();
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		
		if (VideoDetailBuilder.isYouTube && this.getYouTubePlayer() != null) {
			try {
				// If play throws IllegalStateException, the builder is run again with the same
				// request info to rebuild the player.
				getYouTubePlayer().play();
			} catch (IllegalStateException e) {
				 //YouTube is most likely hung.  Try to recover.
				VideoDetailBuilder.executeVideoBuilder((BaseActivity) getActivity(), this.getRequestInfo(), this);
			}
		} else {
			// Resume any webview video
			WebView webviewVideo =  (WebView)getActivity().findViewById(R.id.webview);
			if (webviewVideo != null) {
				Log.d(getClass().getName(), " Video Detail Builder is webview");
				webviewVideo.resumeTimers();
				webviewVideo.onResume();
		    }
		}
	}

	 @Override
	 public void onDestroy() {
		 // Remove the YouTube player fragment, or release the webview
		 if (ytPlayerFragment != null) {
		 	FragmentManager fm = getActivity().getSupportFragmentManager();
		 	// commitAllowingStateLoss is used because onDestroy can run after state has been
		 	// saved, where a plain commit would throw.
		 	fm.beginTransaction().remove(ytPlayerFragment).commitAllowingStateLoss();
			} else {
				WebView webviewVideo =  (WebView)getActivity().findViewById(R.id.webview);
				if (webviewVideo != null) {
					// Passing false clears only the in-memory cache and keeps disk cache files.
					webviewVideo.clearCache(false);
					webviewVideo.destroy();
				}
			}
		 
        super.onDestroy();

	 }

	
    public void populate(Bundle savedInstanceState) {
    	if (VideoDetailBuilder.isYouTube) {
			// With a player already in place the builder is skipped, but endProgress below still
			// runs.
			if (ytPlayerFragment == null) {
				VideoDetailBuilder.executeVideoBuilder((BaseActivity) getActivity(), this.getRequestInfo(), this);
			}
    	} else {
    		VideoDetailBuilder.executeVideoBuilder((BaseActivity) getActivity(), this.getRequestInfo(), this);
    	}
		
    	endProgress();
	}

	public YTPlayerFragment getYtPlayerFragment() {
		return ytPlayerFragment;
	}

	public void setYtPlayerFragment(YTPlayerFragment ytPlayerFragment) {
		this.ytPlayerFragment = ytPlayerFragment;
	}

	public YouTubePlayer getYouTubePlayer() {
		if (ytPlayerFragment == null)
			return null;
		// May still be null while the player fragment has no active player.
		return ytPlayerFragment.activePlayer;
	}



}
