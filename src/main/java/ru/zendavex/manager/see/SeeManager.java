package ru.zendavex.manager.see;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;

/**
 * Pages of the "who saw / who liked" lists.
 */
public class SeeManager {

    private static final String TAG = SeeManager.class.getSimpleName();

    /**
     * 3 - who viewed my profile, 4 - whom I like, 5 - who likes me, 6 - mutual likes
     */
    public int type;

    /**
     * The page the next load fetches; 0 is the first.
     */
    public int curPage = 0;

    protected int hasMore = 1;

    public SeeManager(int type) {

        this.type = type;
    }

    /**
     * Loads the page curPage (synchronously) and moves on to the next one.
     */
    public void loadUsers(IManagerUsersCallback callback) {

        LPResponse response = LPApplication.getInstance().getAccountService().loadSympathy(type, curPage);

        JSONArray jData = response.ok ? response.jsResponse.optJSONArray("data") : null;

        if (jData == null) {

            callback.onException(response);
            return;
        }

        curPage++;
        hasMore = response.jsResponse.optInt("more");

        ArrayList<OtherUser> users = readUsers(jData, true);

        if (users.size() == 0)
            hasMore = 0;

        callback.onFinish(users);
    }

    public boolean isNext() {

        return hasMore == 1;
    }

    /**
     * The profiles of a list answer; entries that do not parse are left out, and deleted users too
     * when skipDeleted is set.
     */
    public static ArrayList<OtherUser> readUsers(JSONArray jData, boolean skipDeleted) {

        ArrayList<OtherUser> users = new ArrayList<OtherUser>();

        for (int i = 0; i < jData.length(); ++i) {

            JSONObject jProf = jData.optJSONObject(i);

            if (jProf == null)
                continue;

            OtherUser user = new OtherUser();
            LPResponse response = user.updateUserData(jProf);

            if (!response.ok) {

                Log.e(TAG, "parse user error: " + response.strErr);
                continue;
            }

            if (skipDeleted && user.isDeleted())
                continue;

            users.add(user);
        }

        return users;
    }
}
