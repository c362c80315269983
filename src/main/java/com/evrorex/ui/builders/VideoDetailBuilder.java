/*
 * Opens and builds a video detail screen, choosing a player from the video URI. routeTo sends a
 * detail request that carries the URI as an extra. build installs the dual-pane layout if no
 * navigation fragment exists and posts a GenericNavigationVideoFragment. executeVideoBuilder sorts
 * the URI into one of three players: a YouTube id goes to a YTPlayerFragment when the standalone
 * player intent resolves, otherwise to an embedded WebView; a "twitch.tv" URI is loaded into a
 * WebView; anything else plays in a VideoView with a media controller, spinner and close button.
 * The static isYouTube flag records which branch the last call took.
 */
package com.evrorex.ui.builders;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.GenericNavigationVideoFragment;
import com.evrorex.ui.fragments.YTPlayerFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.views.ABWebViewClient;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoDetailBuilder {
	/**
	 * Eager singleton with a private constructor.
	 */
	private static final VideoDetailBuilder instance = new VideoDetailBuilder();
	private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
	public static boolean isPlayingInFullScreen = false;
	/**
	 * Static and public, so it is shared across the whole process; each executeVideoBuilder call
	 * overwrites it.
	 */
	public static boolean isYouTube = false;
	
	private VideoDetailBuilder() {
	}

	public static VideoDetailBuilder getInstance() {
		return instance;
	}

	public void routeTo(BaseActivity baseActivity, Module module, String videoUri) {
		// The URI travels to the detail screen as the "videoUri" extra of the request.
		RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.detail);
		requestInfo.getExtras().put("videoUri", videoUri);
		RequestProcessor.request(baseActivity, requestInfo);
	}

	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) {
		// The layout is set only when no navigation fragment exists, so an existing screen is
		// reused instead of rebuilt.
		if (FragmentHelper.getNavigationFragment(baseActivity) == null) {
			// we will just set dualpane because it works for both phone and
			// tablet
			baseActivity.setContentView(R.layout.dualpane);
		}

		// Posted to the handler so the fragment is added on a later message-loop pass, after any
		// setContentView above.
		baseActivity.getHandler().post(new Runnable() {
			public void run() {
				GenericNavigationFragment news = new GenericNavigationVideoFragment();
				news.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.video_layout, requestInfo);
				news.setFullScreen(true);
				FragmentHelper.addNavigationFragment(baseActivity, news);
			}
		});
	}

	public static void executeVideoBuilder(final BaseActivity baseActivity, final RequestInfo requestInfo, @Nullable final GenericNavigationVideoFragment videoFragment) {
		// YouTube is tested first; an empty id falls through to the Twitch substring test and then
		// to native playback.
		String videoId = getYoutubeVideoId(requestInfo.getVideoUri());
		if (videoId != null && videoId.trim().length() > 0) {
			isYouTube = true;
			// This branch hands the application's main activity to the builder rather than the
			// activity passed in.
			buildYouTube(ABApplication.getMainActivity(), videoId, videoFragment);
		} else if(requestInfo.getVideoUri().contains("twitch.tv")) {
			isYouTube = false;
			buildTwitch(baseActivity, requestInfo.getVideoUri());
		} else {
			isYouTube = false;
			buildNativeVideo(baseActivity, requestInfo.getVideoUri());
		}
	}
	
	private static void buildTwitch(final BaseActivity baseActivity, final String videoUri) {
		// With no current story the screen is left unchanged.
		if (Session.getInstance().getCurrentStory() == null) {
			return;
		}
		// Replaces the whole content view with the embed layout before the WebView is looked up.
		baseActivity.setContentView(R.layout.genericfeed_video_detail_embed);
		final WebView webviewVideo = (WebView) baseActivity.findViewById(R.id.webview);
		View background = baseActivity.findViewById(R.id.background);
		if (background != null) {
			background.setBackgroundColor(Color.BLACK);
		}

		WebSettings webSettings = webviewVideo.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// No caching, plus the clearCache call below, so each open fetches the page again.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportZoom(false);
		webviewVideo.setBackgroundColor(0x00000000);
		webviewVideo.setWebChromeClient(new WebChromeClient() {
		});
		webviewVideo.setWebViewClient(new ABWebViewClient(baseActivity, true));
		webviewVideo.setVerticalScrollBarEnabled(false);
		webviewVideo.setHorizontalScrollBarEnabled(false);
		WebViewHelper.clearCache(webviewVideo);

		// Trigger WebView Content to be Loaded
		webviewVideo.postDelayed(new Runnable() {
			public void run() {
				webviewVideo.loadUrl(videoUri);
			}
		}, 100);
	}

	private static void buildNativeVideo(final BaseActivity baseActivity, final String videoUri) {
		final FeedStoryModel story = Session.getInstance().getCurrentStory();
		if (story == null) {
			return;
		}
		// The background is found on the main activity, while the container is found on
		// baseActivity.
		View background = ABApplication.getMainActivity().findViewById(R.id.background);
		if (background != null) {
			background.setBackgroundColor(Color.BLACK);
		}

		LinearLayout containerView = (LinearLayout) baseActivity.findViewById(R.id.video_container);
		// Without a video_container nothing is built.
		if (containerView != null) {
			containerView.removeAllViews();

			// Children are added video, spinner, close button, so the close button is drawn on top
			// and the spinner over the video.
			RelativeLayout relativeView = new RelativeLayout(baseActivity);
			relativeView.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams relaviveLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			relaviveLayoutParams.gravity = Gravity.CENTER;

			final ProgressBar progressIndicator = new ProgressBar(baseActivity);
			progressIndicator.setBackgroundColor(Color.TRANSPARENT);
			progressIndicator.setFocusable(true);
			progressIndicator.setIndeterminate(true);
			RelativeLayout.LayoutParams progessLP = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			progessLP.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressIndicator.setLayoutParams(progessLP);

			final VideoView videoView = new VideoView(baseActivity);
			RelativeLayout.LayoutParams videoLP = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			videoLP.addRule(RelativeLayout.CENTER_IN_PARENT);
			videoView.setLayoutParams(videoLP);

			final ImageView closeButton = new ImageView(baseActivity);
			// Starts hidden; the controller below shows and hides it.
			closeButton.setVisibility(ViewGroup.INVISIBLE);
			closeButton.setImageResource(R.drawable.btn_close);
			closeButton.setContentDescription("Back");
			int btnSize = ConvertHelper.pixelsFromDip(30, baseActivity);
			RelativeLayout.LayoutParams imageLP = new RelativeLayout.LayoutParams(btnSize, btnSize);
			imageLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			imageLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeButton.setLayoutParams(imageLP);

			// media controller that shows and hides the close button along with itself
			final MediaController videoMediaController = new MediaController(baseActivity) {
				@Override
				public void show(int timeout) {
					super.show(timeout);
					closeButton.setVisibility(View.VISIBLE);
				}

				@Override
				public void show() {
					super.show();
					closeButton.setVisibility(View.VISIBLE);
				}

				@Override
				public void hide() {
					super.hide();
					closeButton.setVisibility(View.INVISIBLE);
				}
			};
			videoMediaController.setMediaPlayer(videoView);
			videoView.setMediaController(videoMediaController);
			videoView.requestFocus();

			// add close button
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					videoView.stopPlayback();
					// Closing pops the fragment back stack at once, while reaching the end of the
					// video finishes the whole activity instead.
					baseActivity.getSupportFragmentManager().popBackStackImmediate();
				}
			});

			// start player
			videoView.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					progressIndicator.setVisibility(ViewGroup.GONE);
					videoView.setVisibility(ViewGroup.VISIBLE);
					videoView.start();
					// A timeout of 0 keeps the controls up until hide() is called.
					videoMediaController.show(0); // show until hide() is called
				}
			});

			// close the video player when video finishes playing
			videoView.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					videoView.stopPlayback();
					baseActivity.finish();
				}
			});

			// stop playback when an error occurs
			videoView.setOnErrorListener(new OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					videoView.stopPlayback();
					// Returning true marks the error as handled, so the completion listener is not
					// also called and the activity stays open.
					return true;
				}
			});

			// assign a video file to the video player
			videoView.setVideoPath(videoUri);

			relativeView.addView(videoView);
			relativeView.addView(progressIndicator);
			relativeView.addView(closeButton);
			containerView.addView(relativeView, relaviveLayoutParams);
		}
	}

	private static void buildYouTube(final BaseActivity baseActivity, final String videoId, @Nullable final GenericNavigationVideoFragment videoFragment) {
		final LinearLayout containerView = (LinearLayout) baseActivity.findViewById(R.id.video_container);
		
		// A false result has already shown a toast asking the user to install the player.
		if(isYoutubeInstalled(baseActivity, videoId)) {
	        YTPlayerFragment ytPlayerFragment = YTPlayerFragment.newInstance(videoId);
	        ytPlayerFragment.init();
	        // The caller's fragment keeps a reference to the player fragment when one is given.
	        if(videoFragment != null) {
	        	videoFragment.setYtPlayerFragment(ytPlayerFragment);
	        }
	        FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
	        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        // replace swaps out whatever currently fills video_container.
	        fragmentTransaction.replace(R.id.video_container, ytPlayerFragment);
	        fragmentTransaction.commit();
		} else if (containerView != null) {
			containerView.removeAllViews();

			View youTubeView = baseActivity.getLayoutInflater().inflate(R.layout.genericfeed_video_detail_embed, null);

			WebView webviewVideo = (WebView) youTubeView.findViewById(R.id.webview);
			webviewVideo.setBackgroundColor(0x00000000);
			webviewVideo.setWebChromeClient(new WebChromeClient() {
			});
			webviewVideo.setWebViewClient(new ABWebViewClient(baseActivity, true));
			webviewVideo.setVerticalScrollBarEnabled(false);
			webviewVideo.setHorizontalScrollBarEnabled(false);

			WebSettings webSettings = webviewVideo.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setSupportMultipleWindows(false);
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			webSettings.setSupportZoom(false);
			webSettings.setLoadWithOverviewMode(true);
			WebViewHelper.clearCache(webviewVideo);

			final WebView finalwebviewVideo = webviewVideo;
			webviewVideo.post(new Runnable() {
				public void run() {
					// A product-name match loads a 640x360 iframe page through loadData; other
					// devices load the embed URL directly with autoplay.
					if (Build.PRODUCT != null && Build.PRODUCT.toLowerCase().contains("kindle")) {
						finalwebviewVideo.loadData("<html><body bgcolor=#000><center><iframe width=\"640\" height=\"360\" src=\"http://www.youtube.com/embed/" + videoId + "?autoplay=1&hd=0&rel=0&showinfo=1&controls=1&fs=0&autohide=0&vq=medium\" frameborder=\"0\"></iframe></center></body></html>", "text/html", "UTF-8");
					} else {
						finalwebviewVideo.loadUrl("http://www.youtube.com/embed/" + videoId + "?autoplay=1&autohide=0&hd=1&controls=1&rel=0&showinfo=0&vq=medium&version=1&modestbranding=1&showsearch=0");
					}
				}
			});

			containerView.addView(youTubeView);
		}
	}

	/*
	 * Function to check if Youtube is installed on devices. Will show the user
	 * a toast to install it if not, with a sideload message on Kindle devices
	 */
	private static boolean isYoutubeInstalled(Activity activity, String videoId) {
		// Intent arguments: start at 0 ms, autoplay on, lightbox mode on.
		Intent intent = YouTubeStandalonePlayer.createVideoIntent(activity, DEVELOPER_KEY, videoId, 0, true, true);
		boolean isIntentSafe = canResolveIntent(intent);
		// The toast message key is picked by the same product-name test used for the embed.
		if (!isIntentSafe) {
			// Youtube is not currently installed on the phone
			if (Build.PRODUCT.toLowerCase().contains("kindle")) {
				// Device is a kindle
				NotificationHelper.shortToast(ConfigHelper.localize("sideload_youtube"));
			} else {
				// Device is probably an android
				NotificationHelper.shortToast(ConfigHelper.localize("install_youtube"));
			}
		}
		return isIntentSafe;
	}

	/*
	 * Function to check if intent can be resolved
	 */
	private static boolean canResolveIntent(Intent intent) {
		// Flags 0; the intent counts as resolvable when at least one activity answers it.
		List<ResolveInfo> resolveInfo = Session.getInstance().getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
		return resolveInfo != null && !resolveInfo.isEmpty();
	}

	/*
	 * Function to get the YouTube video id from a youtube url
	 */
	private static String getYoutubeVideoId(String youtubeUrl) {		
		// Returns "" rather than null for any non-match, which callers treat as "not YouTube".
		String video_id = "";
		// Only strings beginning with "http" are tried.
		if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.startsWith("http")) {
			String expression = "https?://(?:[0-9A-Z-]+\\.)?(?:youtu\\.be/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|</a>))[?=&+%\\w]*";
			CharSequence input = youtubeUrl;
			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);
			// matches() needs the whole string to fit, so trailing characters outside ?=&+% and
			// word characters, such as "#", make it fail.
			if (matcher.matches()) {
				String groupIndex1 = matcher.group(1);
				if (groupIndex1 != null && groupIndex1.length() == 11) {
					video_id = groupIndex1;
				}
			}
		}
		return video_id;
	}
}
