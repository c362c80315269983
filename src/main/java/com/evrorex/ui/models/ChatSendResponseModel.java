package com.evrorex.ui.models;

/**
 * The "results" of a SendMessage reply: the stored message and the channel it went to; date is in
 * seconds.
 */
public class ChatSendResponseModel {

    public String messageId;
    public String channelId;
    public String channelName;
    private String body;
    private String date;

    public ChatSendResponseModel() {
    }

    public String getMessageId() {
        return messageId;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }
}
