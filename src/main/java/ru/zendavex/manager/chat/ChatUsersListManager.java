package ru.zendavex.manager.chat;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.SeeManager;

/**
 * Pages of the chat contacts of one list: 0 - all, 2 - new messages, 3 - favourites, 5 - blocked.
 */
public class ChatUsersListManager {

    private static final String URL_CONTACTS = "a-contacts/";

    private final int type;

    /**
     * Number of contacts already loaded; 0 starts the list over.
     */
    public int offset = 0;

    private int hasMore = 1;

    public ChatUsersListManager(int type) {

        this.type = type;
    }

    /**
     * Loads the contacts that follow offset (synchronously). Deleted users stay in the list, the
     * rows mark them.
     */
    public void loadUsers(IManagerUsersCallback callback) {

        ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair("type", String.valueOf(type)));
        nvps.add(new BasicNameValuePair("offset", String.valueOf(offset)));

        LPResponse response = LPApplication.getInstance().getAccountService().httpRequestWrapper(URL_CONTACTS, nvps, false);

        JSONArray jData = response.ok ? response.jsResponse.optJSONArray("user") : null;

        if (jData == null) {

            callback.onException(response);
            return;
        }

        offset += jData.length();
        hasMore = response.jsResponse.optInt("more");

        ArrayList<OtherUser> users = SeeManager.readUsers(jData, false);

        if (users.size() == 0)
            hasMore = 0;

        callback.onFinish(users);
    }

    public boolean isNext() {

        return hasMore == 1;
    }
}
