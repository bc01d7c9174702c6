package ru.zendavex.manager.see;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.FriendFeed;
import ru.zendavex.data.LPResponse;
import ru.zendavex.manager.IManagerUsersCallback;

/**
 * Pages of the event feed (views, likes, meetings, profile changes of other users).
 */
public class FriendFeedManager {

    private static final String URL_FEED = "a-feed/";

    /**
     * The page the next load fetches; 0 is the first.
     */
    public int curPage = 0;

    private int hasMore = 1;

    /**
     * Every entry loaded since page 0.
     */
    private ArrayList<FriendFeed> loaded = new ArrayList<FriendFeed>();

    /**
     * Loads the page curPage (synchronously); the callback gets, in a list of its own, every FriendFeed
     * entry loaded since page 0.
     */
    public void loadFeed(IManagerUsersCallback callback) {

        ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair("page", String.valueOf(curPage)));

        LPResponse response = LPApplication.getInstance().getAccountService().httpRequestWrapper(URL_FEED, nvps, false);

        JSONArray jData = response.ok ? response.jsResponse.optJSONArray("feed") : null;

        if (jData == null) {

            callback.onException(response);
            return;
        }

        if (curPage == 0)
            loaded.clear();

        curPage++;
        hasMore = response.jsResponse.optInt("more");

        ArrayList<FriendFeed> feed = new ArrayList<FriendFeed>();

        for (int i = 0; i < jData.length(); ++i) {

            JSONObject jEvent = jData.optJSONObject(i);

            if (jEvent != null)
                feed.add(new FriendFeed(jEvent));
        }

        if (feed.size() == 0)
            hasMore = 0;

        loaded.addAll(feed);
        callback.onFinish(new ArrayList<FriendFeed>(loaded));
    }

    public boolean isNext() {

        return hasMore == 1;
    }
}
