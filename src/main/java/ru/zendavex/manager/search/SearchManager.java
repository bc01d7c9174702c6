/*
 * Holds one user's people-search filters and pages through the server's results. The constructor
 * and initSearchPreferences fill the filter fields from the "searchData" preferences, keyed by
 * prefix and login, using defaults from the user's profile blocks. searchUsers turns those fields,
 * the caller's key=value params and the list filters in "searchTabData_2" into request pairs,
 * calls the dating-game or general people endpoint depending on mode, parses each returned profile
 * into an OtherUser and hands the list to the callback. page and hasMore carry the paging state
 * between calls, and nextPage checks isNext before each further request.
 */
package ru.zendavex.manager.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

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
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.MeetingListFragment;

/**
 * <p/>
 * Класс, описывающий логику поиска анкет
 */
public class SearchManager implements ILoadingManager {

    private static final String TAG = SearchManager.class.getSimpleName();

    /**
     * Separate preferences file holding the three semicolon-separated list filters read by
     * advancedFilterOptions.
     */
    private static final String PREF_SEARCH_TAB_DATA = "searchTabData_2";
    private static final String PREF_SEARCH_APPEAR = "appear";
    private static final String PREF_SEARCH_IDENTITY = "identity";
    private static final String PREF_SEARCH_CHILD = "child";

    protected int campaign;

    public static final int MIN_AGE_OFFSET = -3;
    public static final int MAX_AGE_OFFSET = 3;

    public static final int MODE_DATING_GAME = 1;

    protected User mUser;

    /**
     * 1 means the server reported more results; it comes from the "more" field and is forced to 0
     * when a page yields no users.
     */
    protected int hasMore = 1;

    /**
     * Index of the next page to request; searchUsers sends it and then increments it.
     */
    public Integer page = 0;

    /**
     * initSearchPreferences sets this to 2 on each load that has a user, whatever is stored.
     */
    public int spol = 2;
    public int startAge = 18;
    public int endAge = 70;
    public boolean online = false;

    public boolean showNearMe = false;

    public int country = 0;
    public int region = 0;
    public int city = 0;

    /**
     * Replaced by initSearchPreferences with the stored value, which defaults to false there.
     */
    public boolean locationDefined = true;

    // учитывать тип встречи
    public boolean hasMeeting = false;

    // тип встречи
    public int meetingType = 0;

    /**
     * MODE_DATING_GAME selects loadDatingGamePeople; any other value selects loadPeopleOther.
     */
    protected int mode;

    /**
     * Цель знакомства
     */
    private int purpose = 0;

    /**
     * Ориентация
     */
    private int orientation = 0;

    /**
     * Set by initSearchPreferences(true) when any compared filter differs from its value before
     * the reload.
     */
    public boolean isSearchSettingsUpdated = false;

    private BaseFragment parentFragment;

    /**
     * Begins every preference key; null until set by setSearchPrefix or derived from the fragment
     * type in initSearchPreferences.
     */
    private String searchPrefix;

    /**
     * isNext stops paging once page reaches this value.
     */
    public static final int MAX_PAGE = 200;

    /**
     * Written twice into the avatar size string when results are prefetched.
     */
    protected int cellWidth;

    public int cross = 1;

    /**
     * The fields are assigned before initSearchPreferences runs, because it reads mUser and picks
     * the prefix from the fragment type.
     */
    public SearchManager(User user, BaseFragment parentFragment) {

        this.mUser = user;
        this.parentFragment = parentFragment;

        initSearchPreferences(false);
    }

    /**
     * Поиск пользователей
     */
    public void searchUsers(IManagerUsersCallback callback, String... params) {

        // With no user the callback receives null instead of a list and no request is made.
        if (mUser == null) {

            callback.onFinish(null);
            return;
        }

        ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        Log.d("TEST", "SearchManager page = " + page);
        // The current page is sent, then advanced, so the first call sends 0.
        nvps.add(new BasicNameValuePair("", String.valueOf(page)));
        nvps.add(new BasicNameValuePair("", String.valueOf(spol)));
        nvps.add(new BasicNameValuePair("spol", String.valueOf(spol)));
        page++;
        nvps.add(new BasicNameValuePair("bage", String.valueOf(startAge)));
        nvps.add(new BasicNameValuePair("tage", String.valueOf(endAge)));

        if (locationDefined) {

            // Only real ids are sent; 0 and -1 count as unset and the key is left out, for example
            // region -1 adds no region pair.
            if (country != 0 && country != -1)
                nvps.add(new BasicNameValuePair("country", String.valueOf(country)));

            if (region != 0 && region != -1)
                nvps.add(new BasicNameValuePair("region", String.valueOf(region)));

            if (city != 0 && city != -1)
                nvps.add(new BasicNameValuePair("city", String.valueOf(city)));
        }

        if (hasMeeting)
            nvps.add(new BasicNameValuePair("meeting", String.valueOf(meetingType)));

        // The orientation is encoded in the key, so orientation 3 adds "orient3" with an empty
        // value.
        if (orientation != 0)
            nvps.add(new BasicNameValuePair("orient" + orientation, ""));

        if (purpose != 0)
            nvps.add(new BasicNameValuePair("m_purp", String.valueOf(purpose)));

        nvps.add(new BasicNameValuePair("foto", "1"));

        // Each extra param must be "key=value"; a string that splits into any other number of
        // parts, such as "flag" or "a=b=c", is dropped.
        if (params != null && params.length > 0) {

            for (String param : params) {

                String[] pa = param.split("=");

                if (pa.length == 2) {

                    nvps.add(new BasicNameValuePair(pa[0], pa[1]));
                }
            }
        }

        // The stored list filters are appended last, after the caller's params.
        advancedFilterOptions(nvps);

        LPResponse response;

        if (mode == MODE_DATING_GAME)
            response = LPApplication.getInstance().getAccountService().loadDatingGamePeople(nvps);
        else
            response = LPApplication.getInstance().getAccountService().loadPeopleOther(nvps);

        // On failure the callback gets the service's response, and the page counter stays
        // advanced.
        if (!response.ok) {

            if (callback != null)
                callback.onException(response);

            return;
        }

        hasMore = response.jsResponse.optInt("more");
        JSONArray jData = response.jsResponse.optJSONArray("data");

        // A response without a "data" array goes to onException even though the service reported
        // success.
        if (jData == null) {

            if (callback != null)
                callback.onException(response);

            return;
        }

        int len = jData.length();

        ArrayList<OtherUser> users = new ArrayList<OtherUser>();

        for (int i = 0; i < len; ++i) {

            JSONObject jProfWrap = jData.optJSONObject(i);

            if (jProfWrap == null)
                continue;

            int type = jProfWrap.optInt("type", 0);

            OtherUser searchedUser = new OtherUser();
            // Here the wrapper object itself is parsed, with no "prof" level between.
            response = searchedUser.updateUserData(jProfWrap);

            if (!response.ok) {

                Log.e(TAG, "SearchManager parse user error: " + response.strErr);
                continue;
            }

            // Deleted profiles are skipped and do not count towards the page's users.
            if (searchedUser.isDeleted()) {

                continue;
            }

            // Types below 0 become 0 and those above 5 become 4, so 6 turns into 4.
            if (type < 0) {

                type = 0;
            }
            else if (type > 5) {

                type = 4;
            }

            searchedUser.meetingType = type;

            users.add(searchedUser);

            // The last "@" in the avatar URL is replaced with a sized URL from the uid and
            // cellWidth written twice; the image is then requested ahead of display.
            String uri = LPApplication.replaceFromEnd(searchedUser.avatarURL, "@", ImageLoaderHelper.getUrl(searchedUser.uid, cellWidth + "" + cellWidth + ""));

            ImageLoaderHelper.getInstance().loadAndDisplayImage(uri, null, 0, true, 0, null, null, 5, 0, 0);
        }

        // A page with no usable users stops paging, even when the server reported more.
        if (users.size() == 0) {

            hasMore = 0;

            Log.d("TEST", "SearchManager hasMore = " + hasMore);
        }

        if (callback != null)
            callback.onFinish(users);
    }

    /**
     * Reads the three lists stored under <prefix>_<login>_appear, _identity and _child, each
     * defaulting to empty, and adds their entries as flag keys.
     */
    private void advancedFilterOptions(ArrayList<NameValuePair> nvps) {

        SharedPreferences sp = LPApplication.getInstance().getSharedPreferences(PREF_SEARCH_TAB_DATA, Context.MODE_PRIVATE);

        String appearData = sp.getString(searchPrefix + "_" + mUser.login + "_" + PREF_SEARCH_APPEAR, "");
        String identityData = sp.getString(searchPrefix + "_" + mUser.login + "_" + PREF_SEARCH_IDENTITY, "");
        String childData = sp.getString(searchPrefix + "_" + mUser.login + "_" + PREF_SEARCH_CHILD, "");

        extractDigits(appearData, PREF_SEARCH_APPEAR, nvps);
        extractDigits(identityData, PREF_SEARCH_IDENTITY, nvps);
        extractDigits(childData, PREF_SEARCH_CHILD, nvps);
    }

    /**
     * Adds one empty-valued key per token: data "1;3" with prefix "child" adds "child1" and
     * "child3"; StringTokenizer skips empty tokens, so "1;;3" gives the same two, and empty data
     * adds nothing.
     */
    private void extractDigits(String data, String prefix, ArrayList<NameValuePair> nvps) {

        if (data.length() > 0) {

            StringTokenizer st = new StringTokenizer(data, ";");

            while (st.hasMoreTokens()) {

                String name = prefix + st.nextToken();
                nvps.add(new BasicNameValuePair(name, ""));
            }
        }
    }

    /**
     * Загрузить параметры поиска из настроек
     */
    public void initSearchPreferences(boolean isUpdateParams) {

        // Without a user every filter keeps its current value.
        if (mUser == null) {

            return;
        }

        // если проверяем изменения данных параметров поиска
        if (isUpdateParams) {

            // Cleared first so the flag reflects only this reload.
            isSearchSettingsUpdated = false;
        }

        // старые данные
        int s_age_from = startAge;
        // Snapshot of the old values for the comparison below; spol and showNearMe are not
        // compared, so changes to them do not set the flag.
        int s_age_to = endAge;
        boolean s_is_online = online;
        int s_country = country;
        int s_region = region;
        int s_city = city;
        int search = purpose;
        int s_orientation = orientation;
        int s_meeting_type = meetingType;

        SharedPreferences sp = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE);

        // A prefix set through setSearchPrefix wins; otherwise it comes from the fragment type,
        // and other fragment types leave it null.
        if (searchPrefix == null) {

            if (parentFragment instanceof DatingsFragment) {

                searchPrefix = "dating";

            } else if (parentFragment instanceof MeetingListFragment) {

                searchPrefix = "meeting";
            }
        }

        Log.d("TEST", "searchPrefix = " + searchPrefix + " parentFragment = " + parentFragment);

        // Location defaults to the user's own profile ids when nothing is stored.
        country = sp.getInt(searchPrefix + "_" + mUser.login + "_countryID", mUser.countryId);

        region = sp.getInt(searchPrefix + "_" + mUser.login + "_regionID", mUser.regionId);

        city = sp.getInt(searchPrefix + "_" + mUser.login + "_citiID", mUser.cityId);

        locationDefined = sp.getBoolean(searchPrefix + "_" + mUser.login + "_location_defined", false);

        String str_bage = String.valueOf(mUser.age);
        if (mUser.getBlocksMap().get("meet") != null && mUser.getBlocksMap().get("meet").getAttribut("m_bage") != null && mUser.getBlocksMap().get("meet").getAttribut("m_bage").getValue().length() != 0)
            str_bage = mUser.getBlocksMap().get("meet").getAttribut("m_bage").getValue();

        int tage;

        // The upper age defaults to 80 unless the "meet" block has a non-empty "m_tage"; a
        // non-numeric value makes Integer.parseInt throw.
        String str_tage = String.valueOf(80);
        if (mUser.getBlocksMap().get("meet") != null && mUser.getBlocksMap().get("meet").getAttribut("m_tage") != null && mUser.getBlocksMap().get("meet").getAttribut("m_tage").getValue().length() != 0)
            str_tage = mUser.getBlocksMap().get("meet").getAttribut("m_tage").getValue();
        tage = Integer.parseInt(str_tage);

        String spol;

        String str_spol = String.valueOf(0);
        if (mUser.getBlocksMap().get("meet") != null && mUser.getBlocksMap().get("meet").getAttribut("") != null && mUser.getBlocksMap().get("meet").getAttribut("").getValue().length() != 0)
            str_spol = mUser.getBlocksMap().get("meet").getAttribut("").getValue();
        spol = (str_spol);

        String str_def_search = "0";
        if (mUser.getBlocksMap().get("meet") != null && mUser.getBlocksMap().get("meet").getAttribut("m_purp_new") != null && mUser.getBlocksMap().get("meet").getAttribut("m_purp_new").getValue().length() != 0)
            str_def_search = mUser.getBlocksMap().get("meet").getAttribut("m_purp_new").getValue();
        // Purpose defaults to 0 unless "meet" holds "m_purp_new"; like the orientation below, it
        // is parsed with Integer.parseInt.
        int def_search = Integer.parseInt(str_def_search);

        String str_orient = String.valueOf(4);
        if (mUser.getBlocksMap().get("me") != null
                && mUser.getBlocksMap().get("me").getAttribut("orient") != null
                && mUser.getBlocksMap().get("me").getAttribut("orient").getValue().length() != 0)
            str_orient = mUser.getBlocksMap().get("me").getAttribut("orient").getValue();
        // Orientation defaults to 4 unless the "me" block has a non-empty "orient".
        int def_orient = Integer.parseInt(str_orient);

        // With nothing stored, the age range runs from 18 to the profile's upper age.
        startAge = sp.getInt(searchPrefix + "_" + mUser.login + "_bage", 18);
        endAge = sp.getInt(searchPrefix + "_" + mUser.login + "_tage", tage);
        // Written through this because the local spol above has the same name.
        this.spol = 2;
        // Online and near-me filters default to true when nothing is stored.
        online = sp.getBoolean(searchPrefix + "_" + mUser.login + "_searchOnline", true);
        showNearMe = sp.getBoolean(searchPrefix + "_" + mUser.login + "_searchNear", true);
        orientation = sp.getInt(searchPrefix + "_" + mUser.login + "_orientation", def_orient);
        purpose = sp.getInt(searchPrefix + "_" + mUser.login + "_searchPurp", def_search);
        hasMeeting = sp.getBoolean(searchPrefix + "_" + mUser.login + "_meeting", false);
        meetingType = sp.getInt(searchPrefix + "_" + mUser.login + "_meetingType", 0);

        // проверяем не изменились ли данные поиска
        if (isUpdateParams) {

            // Any difference among these nine values marks the settings as updated.
            if (s_age_from != startAge || s_age_to != endAge || s_city != city || s_region != region || s_country != country || search != purpose
                    || s_is_online != online || s_orientation != orientation || s_meeting_type != meetingType) {

                isSearchSettingsUpdated = true;
            }
        }
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {

        // When no further page is allowed the callback receives null rather than a list.
        if (!isNext()) {

            callback.onFinish(null);
            return;
        }

        // Follow-up pages are requested with no extra params.
        searchUsers(callback);
    }

    @Override
    public boolean isNext() {

        // With hasMore 1, page 199 still gives true and page 200 gives false.
        return hasMore == 1 && page < MAX_PAGE;
    }

    public void setPage(Integer page) {

        // hasMore is left as it is, so after a last page isNext stays false even when page is
        // reset to 0.
        this.page = page;
    }

    public void setCampaign(int campaign) {

        this.campaign = campaign;
    }

    public void setMode(int mode) {

        this.mode = mode;
    }

    public void setCellWidth(int cellWidth) {

        this.cellWidth = cellWidth;
    }

    /**
     * Setting this before initSearchPreferences makes it win over the prefix derived from the
     * fragment.
     */
    public void setSearchPrefix(String searchPrefix) {

        this.searchPrefix = searchPrefix;
    }
}
