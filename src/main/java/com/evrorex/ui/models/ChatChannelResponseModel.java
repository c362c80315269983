package com.evrorex.ui.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The "results" of a GetChannelMessages reply: the channel id and name and its messages.
 */
public class ChatChannelResponseModel {

    public String channelId;
    public String name;
    public List<ChatChannelResponseMessageModel> messages = new ArrayList<ChatChannelResponseMessageModel>();

    public ChatChannelResponseModel() {
    }
}
