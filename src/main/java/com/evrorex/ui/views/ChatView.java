/*
 * Builds its whole view tree in the constructor: a scroll view holding a vertical message list,
 * then an input row with an edit field and a round send button. Tapping send reads the text on the
 * UI thread, hands it to ChatHelper on a new thread, and posts the result back with post. On
 * success it starts a ChatChannelAsyncTask with this view. The channel model and the newest shown
 * timestamp live here between calls. The colour setters only store values, so they must run before
 * addMessage, except the two send-button tints, which repaint at once.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrorex.service.util.ChatHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.models.ChatChannelModel;
import com.evrorex.ui.models.ChatMessageModel;
import com.evrorex.ui.tasks.ChatChannelAsyncTask;

import java.text.DateFormat;
import java.util.Date;

/**
 * One chat channel on screen: a scrolling list of message bubbles above a text input and a send
 * button. Sent messages sit on the right in the "send" colours, received ones on the left in the
 * "rcv" colours. The colour setters apply to the bubbles added after them.
 */
public class ChatView extends LinearLayout {

    /**
     * Handed on to ChatHelper.sendMessage with every message the user sends.
     */
    public interface OnSentMessageListener {
        public boolean sendMessage(ChatMessageModel chatMessage);
    }

    /**
     * Stays null until setChannelData is called; this class never reads it itself and only hands
     * it out through getChannelData.
     */
    private ChatChannelModel channelData;
    /**
     * Timestamp of the newest message shown; ChatChannelAsyncTask only adds messages newer than
     * this.
     */
    private double lastMessageDouble = 0;
    private OnSentMessageListener onSentMessageListener;

    /**
     * These six colours start at 0, which Android treats as fully transparent, so a bubble added
     * before its setter runs has an invisible background and text.
     */
    private int bubbleBackgroundRcv;
    private int bubbleBackgroundSend;
    private int dateTextRcv;
    private int dateTextSend;
    private int messageTextRcv;
    private int messageTextSend;

    private ScrollView scrollView;
    private LinearLayout messageList;
    private EditText inputText;
    private ImageButton sendButton;
    private GradientDrawable sendButtonBackground;

    public ChatView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Converted once from 8dp and reused for the list and row padding, the button's left
        // margin and, in halves, the bubble spacing.
        int padding = ConvertHelper.pixelsFromDip(8, context);

        scrollView = new ScrollView(context);
        messageList = new LinearLayout(context);
        messageList.setOrientation(VERTICAL);
        messageList.setPadding(padding, padding, padding, padding);
        // Wrap-content height lets the list grow taller than the scroll view, which is what makes
        // it scrollable.
        scrollView.addView(messageList, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the list all the space above the input row.
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding(padding, padding, padding, padding);

        inputText = new EditText(context);
        // Zero width with weight 1 gives the edit field all the row width the 44dp button leaves.
        inputRow.addView(inputText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        sendButton = new ImageButton(context);
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        // Kept in a field so setSendButtonBackgroundTint can recolour the same drawable later; the
        // oval shape makes the square button round.
        sendButtonBackground = new GradientDrawable();
        sendButtonBackground.setShape(GradientDrawable.OVAL);
        sendButton.setBackground(sendButtonBackground);
        int buttonSize = ConvertHelper.pixelsFromDip(44, context);
        LayoutParams buttonParams = new LayoutParams(buttonSize, buttonSize);
        buttonParams.leftMargin = padding;
        inputRow.addView(sendButton, buttonParams);

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        addView(inputRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sends the typed text off the UI thread (ChatHelper sends nothing for empty text). On success
     * the input is cleared and the channel is reloaded, which shows the new message; on failure the
     * text stays for another try.
     */
    private void send() {
        // Read here on the UI thread, since the worker thread below must not touch views.
        final String message = inputText.getText().toString();
        // Stays disabled until the posted result arrives, so a second tap cannot start an
        // overlapping send.
        sendButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null result is taken as failure: the input keeps its text and no reload
                // starts.
                final ChatChannelModel result = ChatHelper.getInstance().sendMessage(ChatView.this, message, onSentMessageListener);
                // post runs the block on this view's UI thread, the only thread allowed to change
                // the button and input.
                post(new Runnable() {
                    @Override
                    public void run() {
                        sendButton.setEnabled(true);
                        if (result != null) {
                            inputText.setText("");
                            // The thread pool executor lets this reload run beside other
                            // AsyncTasks instead of waiting in the default serial queue.
                            new ChatChannelAsyncTask(ChatView.this).executeOnExecutor(ChatChannelAsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Appends one message bubble and scrolls to it.
     */
    public void addMessage(ChatMessageModel chatMessage) {
        boolean sent = chatMessage.getType() == ChatMessageModel.Type.SENT;
        Context context = getContext();
        int padding = ConvertHelper.pixelsFromDip(8, context);

        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(VERTICAL);
        // Sides get the full padding and top and bottom half of it, e.g. 8dp by 4dp.
        bubble.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        // Twice the padding, e.g. 16dp, so short bubbles look like rounded pills.
        background.setCornerRadius(padding * 2);
        background.setColor(sent ? bubbleBackgroundSend : bubbleBackgroundRcv);
        bubble.setBackground(background);

        TextView messageText = new TextView(context);
        messageText.setText(chatMessage.getMessage());
        messageText.setTextColor(sent ? messageTextSend : messageTextRcv);
        bubble.addView(messageText);

        TextView dateText = new TextView(context);
        // Timestamps are in milliseconds.
        dateText.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date((long) chatMessage.getTimestamp())));
        dateText.setTextColor(sent ? dateTextSend : dateTextRcv);
        // The plain float overload takes scaled pixels, so dates stay small but follow the user's
        // font size.
        dateText.setTextSize(10);
        bubble.addView(dateText);

        LayoutParams bubbleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gravity on a child of the vertical list places the bubble at the right or left edge.
        bubbleParams.gravity = sent ? Gravity.RIGHT : Gravity.LEFT;
        // Half the padding above and below each bubble leaves a full padding, e.g. 8dp, between
        // neighbours.
        bubbleParams.topMargin = padding / 2;
        bubbleParams.bottomMargin = padding / 2;
        messageList.addView(bubble, bubbleParams);

        // Posted so the scroll runs after the new bubble is laid out; scrolling at once would stop
        // short of it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public ChatChannelModel getChannelData() {
        return channelData;
    }

    public void setChannelData(ChatChannelModel channelData) {
        this.channelData = channelData;
    }

    public double getLastMessageDouble() {
        return lastMessageDouble;
    }

    public void setLastMessageDouble(double lastMessageDouble) {
        this.lastMessageDouble = lastMessageDouble;
    }

    public void setOnSentMessageListener(OnSentMessageListener onSentMessageListener) {
        this.onSentMessageListener = onSentMessageListener;
    }

    public void setBubbleBackgroundRcv(int color) {
        this.bubbleBackgroundRcv = color;
    }

    public void setBubbleBackgroundSend(int color) {
        this.bubbleBackgroundSend = color;
    }

    public void setDateTextRcv(int color) {
        this.dateTextRcv = color;
    }

    public void setDateTextSend(int color) {
        this.dateTextSend = color;
    }

    public void setMessageTextRcv(int color) {
        this.messageTextRcv = color;
    }

    public void setMessageTextSend(int color) {
        this.messageTextSend = color;
    }

    public void setSendButtonBackgroundTint(int color) {
        sendButtonBackground.setColor(color);
    }

    public void setSendButtonIconTint(int color) {
        // SRC_IN keeps the icon's shape and replaces only its colour.
        sendButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
