/*
 * Opens a chat as a dialog fragment, and separately fills a given ChatFragment with a themed chat
 * view and starts loading its channel. The singleton's build draws the header on the UI thread,
 * then queues fragment creation on the activity's handler. When no navigation fragment exists, it
 * switches the activity to the dual-pane layout first. The static executeChatBuilder needs a chat
 * id in the request extras. It colours a new ChatView from resource defaults, overridden by the
 * settings dictionary, and registers the view with ChatHelper. Only when that leaves channel data
 * on the view does it attach a title bar and the view to the parent fragment and start the channel
 * task.
 */
package com.evrorex.ui.builders;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.util.ChatHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.ChatFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.SurveyHelper;
import com.evrorex.ui.models.ChatMessageModel;
import com.evrorex.ui.tasks.ChatChannelAsyncTask;
import com.evrorex.ui.views.ChatView;

/**
 * Builder for ChatFragment that shows the chat view and loads the message channel.
 */

public class ChatBuilder {

    private static ChatBuilder instance = new ChatBuilder();

    // private constructor
    private ChatBuilder() {
    }

    public static ChatBuilder getInstance() {
        return instance;
    }

    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) {

        // A missing module is replaced with an empty Module so the header call has something to
        // read a tab title from; the fragment below still receives requestInfo.getModule()
        // unchanged.
        final Module module = requestInfo.getModule() != null ? requestInfo.getModule() : new Module();
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HeaderBuilder.build(baseActivity, module, requestInfo.getNavLocation(), module.getTabTitle());
            }
        });

        // The header may run immediately through runOnUiThread, while fragment work is queued on
        // the activity's handler and runs later.
        baseActivity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (FragmentHelper.getNavigationFragment(baseActivity) == null) {
                    baseActivity.setContentView(R.layout.dualpane);
                }

                final ChatFragment detailFragment = new ChatFragment();
                detailFragment.setRequestInfo(requestInfo);
                // R.layout.empty is the fragment's own layout; the chat content is added into the
                // fragment's root view by executeChatBuilder.
                detailFragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.empty);
                FragmentHelper.addDialogFragment(baseActivity, detailFragment);
            }
        });
    }

    /**
     * Returns before building anything unless request info, its extras and an "id" entry all
     * exist. The "name" extra is optional and defaults to an empty string, which also becomes the
     * title text. Both extras are cast to String.
     */
    public static void executeChatBuilder(final BaseActivity baseActivity, RequestInfo requestInfo, final ChatFragment parent) {
        String chatId;
        String chatName = "";
        if (requestInfo != null && requestInfo.getExtras() != null && requestInfo.getExtras().containsKey("id")) {
            chatId = (String) requestInfo.getExtras().get("id");
            if (requestInfo.getExtras().containsKey("name"))
                chatName = (String) requestInfo.getExtras().get("name");
        } else {
            return;
        }

        final ChatView chatView = new ChatView(baseActivity);

        // Background defaults to white and the other five colours come from resources; each keeps
        // its default unless the settings dictionary overrides it.
        int backgroundColor = Color.WHITE;
        int dateTextColor = baseActivity.getResources().getColor(R.color.default_tstamp_color_rcv);
        int messageTextRcvColor = baseActivity.getResources().getColor(R.color.default_message_color_rcv);
        int bubbleBackgroundRcvColor = baseActivity.getResources().getColor(R.color.default_bubble_color_rcv);
        int messageTextSendColor = baseActivity.getResources().getColor(R.color.default_message_color_send);
        int bubbleBackgroundSendColor = baseActivity.getResources().getColor(R.color.default_bubble_color_send);

        // Each key that is present is read as a hex string and converted by
        // ConvertHelper.hexToDecimal, with that colour's current default passed as the second
        // argument.
        if (Session.getInstance().getConfig().getSettings().getGenericDictionary() != null) {
            CompactMap<String, Object> dictionary = Session.getInstance().getConfig().getSettings().getGenericDictionary();

            if (dictionary.containsKey("chatBackgroundColor")) {
                backgroundColor = ConvertHelper.hexToDecimal((String) dictionary.get("chatBackgroundColor"),
                        backgroundColor);
            }
            if (dictionary.containsKey("chatDateTextColor")) {
                dateTextColor = ConvertHelper.hexToDecimal((String) dictionary.get("chatDateTextColor"),
                        dateTextColor);
            }
            if (dictionary.containsKey("chatBubbleReceviedTextColor")) {
                messageTextRcvColor = ConvertHelper.hexToDecimal((String) dictionary.get("chatBubbleReceviedTextColor"),
                        messageTextRcvColor);
            }
            if (dictionary.containsKey("chatBubbleReceivedBackgroundColor")) {
                bubbleBackgroundRcvColor = ConvertHelper.hexToDecimal((String) dictionary.get("chatBubbleReceivedBackgroundColor"),
                        bubbleBackgroundRcvColor);
            }
            if (dictionary.containsKey("chatBubbleSentTextColor")) {
                messageTextSendColor = ConvertHelper.hexToDecimal((String) dictionary.get("chatBubbleSentTextColor"),
                        messageTextSendColor);
            }
            if (dictionary.containsKey("chatBubbleSentBackgroundColor")) {
                bubbleBackgroundSendColor = ConvertHelper.hexToDecimal((String) dictionary.get("chatBubbleSentBackgroundColor"),
                        bubbleBackgroundSendColor);
            }
        }

        // set background color
        chatView.setBackgroundColor(backgroundColor);
        // set date color
        chatView.setDateTextRcv(dateTextColor);
        // One date colour serves both received and sent timestamps.
        chatView.setDateTextSend(dateTextColor);
        // set bubble color
        chatView.setBubbleBackgroundRcv(bubbleBackgroundRcvColor);
        chatView.setBubbleBackgroundSend(bubbleBackgroundSendColor);
        // set message color
        chatView.setMessageTextRcv(messageTextRcvColor);
        chatView.setMessageTextSend(messageTextSendColor);
        // send button uses the sent bubble colors
        chatView.setSendButtonBackgroundTint(bubbleBackgroundSendColor);
        // The send button reuses the sent bubble colours: its background tint comes from the
        // bubble and its icon tint from the sent text colour.
        chatView.setSendButtonIconTint(messageTextSendColor);
        // set tag
        chatView.setTag("CHAT_VIEW_TAG");

        chatView.setOnSentMessageListener(new ChatView.OnSentMessageListener() {
            @Override
            public boolean sendMessage(ChatMessageModel chatMessage) {
                return false;
            }
        });

        // The check below depends on this call leaving channel data on the view. Without channel
        // data, nothing is attached and no task runs.
        ChatHelper.getInstance().initChat(chatId, chatName, chatView);

        if (chatView.getChannelData() != null) {
            LinearLayout customContainer = new LinearLayout(baseActivity);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            customContainer.setLayoutParams(linearParams);
            customContainer.setOrientation(LinearLayout.VERTICAL);

            LinearLayout titleContainer = SurveyHelper.getCustomSurveyTitleView(baseActivity, chatName);

            // The title view is searched by the "cancel" and "submit" tags; cancel dismisses the
            // parent fragment.
            View cancelBtnView = titleContainer.findViewWithTag("cancel");
            cancelBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissal is posted to the main looper rather than run inside the click
                    // callback, so it happens after the current click dispatch returns.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            parent.dismiss();
                        }
                    });
                }
            });

            View submitBtnView = titleContainer.findViewWithTag("submit");
            // INVISIBLE hides submit while keeping its space in the title row.
            submitBtnView.setVisibility(View.INVISIBLE);

            customContainer.addView(titleContainer);
            customContainer.addView(chatView);

            // Attaching is skipped when the parent has no view yet; otherwise its root view is
            // cast to ViewGroup.
            if (parent.getView() != null)
                ((ViewGroup) parent.getView()).addView(customContainer);

            ChatChannelAsyncTask task = new ChatChannelAsyncTask(chatView);
            // Running on the thread pool executor lets this load run alongside other AsyncTasks
            // instead of queuing behind them.
            task.executeOnExecutor(ChatChannelAsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

}
