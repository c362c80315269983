package com.evrorex.ui.models;

/**
 * One message of a GetChannelMessages reply. type 1 is a chat message; date is in seconds.
 */
public class ChatChannelResponseMessageModel {

    private String messageId;
    private String body;
    private String date;
    private int type;

    public ChatChannelResponseMessageModel() {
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

    public int getType() {
        return type;
    }
}
