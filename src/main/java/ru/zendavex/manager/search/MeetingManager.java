/*
 * Variant of SearchManager for the meeting list: it reuses the inherited paging, age, location and
 * meeting fields but builds its own request, sending the user's own sex, sending 0 for unset
 * location parts, and calling loadMeetingList. Orientation and purpose are read again from the
 * "searchData" preferences on every search, with defaults taken from the user's profile blocks.
 * Each result wraps its profile in a "prof" object; parsed users get a clamped meeting type and
 * their avatars are fetched ahead of display. The preference keys start with this class's own
 * prefix copy, which setSearchPrefix keeps in step with the parent's.
 */
package ru.zendavex.manager.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.ui.BaseFragment;

/**
 * <p/>
 * Менеджер поиска анкет для встреч
 */
public class MeetingManager extends SearchManager implements ILoadingManager {

    private static final String TAG = MeetingManager.class.getSimpleName();

    /**
     * Separate from the private prefix in SearchManager and assigned only through setSearchPrefix;
     * the purpose and orientation fields below likewise hide the parent's private fields of the
     * same names.
     */
    private String searchPrefix;
    /**
     * Цель знакомства
     */
    private int purpose = 0;

    /**
     * Ориентация
     */
    private int orientation = 0;

    /**
     * The parent constructor loads the stored search settings before this class's field
     * initialisers run, so purpose and orientation here start at 0 until searchUsers reads them.
     */
    public MeetingManager(User user, BaseFragment parentFragment) {
        super(user, parentFragment);
    }

    /**
     * Поиск пользователей
     */
    @Override
    public void searchUsers(IManagerUsersCallback callback, String... params) {

        // With no user the callback receives null instead of a list and no request is made.
        if (mUser == null) {

            callback.onFinish(null);
            return;
        }

        // The page counter is sent before it is advanced, so the first request carries 0 and the
        // next one 1.
        ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("", String.valueOf(page)));
        nvps.add(new BasicNameValuePair("", String.valueOf(mUser.sexId)));
        nvps.add(new BasicNameValuePair("spol", String.valueOf(spol)));
        // Advanced before the request is made, so a failed request still moves paging forward by
        // one.
        page++;
        nvps.add(new BasicNameValuePair("bage", String.valueOf(startAge)));
        nvps.add(new BasicNameValuePair("tage", String.valueOf(endAge)));

        SharedPreferences sp = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE);

        // Orientation defaults to 4 unless the "me" block has a non-empty "orient" attribute;
        // Integer.parseInt throws on a non-numeric value, and nothing in this method catches it.
        String str_orient = String.valueOf(4);
        if (mUser.getBlocksMap().get("me") != null
                && mUser.getBlocksMap().get("me").getAttribut("orient") != null
                && mUser.getBlocksMap().get("me").getAttribut("orient").getValue().length() != 0)
            str_orient = mUser.getBlocksMap().get("me").getAttribut("orient").getValue();
        int def_orient = Integer.parseInt(str_orient);

        String str_def_search = "0";

        if (mUser.getBlocksMap().get("meet") != null
                && mUser.getBlocksMap().get("meet").getAttribut("m_purp_new") != null
                && mUser.getBlocksMap().get("meet").getAttribut("m_purp_new").getValue().length() != 0)
            str_def_search = mUser.getBlocksMap().get("meet").getAttribut("m_purp_new").getValue();
        // Keys have the form <prefix>_<login>_orientation and <prefix>_<login>_searchPurp; stored
        // values override the profile defaults computed just above.
        int def_search = Integer.parseInt(str_def_search);
        orientation = sp.getInt(searchPrefix + "_" + mUser.login + "_orientation", def_orient);
        purpose = sp.getInt(searchPrefix + "_" + mUser.login + "_searchPurp", def_search);

        if (locationDefined) {

            // Unlike the parent, all three location keys are sent whenever locationDefined holds,
            // with 0 and -1 both sent as "0"; a region of -1, for example, goes out as region=0.
            if (country != 0 && country != -1)
                nvps.add(new BasicNameValuePair("country", String.valueOf(country)));
            else
                nvps.add(new BasicNameValuePair("country", String.valueOf(0)));

            if (region != 0 && region != -1)
                nvps.add(new BasicNameValuePair("region", String.valueOf(region)));
            else
                nvps.add(new BasicNameValuePair("region", String.valueOf(0)));

            if (city != 0 && city != -1)
                nvps.add(new BasicNameValuePair("city", String.valueOf(city)));
            else
                nvps.add(new BasicNameValuePair("city", String.valueOf(0)));
        }

        if (hasMeeting)
            nvps.add(new BasicNameValuePair("meeting", String.valueOf(meetingType)));

        // The orientation is encoded in the key itself: orientation 2 adds "orient2" with an empty
        // value, while 0 adds nothing.
        if (orientation != 0)
            nvps.add(new BasicNameValuePair("orient" + orientation, ""));

        if (purpose != 0)
            nvps.add(new BasicNameValuePair("m_purp", String.valueOf(purpose)));

        nvps.add(new BasicNameValuePair("foto", "1"));

        LPResponse response;

        response = LPApplication.getInstance().getAccountService().loadMeetingList(nvps);

        // On failure the callback gets the service's response and no list, and the page counter
        // stays advanced.
        if (!response.ok) {

            if (callback != null)
                callback.onException(response);

            Log.e(TAG, "Meeting SearchManager parse user error: " + response.strErr);

            return;
        }

        // A "more" value of 1 is what lets isNext allow another page.
        hasMore = response.jsResponse.optInt("more");
        JSONArray jData = response.jsResponse.optJSONArray("data");

        // A missing "data" array counts as an empty result, whereas the parent reports it through
        // onException.
        if (jData == null) {

            if (callback != null)
                callback.onFinish(new ArrayList<OtherUser>());

            return;
        }

        int len = jData.length();

        ArrayList<OtherUser> users = new ArrayList<OtherUser>();

        for (int i = 0; i < len; ++i) {

            JSONObject jProfWrap = jData.optJSONObject(i);

            if (jProfWrap == null)
                continue;

            int type = jProfWrap.optInt("type", 0);

            // Profile fields sit one level down under "prof"; wrappers without it are skipped
            // without being counted.
            JSONObject jProf = jProfWrap.optJSONObject("prof");

            if (jProf == null)
                continue;

            OtherUser searchedUser = new OtherUser();
            response = searchedUser.updateUserData(jProf);

            if (!response.ok) {

                Log.e(TAG, "SearchManager parse user error: " + response.strErr);
                continue;
            }

            // Types below 0 become 0 and those above 5 become 4, so 7 turns into 4 while 3 stays
            // as it is.
            if (type < 0) {

                type = 0;

            } else if (type > 5) {

                type = 4;
            }

            searchedUser.meetingType = type;
            users.add(searchedUser);

            // The last "@" in the avatar URL is replaced with a sized URL built from the uid and
            // cellWidth written twice, so a width of 120 gives "120120"; the image is then
            // requested ahead of display.
            String uri = LPApplication.replaceFromEnd(searchedUser.avatarURL, "@", ImageLoaderHelper.getUrl(searchedUser.uid, cellWidth + "" + cellWidth + ""));

            ImageLoaderHelper.getInstance().loadAndDisplayImage(uri, null, 0, true, 0, null, null, 5, 0, 0);
        }

        // A page with no usable users stops further paging even if the server reported more.
        if (users.size() == 0)
            hasMore = 0;

        if (callback != null)
            callback.onFinish(users);
    }

    /**
     * Sets both the parent's private prefix and this class's copy, so the parent's filter reads
     * and the orientation and purpose reads here use the same keys.
     */
    @Override
    public void setSearchPrefix(String searchPrefix) {

        super.setSearchPrefix(searchPrefix);
        this.searchPrefix = searchPrefix;
    }

}
