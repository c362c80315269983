/*
 * Shows a chat view and refreshes its channel data every five seconds while the fragment is in the
 * foreground. onResume starts the polling loop with an immediate run, and onPause removes any
 * pending run from the Handler. Each tick starts an async task for the chat view and schedules the
 * next tick, but only while the view can be found by its tag and has channel data.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.evrorex.R;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ChatBuilder;
import com.evrorex.ui.tasks.ChatChannelAsyncTask;
import com.evrorex.ui.views.ChatView;

public class ChatFragment extends GenericDetailFragment{
    public static final String CHAT_VIEW_TAG = "CHAT_VIEW_TAG";
    /**
     * Delay between polls in milliseconds.
     */
    private static final int mInterval = 5000;
    private Handler mHandler;

    Runnable mChannelUpdater = new Runnable() {
        @Override
        public void run() {
            channelUpdate();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Created in onCreate, so scheduled runs execute on the main thread's looper.
        mHandler = new Handler();
        setStyle(STYLE_NORMAL, R.style.AnimatedDialog);
    }

    @Override
    public void onResume(){
        super.onResume();
        startUpdater();
    }

    @Override
    public void onPause(){
        super.onPause();
        stopUpdater();
    }

    @Override
    public void populate(Bundle savedInstanceState) {
        ChatBuilder.executeChatBuilder((BaseActivity) getActivity(), this.getRequestInfo(), this);
    }

    private void channelUpdate(){
        View view = null;
        if (this.getView() != null) {
            view = this.getView().findViewWithTag(CHAT_VIEW_TAG);
        }

        // When the chat view is missing or has no channel data yet, no further run is scheduled
        // and polling stops until the next onResume.
        if (view instanceof ChatView && ((ChatView) view).getChannelData() != null) {
            ChatChannelAsyncTask cat = new ChatChannelAsyncTask((ChatView) view);
            // Runs on the parallel thread pool rather than the default serial executor, so it is
            // not queued behind other AsyncTasks.
            cat.executeOnExecutor(ChatChannelAsyncTask.THREAD_POOL_EXECUTOR);
            mHandler.postDelayed(mChannelUpdater, mInterval);
        }
    }

    private void startUpdater(){
        // Runs the first update at once, on the calling thread, instead of waiting one interval.
        mChannelUpdater.run();
    }

    private void stopUpdater(){
        mHandler.removeCallbacks(mChannelUpdater);
    }
}
