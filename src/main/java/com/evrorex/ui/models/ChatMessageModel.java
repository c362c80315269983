package com.evrorex.ui.models;

/**
 * One chat message as the app keeps it: server message id, text, time in milliseconds and
 * whether it was sent from this device or received.
 */
public class ChatMessageModel {

    private String messageId;
    private String message;
    private double timestamp;
    private Type type;

    public ChatMessageModel() {
    }

    /**
     * A message fetched from the server. Its date is in seconds and becomes milliseconds here.
     */
    public ChatMessageModel(ChatChannelResponseMessageModel responseMessage) {
        this.messageId = responseMessage.getMessageId();
        this.message = responseMessage.getBody();
        this.timestamp = Double.valueOf(responseMessage.getDate()) * 1000;
        this.type = Type.RECEIVED;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Whether a message was sent from this device or came from the channel.
     */
    public enum Type {
        SENT, RECEIVED
    }
}
