/*
 * Fetches a chat channel in the background and appends its new messages to the chat view on the UI
 * thread. doInBackground returns the server copy of the channel. onPostExecute sorts that copy's
 * messages, adds only those newer than the view's last-seen timestamp, and sets the title.
 */
package com.evrorex.ui.tasks;

import android.widget.TextView;

import com.evrorex.service.util.ChatHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.ui.models.ChatChannelModel;
import com.evrorex.ui.models.ChatMessageModel;
import com.evrorex.ui.views.ChatView;

import java.util.Collections;
import java.util.Comparator;

public class ChatChannelAsyncTask extends InlineAsyncTask {
    private final ChatChannelModel chatChannel;
    private final ChatView chatView;

    public ChatChannelAsyncTask(ChatView chatView) {
        this.chatView = chatView;
        chatChannel = chatView.getChannelData();
    }

    @Override
    protected Object doInBackground(Void... params) {
        // Runs off the UI thread. A null result makes onPostExecute skip every update, including
        // the title.
        return ChatHelper.getInstance().getChannelFromServer(chatView);
    }

    protected void onPostExecute(Object object) {
        if (object != null)
        {
            ChatChannelModel retrievedChannelModel = (ChatChannelModel) object;
            // Sorting by ascending timestamp lets the last-seen value rise step by step, so each
            // newer message is added in order. For example, with last-seen 10 and messages 12 then
            // 11, sorting gives 11, 12 and both are added. Unsorted, 12 would be added first and
            // 11 then skipped.
            Collections.sort(retrievedChannelModel.messages, new MessageComparator());

            for (int counter = 0; counter < retrievedChannelModel.messages.size(); counter++)
            {
                ChatMessageModel chatMessage = retrievedChannelModel.messages.get(counter);
                // The strict comparison skips messages whose timestamp equals the last one already
                // shown.
                if (chatMessage.getTimestamp() > chatView.getLastMessageDouble())
                {
                    chatView.setLastMessageDouble(chatMessage.getTimestamp());
                    chatView.addMessage(retrievedChannelModel.messages.get(counter));
                }
            }
            // The title view is found by its tag in the chat view's root view rather than by id.
            TextView title = (TextView) chatView.getRootView().findViewWithTag("titleText");
            title.setText(retrievedChannelModel.getChannelName());
        }
    }

    private class MessageComparator implements Comparator<ChatMessageModel> {

        @Override
        public int compare(ChatMessageModel lhs, ChatMessageModel rhs) {
            return Double.compare(lhs.getTimestamp(), rhs.getTimestamp());
        }
    }
}
