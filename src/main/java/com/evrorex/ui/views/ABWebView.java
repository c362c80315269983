package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * This class is a {@link android.webkit.WebView}
 */
public final class ABWebView extends android.webkit.WebView {

    private boolean isPlayingVideo = false;
    private WebChromeClient.CustomViewCallback videoPlayerCustomViewCallback = null;
    private GestureDetector gestureDetector;

    /**
     * This will create and set up a new Web View
     *
     * @param context
     */
    public ABWebView(Context context) {
        super(context);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden. The same two settings
        // are repeated in each constructor.
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    /**
     * This will create and set up a new Web View
     *
     * @param context
     * @param attrs
     */
    public ABWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    /**
     * This will create and set up a new Web View
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ABWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no detector set, touches go straight to the WebView. With a detector, it sees each
        // event first, and the WebView handles the event only if the detector does not consume it.
        return gestureDetector == null ? super.onTouchEvent(event) : gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setVideoPlayerCustomCallback(WebChromeClient.CustomViewCallback videoPlayerCustomViewCallback) {
        this.videoPlayerCustomViewCallback = videoPlayerCustomViewCallback;
    }

    public void dismissVideoPlayer() {
        // Does nothing until a callback is set. The callback is kept after use, so a later call
        // hides the view again.
        if (videoPlayerCustomViewCallback != null)
            videoPlayerCustomViewCallback.onCustomViewHidden();
    }

    public boolean isPlayingVideo() {
        return isPlayingVideo;
    }

    public void setPlayingVideo(boolean playingVideo) {
        isPlayingVideo = playingVideo;
    }
}
