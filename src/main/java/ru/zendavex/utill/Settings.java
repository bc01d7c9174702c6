/*
 * Static accessors that keep app state in one private SharedPreferences file, reaching it through
 * the LPApplication singleton so callers need no Context. Most getters read one key with a fixed
 * default that stands for "never set", and setters write it back with commit() (synchronous) or,
 * in the last group, apply() (asynchronous). Several keys are built per entity by joining an id or
 * name with a base constant, so one constant covers many stored values. Counters are
 * read-then-write pairs; only the methods marked synchronized share a lock, the Settings class
 * monitor, so the others get no mutual ordering.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import ru.zendavex.app.LPApplication;

/**
 * Holds no instance state; every member is static and reads or writes the shared preferences file
 * on each call.
 */
public class Settings
{
    /**
     * Name of the preferences file used by every accessor; renaming it would leave all previously
     * stored values unreachable.
     */
    private static final String LPSETTINGS = "lpsettings";

    private static final String PREF_VOTE_FIRST_LOGIN_TIME = "app_vote_first_login_time";
    private static final String PREF_AD_SHOW_FIRST_LOGIN_TIME = "app_ad_show__first_login_time";
    private static final String PREF_LAST_UPLOAD_PHOTO_REMINDER_TIME = "app_last_up_and_elite_reminder_time";
    private static final String PREF_LAST_USER_LOGIN = "last_user_login";
    private static final String PREF_LAST_USER_LOGIN_2 = "last_user_login_2";
    private static final String PREF_ANONYMOUS_CHAT_AGREEMENT = "anonymous_chat_agreement";
    private static final String PREF_SEND_LOCATION_PERMISSION = "send_location_permission";
    private static final String PREF_EARN_PREMIUM_USED = "earn_premium_used";
    private static final String PREF_APP_VOTE = "app_vote";
    private static final String PREF_VOTE_GO_ACTIVE_COUNTER = "app_vote_go_active_counter";
    private static final String PREF_CONSTANT_DICTIONARY = "const_dictionary";
    /**
     * isFirstLaunch reads this key with default true, so changing the key string makes every
     * existing install report a first launch again.
     */
    private static final String PREF_FIRST_LAUNCH = "firstlaunch-2.4";
    private static final String PREF_CAMPAIGN_WAS_ASKED = "campaign_was_asked";
    private static final String PREF_CAMPAIGN_WAS_ASKED_ANSWER = "campaign_was_asked_answer";
    private static final String PREF_FREE_PREMIUM_OFFER_START_TIME = "free_premium_offer_start_time";
    private static final String PREF_FREE_PREMIUM_OFFER = "free_premium_offer";
    private static final String PREF_GEOCHAT_BOTTOM_MSG_ID = "geochat_bottom_msg_id";
    private static final String PREF_GEOCHAT_TOP_MSG_ID = "geochat_top_msg_id";
    private static final String PREF_GEOCHAT_SHOW_PROMO_IN_GC = "pref_geochat_show_promo_in_gc";
    private static final String PREF_GEOCHAT_SHOW_PROMO_IN_CHAT = "pref_geochat_show_promo_in_chat";
    private static final String PREF_MASTER_PASSED = "intro_passed";
    private static final String PREF_STICKER_SET_SORT_POSITION = "pref_sticker_set_sort_position";
    private static final String PREF_LAST_LATITUDE = "last_latitude";
    private static final String PREF_LAST_LONGITUDE = "last_longitude";
    private static final String PREF_LAST_BASE_URL = "last_base_url";
    private static final String PREF_PAGE_VIEW_COUNT = "pref_page_count";
    public static final String PREF_AFFILIATE_ID = "affiliate_id";
    public static final String PREF_PUSH_STACK_DATA = "push_stack_data";
    private static final String PREF_LAST_TRENDS_SHOW_TIME = "pref_last_trends_show_time";
    public static final String PREF_LAST_NOTIFY_TYPE = "pref_last_notify_type";

    public static final String PREF_USER_PHONE_NUMBER = "phoneNumber";
    private static final String PREF_USER = "pref_user";

    private static final String PREF_FIRST_ENTRY = "first_entry";
    private static final String PREF_SEARCH_BTN_CLICK_COUNTER = "search_button_click_counter";
    private static final String PREF_SWIPE_COUNT = "pref_swipe_count";
    public static final String LIKES_AVAILABLE = "likes_available";

    private static final String PREF_MEETING_ID = "pref_meeting_id";
    private static final String PREF_MEETING_TYPE = "pref_meeting_type";

    /**
     * Values stored under PREF_APP_VOTE by setVoteStatus; VOTE_STATUS_NOT_VOTED is also
     * getVoteStatus's default, so an unset status reads as not voted.
     */
    public static int VOTE_STATUS_NOT_VOTED = 0;
    public static int VOTE_STATUS_ALREADY_VOTED = 1;
    public static int VOTE_STATUS_USER_DENIED = 2;

    /**
     * Private mode keeps the file to this app; Android returns the same cached instance per file
     * name, so the repeated lookups in every accessor are cheap.
     */
    private static final SharedPreferences getPreference(Context context)
    {
        return context.getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 until setVoteFirstLoginTime has run, letting callers tell "never recorded" from a
     * real timestamp.
     */
    public static long getVoteFirstLoginTime()
    {
        return getPreference(LPApplication.getInstance()).getLong(PREF_VOTE_FIRST_LOGIN_TIME, 0);
    }

    /**
     * Stores wall-clock milliseconds since the epoch; commit() blocks the caller until the write
     * reaches disk.
     */
    public static void setVoteFirstLoginTime()
    {
        getPreference(LPApplication.getInstance()).edit().putLong(PREF_VOTE_FIRST_LOGIN_TIME, System.currentTimeMillis()).commit();
    }

    public static String getLastUserLogin()
    {
        return getPreference(LPApplication.getInstance()).getString(PREF_LAST_USER_LOGIN, "");
    }

    public static void setLastUserLogin(String login)
    {
        getPreference(LPApplication.getInstance()).edit().putString(PREF_LAST_USER_LOGIN, login).commit();
    }

    public static String getLastUserLogin2()
    {
        return getPreference(LPApplication.getInstance()).getString(PREF_LAST_USER_LOGIN_2, "");
    }

    public static void setLastUserLogin2(String login)
    {
        getPreference(LPApplication.getInstance()).edit().putString(PREF_LAST_USER_LOGIN_2, login).commit();
    }

    public static long getAppLastUploadPhotoShowPromoTime()
    {
        return getPreference(LPApplication.getInstance()).getLong(PREF_LAST_UPLOAD_PHOTO_REMINDER_TIME, 0);
    }

    public static void setAppLastUploadPhotoShowPromoTime()
    {
        getPreference(LPApplication.getInstance()).edit().putLong(PREF_LAST_UPLOAD_PHOTO_REMINDER_TIME, System.currentTimeMillis()).commit();
    }

    public static boolean getAnonymousChatAgreement()
    {
        return getPreference(LPApplication.getInstance()).getBoolean(PREF_ANONYMOUS_CHAT_AGREEMENT, false);
    }

    public static void setEarnPremiumUsed(boolean earnPremiumUsed)
    {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_EARN_PREMIUM_USED, earnPremiumUsed).commit();
    }

    /**
     * Defaults to true, so location sending counts as enabled until it is explicitly switched off.
     */
    public static boolean getSendUserLocationPermissionIsEnabled()
    {
        return getPreference(LPApplication.getInstance()).getBoolean(PREF_SEND_LOCATION_PERMISSION, true);
    }

    public static void setSendUserLocationPermissionIsEnabled(boolean state)
    {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_SEND_LOCATION_PERMISSION, state).commit();
    }

    public static boolean getEarnPremiumUsed()
    {
        return getPreference(LPApplication.getInstance()).getBoolean(PREF_EARN_PREMIUM_USED, false);
    }

    public static void setAnonymousChatAgreement(boolean agreement)
    {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_ANONYMOUS_CHAT_AGREEMENT, agreement).commit();
    }

    /**
     * The default of -1 makes the first call store and return 0, the second return 1, and so on;
     * the read and write are separate, so two concurrent calls can both read the same value and
     * store the same count.
     */
    public static int addAndGetVoteActiveCounter()
    {
        int count = getPreference(LPApplication.getInstance()).getInt(PREF_VOTE_GO_ACTIVE_COUNTER, -1);
        getPreference(LPApplication.getInstance()).edit().putInt(PREF_VOTE_GO_ACTIVE_COUNTER, ++count).commit();
        return count;
    }

    /**
     * Overwrites the counter directly; for example storing -1 makes the next
     * addAndGetVoteActiveCounter return 0 again.
     */
    public static void setVoteActiveCounter(int count)
    {
        getPreference(LPApplication.getInstance()).edit().putInt(PREF_VOTE_GO_ACTIVE_COUNTER, count).commit();
    }

    public static int getVoteStatus()
    {
        return getPreference(LPApplication.getInstance()).getInt(PREF_APP_VOTE, VOTE_STATUS_NOT_VOTED);
    }

    public static void setVoteStatus(int status)
    {
        getPreference(LPApplication.getInstance()).edit().putInt(PREF_APP_VOTE, status).commit();
    }

    /**
     * Returns null until putConstDictionary has stored a string; both methods lock the Settings
     * class so a read never interleaves with a write from another thread.
     */
    public static final synchronized String getConstDictionary()
    {
        return getPreference(LPApplication.getInstance()).getString(PREF_CONSTANT_DICTIONARY, null);
    }

    public static final synchronized void putConstDictionary(String json)
    {
        getPreference(LPApplication.getInstance()).edit().putString(PREF_CONSTANT_DICTIONARY, json).commit();
    }

    /**
     * Returns a boxed Boolean that stays true until discardFirstLaunch stores false.
     */
    public static final synchronized Boolean isFirstLaunch()
    {
        return getPreference(LPApplication.getInstance()).getBoolean(PREF_FIRST_LAUNCH, true);
    }

    public static final synchronized void discardFirstLaunch()
    {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_FIRST_LAUNCH, false).commit();
    }

    /**
     * Each campaign gets its own key: id 7 reads "7_campaign_was_asked", so flags for different
     * campaigns never overwrite each other.
     */
    public static boolean getCampaignWasAsked(int id)
    {
        return getPreference(LPApplication.getInstance()).getBoolean(id + "_" + PREF_CAMPAIGN_WAS_ASKED, false);
    }

    public static void setCampaignWasAsked(int id)
    {
        getPreference(LPApplication.getInstance()).edit().putBoolean(id + "_" + PREF_CAMPAIGN_WAS_ASKED, true).commit();
    }

    /**
     * Returns -1 when no answer has been recorded for that campaign id.
     */
    public static int getCampaignWasAskedAnswer(int id)
    {
        return getPreference(LPApplication.getInstance()).getInt(id + "_" + PREF_CAMPAIGN_WAS_ASKED_ANSWER, -1);
    }

    public static void setCampaignWasAskedAnswer(int id, int val)
    {
        getPreference(LPApplication.getInstance()).edit().putInt(id + "_" + PREF_CAMPAIGN_WAS_ASKED_ANSWER, val).commit();
    }

    /**
     * Returns 0 until setFreePremiumOfferStartTime has stored the current time.
     */
    public static long getFreePremiumOfferStartTime()
    {
        return getPreference(LPApplication.getInstance()).getLong(PREF_FREE_PREMIUM_OFFER_START_TIME, 0);
    }

    public static void setFreePremiumOfferStartTime()
    {
        getPreference(LPApplication.getInstance()).edit().putLong(PREF_FREE_PREMIUM_OFFER_START_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * Key is the caller's string plus a suffix, e.g. "promo" gives "promo_free_premium_offer"; -1
     * means nothing stored for that key.
     */
    public static int getFreePremiumOffer(String key)
    {
        return getPreference(LPApplication.getInstance()).getInt(key + "_" + PREF_FREE_PREMIUM_OFFER, -1);
    }

    public static void setFreePremiumOffer(String key, int val)
    {
        getPreference(LPApplication.getInstance()).edit().putInt(key + "_" + PREF_FREE_PREMIUM_OFFER, val).commit();
    }

    /**
     * Stored per user id, so each user keeps separate geochat bounds; getGeoChatBottomId and
     * getGeoChatTopId return -1 until set.
     */
    public static void setGeoChatBottomId(long userId, long val)
    {
        getPreference(LPApplication.getInstance()).edit().putLong(userId + "_" + PREF_GEOCHAT_BOTTOM_MSG_ID, val).commit();
    }

    public static long getGeoChatBottomId(long userId)
    {
        return getPreference(LPApplication.getInstance()).getLong(userId + "_" + PREF_GEOCHAT_BOTTOM_MSG_ID, -1);
    }

    public static void setGeoChatTopId(long userId, long val)
    {
        getPreference(LPApplication.getInstance()).edit().putLong(userId + "_" + PREF_GEOCHAT_TOP_MSG_ID, val).commit();
    }

    public static long getGeoChatTopId(long userId)
    {
        return getPreference(LPApplication.getInstance()).getLong(userId + "_" + PREF_GEOCHAT_TOP_MSG_ID, -1);
    }

    /**
     * One-way flag: it starts false and the setter can only store true, so once set it stays set.
     */
    public static boolean isGeoChatInvitePromoInGCWasShown()
    {
        return getPreference(LPApplication.getInstance()).getBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_GC, false);
    }

    public static void setGeoChatInvitePromoInGCWasShown()
    {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_GC, true).commit();
    }

    public static boolean isGeoChatInvitePromoInChatWasShown()
    {
        return getPreference(LPApplication.getInstance()).getBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_CHAT, false);
    }

    public static void setGeoChatInvitePromoInChatWasShown()
    {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_CHAT, true).commit();
    }

    /**
     * Synchronized like the setter, so the check and setMasterIsPassed are ordered between
     * threads.
     */
    public static final synchronized Boolean isMasterPassed()
    {
        return getPreference(LPApplication.getInstance()).getBoolean(PREF_MASTER_PASSED, false);
    }

    public static final synchronized void setMasterIsPassed()
    {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_MASTER_PASSED, true).commit();
    }

    /**
     * The setter takes an int id and the getter a long id, but both render the number as decimal
     * text, so id 5 maps to "5_pref_sticker_set_sort_position" either way; -1 is returned when
     * unset.
     */
    public static void setStickerSetSortPosition(int id, long val)
    {
        getPreference(LPApplication.getInstance()).edit().putLong(id + "_" + PREF_STICKER_SET_SORT_POSITION, val).commit();
    }

    public static long getStickerSetSortPosition(long id)
    {
        return getPreference(LPApplication.getInstance()).getLong(id + "_" + PREF_STICKER_SET_SORT_POSITION, -1);
    }

    /**
     * A null location is ignored and the previous values are kept. Doubles are narrowed to float:
     * near 55 degrees the float step is 2^-18, about 3.8e-6 degrees or roughly 0.4 m of latitude.
     * The two separate commits mean a crash between them can leave a new latitude with an old
     * longitude.
     */
    public static final synchronized void setLastLocation(final Location location)
    {
        if (location == null) return;
        getPreference(LPApplication.getInstance()).edit().putFloat(PREF_LAST_LATITUDE, (float) location.getLatitude()).commit();
        getPreference(LPApplication.getInstance()).edit().putFloat(PREF_LAST_LONGITUDE, (float) location.getLongitude()).commit();
    }

    /**
     * Always returns a new non-null Location with provider "last_loc"; when nothing was stored it
     * holds 0,0, which cannot be told apart from a real fix at that point.
     */
    public static final synchronized Location getLastLocation()
    {
        final Location result = new Location("last_loc");
        result.setLatitude(getPreference(LPApplication.getInstance()).getFloat(PREF_LAST_LATITUDE, 0));
        result.setLongitude(getPreference(LPApplication.getInstance()).getFloat(PREF_LAST_LONGITUDE, 0));
        return result;
    }

    /**
     * Returns null until a base URL has been stored.
     */
    public static String getLastBaseUrl()
    {
        return getPreference(LPApplication.getInstance()).getString(PREF_LAST_BASE_URL, null);
    }

    public static void setLastBaseUrl(String val)
    {
        getPreference(LPApplication.getInstance()).edit().putString(PREF_LAST_BASE_URL, val).commit();
    }

    /**
     * Per-id counter; getPushStackDataCount returns 1 for an id that was never written.
     */
    public static void setPushStackDataCount(int id, int val)
    {
        getPreference(LPApplication.getInstance()).edit().putInt(id + "_" + PREF_PUSH_STACK_DATA, val).commit();
    }

    public static int getPushStackDataCount(int id)
    {
        return getPreference(LPApplication.getInstance()).getInt(id + "_" + PREF_PUSH_STACK_DATA, 1);
    }

    public static String getAffiliateId()
    {
        return getPreference(LPApplication.getInstance()).getString(PREF_AFFILIATE_ID, null);
    }

    public static void setAffiliateId(String id)
    {
        getPreference(LPApplication.getInstance()).edit().putString(PREF_AFFILIATE_ID, id).commit();
    }

    /**
     * Key joins the base constant and the page name, e.g. "home" gives "pref_page_count_home"; an
     * unseen page reads as 1.
     */
    public static int getPageViewCount(String pageName)
    {
        return getPreference(LPApplication.getInstance()).getInt(PREF_PAGE_VIEW_COUNT + "_" + pageName, 1);
    }

    public static void addPageViewCount(String pageName)
    {
        // Read-then-write with no lock: from an unset page this stores 2, and two concurrent calls
        // may both store the same value.
        getPreference(LPApplication.getInstance()).edit().putInt(PREF_PAGE_VIEW_COUNT + "_" + pageName, getPageViewCount(pageName) + 1).commit();
    }

    public static long getLastTrendsShowTime()
    {
        return getPreference(LPApplication.getInstance()).getLong(PREF_LAST_TRENDS_SHOW_TIME, 0);
    }

    public static void setLastTrendsShowTime()
    {
        getPreference(LPApplication.getInstance()).edit().putLong(PREF_LAST_TRENDS_SHOW_TIME, System.currentTimeMillis()).commit();
    }

    public static void setLastNotifyType(String type)
    {
        // Opens the same file directly rather than through getPreference; both paths reach the
        // same preferences object.
        LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).edit().putString(PREF_LAST_NOTIFY_TYPE, type).commit();
    }

    public static String getLastNotifyType()
    {
        return LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).getString(PREF_LAST_NOTIFY_TYPE, "");
    }

    // current meeting id
    public static int getCurrentMeetingId()
    {
        // Returns -1 when no meeting id has been stored.
        return LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).getInt(PREF_MEETING_ID, -1);
    }

    public static void setCurrentMeetingId(int meetingId)
    {
        LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).edit().putInt(PREF_MEETING_ID, meetingId).commit();
    }

    // current meeting type
    public static int getCurrentMeetingType()
    {
        // Returns -1 when no meeting type has been stored.
        return LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).getInt(PREF_MEETING_TYPE, -1);
    }

    public static void setCurrentMeetingType(int meetingType)
    {
        LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).edit().putInt(PREF_MEETING_TYPE, meetingType).commit();
    }

    // first entry
    public static boolean isFirstEntry()
    {
        // Defaults to false, unlike isFirstLaunch, so this reads false until setFirstEntry(true)
        // has run.
        return LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).getBoolean(PREF_FIRST_ENTRY, false);
    }

    public static void setFirstEntry(boolean flag)
    {
        // apply() updates the in-memory map at once and writes to disk in the background, so reads
        // in this process see the value immediately, while a process kill before the write
        // finishes can lose it.
        LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).edit().putBoolean(PREF_FIRST_ENTRY, flag).apply();
    }

    public static int getSearchButtonClickCounter()
    {
        // Counter starts at 1 when never written.
        return LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).getInt(PREF_SEARCH_BTN_CLICK_COUNTER, 1);
    }

    public static void addSearchButtonClickCounter()
    {
        // Reads the current value and stores one more; from unset this stores 2.
        LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).edit().putInt(PREF_SEARCH_BTN_CLICK_COUNTER, getSearchButtonClickCounter() + 1).apply();
    }

    public static void removeSearchButtonClickCounter()
    {
        // Stores one less than the current value; from unset this stores 0, and nothing stops it
        // going below zero.
        LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).edit().putInt(PREF_SEARCH_BTN_CLICK_COUNTER, getSearchButtonClickCounter() - 1).apply();
    }

    public static int getSwipeCount()
    {
        return LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).getInt(PREF_SWIPE_COUNT, 1);
    }

    public static void addSwipeCount()
    {
        // Logs the value it is about to store, computed with its own read, separate from the read
        // in the write below.
        Log.v("TEST", "addSwipeCount:" + PREF_SWIPE_COUNT + " val:" + (getSwipeCount() + 1));
        // From an unset counter, which reads as 1, this stores 2.
        LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).edit().putInt(PREF_SWIPE_COUNT, getSwipeCount() + 1).apply();
    }

    public static boolean islikesAvailable()
    {
        // Defaults to true, so likes count as available until setLikeAvailability(false) is
        // called.
        return LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).getBoolean(LIKES_AVAILABLE, true);
    }

    public static void setLikeAvailability(boolean enable)
    {
        LPApplication.getInstance().getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE).edit().putBoolean(LIKES_AVAILABLE, enable).apply();
    }
}
