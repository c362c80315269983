/*
 * Manages chat channels for a ChatView. It decides which channel to open, caches channels and a
 * user-to-channel map as JSON in shared preferences, and syncs messages with the chat API.
 * initChat picks a cached or temporary channel. getChannelFromServer and sendMessage then call the
 * server, turn a temporary channel into a real one using the returned channel id, and record the
 * user mapping. They merge messages by id and persist the channel only when something new arrived.
 * getInstance returns one static instance, which holds the lazily loaded map.
 */
package com.evrorex.service.util;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.models.ChatChannelModel;
import com.evrorex.ui.models.ChatChannelResponseMessageModel;
import com.evrorex.ui.models.ChatChannelResponseModel;
import com.evrorex.ui.models.ChatMessageModel;
import com.evrorex.ui.models.ChatSendResponseModel;
import com.evrorex.ui.views.ChatView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class ChatHelper {
    /**
     * Prefix for the per-channel preference keys.
     */
    private final static String CHAT_CHANNEL_PREFIX = "CHANNEL_DATA_";
    /**
     * Preference key under which the whole user-to-channel map is stored as one JSON string.
     */
    private final static String CHAT_CHANNEL_TO_USER_MAP = "CHAT_CHANNEL_TO_USER_MAP";

    private static ChatHelper instance = new ChatHelper();

    public static ChatHelper getInstance() {
        return instance;
    }

    /**
     * Keyed by recipient user id with channel ids as values. It is null until getUserChannelMaps
     * first loads it.
     */
    private CompactMap<String, String> channelToUserMap;

    /**
     * An id such as "c-7" opens channel "7", and "u-9" looks up the channel recorded for user "9".
     * Any other non-null id is used whole as a channel id. chatRecipient starts as "" and is never
     * set to null, so when no channel is found the recipient branch runs, possibly with an empty
     * recipient.
     */
    public void initChat(String chatChannelId, String recipientName, ChatView chatView) {
        String chatChannel = chatChannelId;
        String chatRecipient = "";

        if (chatChannelId != null && chatChannelId.toLowerCase().startsWith("c-")) {
            // "c-" prefix: the rest is the channel id
            chatChannel = chatChannelId.substring(2);
        } else if (chatChannelId != null && chatChannelId.toLowerCase().startsWith("u-")) {
            // "u-" prefix: the rest is the recipient user id; look up its known channel
            chatRecipient = chatChannelId.substring(2);
            // With no recorded channel for this user, the result is null and a temporary channel
            // addressed by user id is built instead.
            chatChannel = this.getUserChannelMaps().get(chatRecipient);
        }

        ChatChannelModel chatChannelData = null;

        if (chatChannel != null) {

            // getChannelFromDisk applies channelDiskKey itself, so the key read is the prefix
            // twice plus the id. saveChannelToDisk writes with the same doubled prefix, so the two
            // keys match.
            chatChannelData = getChannelFromDisk(channelDiskKey(chatChannel));

            // A channel not found on disk is shown as temporary, and saveChannelToDisk skips it
            // until a server response gives it a real id.
            if (chatChannelData == null) {
                // create temp channel data
                chatChannelData = getTempChannelForChannelId(chatChannel, recipientName);
            }
        } else if (chatRecipient != null) {
            chatChannelData = getTempChannelToUser(chatRecipient, recipientName);
        }

        chatView.setChannelData(chatChannelData);

    }

    public boolean isDisplayingChatChannel() {
        return false;
    }

    /**
     * The map is loaded once from preferences. A parse failure is swallowed and leaves the field
     * null, which is then replaced by an empty map, so callers never get null.
     */
    private CompactMap<String, String> getUserChannelMaps() {
        if (channelToUserMap == null) {
            try {
                String jsonString = IOHelper.getSharedPreferences(CHAT_CHANNEL_TO_USER_MAP, "");
                // The raw cast is needed because the JSON is read with Object values.
                channelToUserMap = (CompactMap) ParserHelper.getObjectMapper().readValue(jsonString, new TypeReference<CompactMap<String,Object>>() { });

            } catch (IOException e) {
            }

            if (channelToUserMap == null) {
                channelToUserMap = new CompactMap<>();
            }
        }

        return channelToUserMap;
    }

    /**
     * Updates the in-memory map first, then rewrites the whole map as JSON. If serialization
     * fails, the change exists only in memory.
     */
    private void addUserChannelMap(String channelId, String userId) {
        getUserChannelMaps().add(userId, channelId);

        try {
            String jsonString = ParserHelper.getObjectMapper().writeValueAsString(channelToUserMap);
            IOHelper.writeSharedPreferences(CHAT_CHANNEL_TO_USER_MAP, jsonString);

        } catch (JsonProcessingException e) {
        }
    }

    private String channelDiskKey(String channelId) {
        return CHAT_CHANNEL_PREFIX + channelId;
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be read, and initChat treats null as
     * not cached.
     */
    public ChatChannelModel getChannelFromDisk(String channelId) {
        String jsonString = IOHelper.getSharedPreferences(channelDiskKey(channelId), "");

        ChatChannelModel chatChannel = null;
        try {
            chatChannel = ParserHelper.getObjectMapper().readValue(jsonString, new TypeReference<ChatChannelModel>() {});

        } catch (IOException e) {
            // do nothing, chatdata will be null.
        }

        return chatChannel;
    }

    public void saveChannelToDisk(ChatChannelModel chatChannel) {
        // Only non-temporary channels are written, since a temporary one has no server-assigned
        // identity yet.
        if (chatChannel == null || chatChannel.isTempChannel()) {
            return;
        }

        try {
            String jsonString = ParserHelper.getObjectMapper().writeValueAsString(chatChannel);

            IOHelper.writeSharedPreferences(channelDiskKey(channelDiskKey(chatChannel.getChannelId())), jsonString);

        } catch (IOException e) {

        }
    }

    /**
     * Addresses the request by channel id when known, otherwise by the temporary recipient's user
     * id, and adds the last recorded message date when there is one. Returns null if the results
     * lack messages or the JSON cannot be parsed. Otherwise it returns the same channel object,
     * updated in place.
     */
    public ChatChannelModel getChannelFromServer(ChatView chatView) {
        ChatChannelModel chatChannel = chatView.getChannelData();

        String getMessageServiceURL = Session.getInstance().getApplicationContext().getResources().getString(R.string.global_api_base) + "/chat/GetChannelMessages";
        CompactMap<String,String> getMessageParams = new CompactMap<String,String>();
        if (chatChannel.getChannelId() != null) {
            getMessageParams.add("channelId", chatChannel.getChannelId());

        } else {
            getMessageParams.add("userId", chatChannel.tempRecipientId != null ? chatChannel.tempRecipientId : "");
        }

        getMessageParams.add("token", AuthHelper.SharedInstance().getAuthToken());

        if (chatChannel.lastUpdatedString != null) {
            getMessageParams.add("date", chatChannel.lastUpdatedString);
        }

        String jsonString = HttpClientHelper.getInstance().getDataAsString(getMessageServiceURL, getMessageParams);

        JsonNode resultsNode;
        try {
            JsonNode root = ParserHelper.getObjectMapper().readValue(jsonString, JsonNode.class);
            resultsNode = root.get("results");

            ChatChannelResponseModel responseData = ParserHelper.getObjectMapper().convertValue(resultsNode, ChatChannelResponseModel.class);
            if (responseData == null || responseData.messages == null) {
                return null;
            }

            // The first successful fetch for a temporary channel adopts the server's id and name
            // and clears the temporary flag. It also records recipient to channel, so a later "u-"
            // open finds this channel.
            if (chatChannel.isTempChannel()) {
                chatChannel.setChannelId(responseData.channelId);
                chatChannel.setChannelName(responseData.name);
                chatChannel.setTempChannel(false);
                if (chatChannel.tempRecipientId != null) {
                    addUserChannelMap(chatChannel.getChannelId(), chatChannel.tempRecipientId);
                }
            } else {
                chatChannel.setChannelName(responseData.name);
            }

            boolean isNewMessage = false;
            for (int i=0; i < responseData.messages.size(); i++) {
                ChatChannelResponseMessageModel message = responseData.messages.get(i);

                // type 1 is a chat message
                if (message.getType() == 1) {
                    // Runs for every type-1 message, including ones already held, so the stored
                    // date moves to the largest one seen.
                    isNewerMessage(chatChannel, message.getDate());
                    if (!chatChannel.haveMessage(message.getMessageId())){
                        ChatMessageModel messageModel = new ChatMessageModel(message);
                        chatChannel.addMessage(messageModel);
                        isNewMessage = true;
                    }
                }
            }

            // The disk write happens only when at least one message id was not already in the
            // channel.
            if (isNewMessage) {
                saveChannelToDisk(chatChannel);
            }

        } catch (IOException e) {
            return null;

        }

        return chatChannel;
    }

    /**
     * Dates are compared as numbers. For example, stored "100.5" and incoming "101" gives true,
     * and "101" is stored. An unparseable incoming date returns false and changes nothing. An
     * unparseable stored value is simply replaced.
     */
    private boolean isNewerMessage(ChatChannelModel channel, String messageDateString) {
        boolean isNewer = false;
        double d1;

        try {
            d1 = Double.parseDouble(messageDateString);

        } catch (NumberFormatException nfe) {
            return false;

        }

        if (channel.lastUpdatedString == null) {
            channel.lastUpdatedString = messageDateString;
            isNewer = true;

        } else {
            try {
                double d2 = Double.parseDouble(channel.lastUpdatedString);
                if (d1 > d2) {
                    channel.lastUpdatedString = messageDateString;
                    isNewer = true;
                }

            } catch (NumberFormatException nfe) {
                channel.lastUpdatedString = messageDateString;
                isNewer = true;

            }
        }

        return isNewer;
    }

    /**
     * A temporary channel with no channel id, addressed through the recipient id until the server
     * assigns one.
     */
    private ChatChannelModel getTempChannelToUser(String recipientId, String recipientName) {
        ChatChannelModel chatChannel = new ChatChannelModel();
        chatChannel.setTempChannel(true);
        chatChannel.setChannelName(recipientName);
        chatChannel.setTempRecipientId(recipientId);

        return chatChannel;
    }

    /**
     * A temporary channel that already knows its id but has nothing cached on disk.
     */
    private ChatChannelModel getTempChannelForChannelId(String channelId, String channelName) {
        ChatChannelModel chatChannel = new ChatChannelModel();
        chatChannel.setTempChannel(true);
        chatChannel.setChannelId(channelId);
        chatChannel.setChannelName(channelName);

        return chatChannel;
    }

    /**
     * A null or empty message returns null without sending a request. Otherwise the message is
     * posted as type 1 and the channel object is returned after being updated in place.
     */
    public ChatChannelModel sendMessage(ChatView chatView, String message, ChatView.OnSentMessageListener listener) {

        if (message == null || message.isEmpty()) {
            return null;
        }

        ChatChannelModel chatChannel = chatView.getChannelData();

        String sendMessageServiceURL = Session.getInstance().getApplicationContext().getResources().getString(R.string.global_api_base) + "/chat/SendMessage";
        CompactMap<String,String> sendMessageParams = new CompactMap<String,String>();
        sendMessageParams.add("body", message);
        if (chatChannel.getChannelId() != null) {
            sendMessageParams.add("channelId", chatChannel.getChannelId());

        } else {
            sendMessageParams.add("userId", chatChannel.tempRecipientId != null ? chatChannel.tempRecipientId : "");
        }

        sendMessageParams.add("token", AuthHelper.SharedInstance().getAuthToken());
        sendMessageParams.add("type", "1");

        String jsonString2 = HttpClientHelper.getInstance().getDataAsStringPost(sendMessageServiceURL, sendMessageParams);

        // The server can answer with this literal text instead of JSON, which is reported with a
        // toast and ends the send.
        if (jsonString2.equals("Data Collection Restricted")) {
            NotificationHelper.shortToast(ConfigHelper.localize("data_collection_disabled"));
            return null;
        }

        JsonNode messageNode;
        try {
            JsonNode messageRoot = ParserHelper.getObjectMapper().readValue(jsonString2, JsonNode.class);
            messageNode = messageRoot.get("results");

            ChatSendResponseModel sendResponse = ParserHelper.getObjectMapper().convertValue(messageNode, ChatSendResponseModel.class);

            // The channel name is refreshed from every send response, not only for temporary
            // channels.
            chatChannel.setChannelName(sendResponse.channelName);
            if (chatChannel.isTempChannel()) {
                chatChannel.setChannelId(sendResponse.channelId);
                chatChannel.setTempChannel(false);
                if (chatChannel.tempRecipientId != null) {
                    addUserChannelMap(chatChannel.getChannelId(), chatChannel.tempRecipientId);
                }
            }

            boolean messageAdded = false;
            // Keeps lastUpdatedString in step with the sent message, so the next fetch starts from
            // it.
            isNewerMessage(chatChannel, sendResponse.getDate());
            if (!chatChannel.haveMessage(sendResponse.messageId)) {
                ChatMessageModel messageModel = new ChatMessageModel();
                messageModel.setMessageId(sendResponse.getMessageId());
                messageModel.setMessage(sendResponse.getBody());
                // The response date is a numeric string in seconds, scaled to milliseconds; for
                // example "101.5" becomes 101500.0.
                messageModel.setTimestamp(Double.valueOf(sendResponse.getDate()) * 1000);
                messageModel.setType(ChatMessageModel.Type.SENT);
                messageAdded = true;
                chatChannel.addMessage(messageModel);
            }

            // The channel is persisted only when the sent message was not already present, which
            // avoids a duplicate if a fetch already delivered it.
            if (messageAdded) {
                saveChannelToDisk(chatChannel);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return chatChannel;
    }
}
