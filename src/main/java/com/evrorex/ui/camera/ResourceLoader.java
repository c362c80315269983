/*
 * Records a set number of WebView snapshots as loaded callbacks arrive. Each call made while
 * recording captures the view into a bitmap on the UI thread, then uploads it on a background
 * thread, named from a timestamp prefix and the frame index. startRecording arms the counter and
 * prefix, loaded uses up frames, and stopRecording runs by itself once the count is reached. The
 * listener is told of each start and stop.
 */
package com.evrorex.ui.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.webkit.WebView;

import com.evrorex.service.play.GooglePlayHelper;
import com.evrorex.ui.activities.BaseActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ResourceLoader implements CameraWebViewClient.OnResourceLoaded {
    /**
     * frames is the target count. currentFrame counts the loaded calls taken while recording,
     * including ones whose snapshot was dropped.
     */
    private int frames = 0;
    private String prefix = "";
    private boolean recording = false;
    private int currentFrame = 0;
    private OnRecordingStateChange onRecordingStateChange;

    /**
     * The prefix is the local start time as yyyy-MM-dd HH:mm:ss in a fixed US locale, followed by
     * " Frame"; frames are numbered from 0. With frames at 0 or less, the next loaded call stops
     * recording at once.
     */
    public void startRecording(int frames) {
        recording = true;
        this.frames = frames;
        currentFrame = 0;
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String currentDate = sdf.format(Calendar.getInstance().getTime());
        this.prefix = currentDate + " Frame";
        if (onRecordingStateChange != null) {
            onRecordingStateChange.recordingStateChange(recording);
        }
    }

    /**
     * Uploads already started keep running; frames is left unchanged.
     */
    public void stopRecording() {
        recording = false;
        currentFrame = 0;
        if (onRecordingStateChange != null) {
            onRecordingStateChange.recordingStateChange(recording);
        }
    }

    /**
     * Example with frames = 2: the first call captures frame 0 and currentFrame becomes 1; the
     * second captures frame 1, currentFrame becomes 2, and recording stops. The index is copied
     * into frame because currentFrame is incremented before the posted runnable may run.
     */
    @Override
    public void loaded(final BaseActivity baseActivity, final WebView view, String url) {
        if (recording && view != null) {
            if (this.currentFrame < frames) {
                // A blank prefix set through setPrefix skips the capture but still counts the
                // frame.
                if (prefix != null && prefix.trim().length() > 0) {
                    final int frame = this.currentFrame;
                    baseActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Picture picture = view.capturePicture();

                            // Height is the content height scaled to pixels, minus one; content
                            // height 1000 at scale 1.5 gives 1499. A zero width or non-positive
                            // height drops this frame, which has already been counted.
                            int height = (Math.round(view.getContentHeight() * view.getScale())) - 1;
                            if (picture.getWidth() <= 0 || height <= 0) {
                                return;
                            }
                            final Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);

                            picture.draw(canvas);

                            // The upload runs off the UI thread and reads prefix only when it
                            // runs, so a setPrefix or a new startRecording before then changes the
                            // name.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    GooglePlayHelper.getInstance().uploadFile(bitmap, prefix + " " + frame);
                                }
                            }).start();
                        }
                    });
                }
                this.currentFrame++;
            }
            // This check sits outside the frame branch, so it also stops recording when frames was
            // 0 or less.
            if (this.currentFrame >= frames) {
                stopRecording();
            }
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isRecording() {
        return recording;
    }

    public int getFrames() {
        return frames;
    }

    /**
     * Changing frames during a recording takes effect on the next loaded call, which compares
     * against the new value.
     */
    public void setFrames(int frames) {
        this.frames = frames;
    }

    public OnRecordingStateChange getOnRecordingStateChange() {
        return onRecordingStateChange;
    }

    public void setOnRecordingStateChange(OnRecordingStateChange onRecordingStateChange) {
        this.onRecordingStateChange = onRecordingStateChange;
    }

    /**
     * Receives the new recording flag: true from startRecording, false from stopRecording.
     */
    public interface OnRecordingStateChange {
        void recordingStateChange(boolean done);
    }

}
