package com.evrorex.ui.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat channel as the app keeps it (also stored as JSON). A temp channel is one the server has
 * not confirmed yet; it is addressed by channel id or by the recipient's user id.
 * lastUpdatedString is the newest message date seen, in seconds as sent by the server.
 */
public class ChatChannelModel {

    private String channelId;
    private String channelName;
    private boolean tempChannel;
    public String tempRecipientId;
    public String lastUpdatedString;
    public List<ChatMessageModel> messages = new ArrayList<ChatMessageModel>();

    public ChatChannelModel() {
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public boolean isTempChannel() {
        return tempChannel;
    }

    public void setTempChannel(boolean tempChannel) {
        this.tempChannel = tempChannel;
    }

    public void setTempRecipientId(String tempRecipientId) {
        this.tempRecipientId = tempRecipientId;
    }

    public void addMessage(ChatMessageModel message) {
        messages.add(message);
    }

    /**
     * True when a message with this id is already held.
     */
    public boolean haveMessage(String messageId) {
        if (messageId == null) {
            return false;
        }
        for (ChatMessageModel message : messages) {
            if (messageId.equals(message.getMessageId())) {
                return true;
            }
        }
        return false;
    }
}
