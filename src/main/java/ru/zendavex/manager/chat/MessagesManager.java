package ru.zendavex.manager.chat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.utill.LPAsyncTask;

/**
 * Pages of one conversation, newest first; each page goes back in time from the previous one.
 * Loaded messages are stored, so the chat opens with them next time.
 */
public class MessagesManager {

    private static final String TAG = MessagesManager.class.getSimpleName();

    private static final String URL_MESSAGES = "a-messages/";

    private final OtherUser otherUser;

    /**
     * Messages of the conversation the chat already shows, counted from the newest: the next page
     * starts after them. 0 starts over.
     */
    public int currentMessagesNumber = 0;

    /**
     * Set back to -1 by the chat together with currentMessagesNumber when it starts over; the
     * paging itself goes by currentMessagesNumber.
     */
    public int currentDBOffset = -1;

    private int hasMore = 1;

    /**
     * @param parentFragment the screen the conversation is shown on; the chat passes none
     */
    public MessagesManager(OtherUser otherUser, BaseFragment parentFragment) {

        this.otherUser = otherUser;
    }

    /**
     * Loads the page after currentMessagesNumber (synchronously); the callback gets its
     * ChatMessages.
     */
    public void loadMessages(IManagerUsersCallback callback) {

        ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair("login", otherUser.login));
        nvps.add(new BasicNameValuePair("offset", String.valueOf(currentMessagesNumber)));

        LPResponse response = LPApplication.getInstance().getAccountService().httpRequestWrapper(URL_MESSAGES, nvps, false);

        JSONArray jData = response.ok ? response.jsResponse.optJSONArray("messages") : null;

        if (jData == null) {

            callback.onException(response);
            return;
        }

        hasMore = response.jsResponse.optInt("more");

        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

        for (int i = 0; i < jData.length(); ++i) {

            JSONObject jMsg = jData.optJSONObject(i);

            if (jMsg == null)
                continue;

            ChatMessage msg = new ChatMessage();

            try {
                msg.initMessage(jMsg);
            } catch (Exception e) {
                Log.e(TAG, "parse message error", e);
                continue;
            }

            msg.otherUser = otherUser;
            msg.sent = true;
            msg.save();
            messages.add(msg);
        }

        currentMessagesNumber += jData.length();

        callback.onFinish(messages);
    }

    public boolean isNext() {

        return hasMore == 1;
    }

    /**
     * 1 when older pages are left, 0 when the history is complete.
     */
    public void setMore(int more) {

        hasMore = more;
    }

    /**
     * Tells the server in the background that the whole conversation is read.
     *
     * @param context shows a wait dialog while it runs; null runs quietly
     */
    public void markAllMessagesAsReaded(Context context) {

        new LPAsyncTask<Void, Void, Void>(context) {
            @Override
            protected Void doInBackground(Void... params) {
                LPApplication.getInstance().getAccountService().markAllMessagesAsReaded(otherUser.login);
                return null;
            }
        }.executeInThreadPool();
    }
}
