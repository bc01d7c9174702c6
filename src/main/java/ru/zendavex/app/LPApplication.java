package ru.zendavex.app;

import com.wonder.dating.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.multidex.MultiDex;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.app.Application;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.backend.AccountService;
import ru.zendavex.backend.LongPollingClientService;
import ru.zendavex.backend.LongPollingObservable;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.Constants;
import ru.zendavex.data.FriendFeed;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.cover.Cover;
import ru.zendavex.data.cover.CoverSet;
import ru.zendavex.data.sticker.Sticker;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.messages.MessagesFragment;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;
import ru.zendavex.utill.GeoLocationService;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.vending.IabHelper;
import ru.zendavex.utill.vending.IabResult;
import ru.zendavex.utill.vending.Inventory;
import ru.zendavex.utill.vending.Purchase;

/**
 * Every static field below is shared by the whole process and most are plain fields without
 * synchronisation, so values written on the onCreate background thread or in async callbacks may
 * be read from the main thread at any time.
 */
public class LPApplication extends Application {
    private static final String TRACKING_PREF_KEY = "trackingPreference";
    /**
     * Used both as the SharedPreferences file name and as the key inside it, so the sound mask is
     * stored under the same name twice over.
     */
    private static final String PREF_NOTIFICATION_SOUND = "notificationSound";
    /**
     * Same double use as PREF_NOTIFICATION_SOUND: file name and key of the stored notification
     * bitmask read by isNotificationEnabled.
     */
    public final static String PREF_NOTIFICATION = "notification";
    /**
     * Assigned only by the first constructor call; getInstance returns it, and it is null until an
     * LPApplication has been constructed.
     */
    private static LPApplication instance;
    /**
     * Preferences file holding the two per-orientation keyboard heights written by
     * setCurrentKeyboardHeight.
     */
    private static final String PREF_KEYBOARD_NAME = "keyboard";
    private static final String PREF_KEYBOARD_PORTRAIT_HEIGHT = "keyboardHeightPortrait";
    private static final String PREF_KEYBOARD_LANDSCAPE_HEIGHT = "keyboardHeightLandscape";
    /**
     * Filled in onCreate from the BASE_SERVER_API_URL string resource, then replaced by
     * Settings.getLastBaseUrl() when that saved URL is non-empty and contains the REFERRER
     * resource followed by "/api/".
     */
    public static String BASE_SERVER_API_URL = "";
    /**
     * Application lifecycle states, see getApplicationStatus()
     */
    public static final int APP_STATUS_STUB = -1,
            APP_STATUS_UNKNOWN = 0,
            APP_STATUS_INIT = 1,
            APP_STATUS_USER_AUTH = 2,
            APP_STATUS_PAUSED = 4;
    /**
     * The four key parts are loaded from string resources in setupGoogleVending and concatenated
     * in order 1 to 4 into the base64 public key given to IabHelper.
     */
    public static String GOOGLE_PUBLIC_KEY_1 = "";
    public static String GOOGLE_PUBLIC_KEY_2 = "";
    public static String GOOGLE_PUBLIC_KEY_3 = "";
    public static String GOOGLE_PUBLIC_KEY_4 = "";
    /**
     * Starts from this literal, but getHttpClient assigns a different literal when it builds the
     * shared client, so its value depends on whether an HTTP client was already requested.
     */
    public static String APP_VERSION = "2.84.14";
    /**
     * Initialised from APP_VERSION at class load and replaced by the manifest meta-data entry
     * USER_AGENT_VERSION when getHttpClient first runs; if that lookup throws, the previous value
     * stays.
     */
    public static String USER_AGENT_VERSION = APP_VERSION;
    /**
     * SEARCH_COLUMNS_COUNT - количество колонок в поиске и в посетителях на телефоне
     */
    public static int SEARCH_COLUMNS_COUNT = 4;
    /**
     * MAX_PEOPLE_NEAR_ME_COUNT - количество пользователей/посетителей, которых выводим при поиске в округе
     */
    public static int MAX_PEOPLE_NEAR_ME_COUNT = 35;
    public static String[] GOOGLE_SKU_LIST = new String[3];
    /**
     * Three subscription SKU ids read from string resources in setupGoogleVending; getPurchases
     * iterates exactly these three, so every slot must hold an id the inventory knows.
     */
    public static String[] GOOGLE_SKU_SUBS_LIST = new String[3];
    public static int ANGEL_GUARDIAN_SKU_INDEX = 2;
    public static int ANGEL_GUARDIAN_SKU_DAYS = 90;
    /**
     * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, small enough to be computed in
     * int arithmetic before widening to long.
     */
    public final static long SHOW_VOTE_TIME_INTERVAL = 24 * 60 * 60 * 1000;
    /**
     * 15 hours in milliseconds: 15 * 3,600,000 = 54,000,000.
     */
    public final static long FREE_PREMIUM_SHOW_TIME_INTERVAL = 15 * 60 * 60 * 1000;
    /**
     * 2 hours in milliseconds: 2 * 3,600,000 = 7,200,000.
     */
    public final static long SHOW_GEO_CHAT_AD_INTERVAL = 2 * 60 * 60 * 1000;
    public static Object eventLock = new Object();
    /**
     * Set by the IabHelper setup callback: true on success, false on failure; getPurchases does
     * nothing while it is false.
     */
    public static boolean isGoogleVendingReady = false;
    /**
     * Becomes true only after an inventory query finishes without failure and without throwing;
     * once true, getPurchases and setupGoogleVending stop querying again.
     */
    public static boolean isSKUDetailsReady = false;
    /**
     * Raised at the start of the inventory callback and cleared in its finally block, so a
     * getPurchases call that overlaps callback processing returns early.
     */
    private static boolean isSKUDetailsInProgress = false;
    /**
     * Starts true and is recomputed on the onCreate background thread before setupGoogleVending
     * runs there; when false, billing setup is skipped entirely.
     */
    public static boolean isGooglePlayServicesAvailable = true;
    /**
     * Last successfully queried inventory, replaced on every successful query.
     */
    public Inventory googleInventory;
    /**
     * Created on demand by getAccountService; use that method rather than this field, which may
     * still be null.
     */
    public AccountService mAccountService;
    /**
     * Set to Russian at the start of onCreate and replaced by the device or English locale unless
     * isThisDom2App() is true.
     */
    public static Locale currentLocale;
    public static Configuration currentConfig;
    /**
     * Built on the onCreate background thread from the device ANDROID_ID followed by the
     * deep_link_scheme string, so it stays null until that thread gets there.
     */
    public static String android_id = null;
    public static String android_id_md5 = null;
    private static final String TAG = LPApplication.class.getSimpleName();
    /**
     * Written by both switchStatusBarVisibility and switchTitleBar, so it reflects whichever of
     * the two ran last.
     */
    private static boolean hiddenStatusBar = false;
    /**
     * Created once by getHttpClient and reused; the upload client is built separately each time
     * but uses the same cookie manager.
     */
    private static OkHttpClient okHttpClient;
    private static JavaNetCookieJar okHttpCookieJar;
    public static String[] languages = {"ru", "en"}; //указываем языки
    private GeoLocationService mLocation;
    /**
     * Parsed in init() from the JSON string saved in Settings; getStickerData and getCoverData
     * read the "sticks" and "covers" objects from it.
     */
    public static JSONObject constantDictionary;
    /**
     * Maps each subscription SKU to its localized price string; setupGoogleVending fills the keys
     * with null values and getPurchases replaces them with prices after a successful query.
     */
    public Map<String, String> SKUList = new HashMap();
    private LongPollingObservable mObservable;
    public static boolean justRegistered = false; //< флаг, что данный юзер только что зарегистрировался в приложении
    // Google Analytics
    private static GoogleAnalytics googleAnalytics;
    /**
     * Null until initGoogleAnalytics runs on the onCreate background thread; the send methods
     * check for null and drop hits sent before that.
     */
    private static Tracker googleAnalyticsTracker;
    /**
     * Loaded from resources on the main thread in onCreate before the background thread starts, so
     * initGoogleAnalytics sees the real property id.
     */
    private static String GA_PROPERTY_ID = "";
    /**
     * False means hits are really dispatched rather than only built locally.
     */
    private static final boolean GA_IS_DRY_RUN = false;
    private static final int GA_DISPATCH_PERIOD = 300; // 5 minutes
    private static final int GA_LOG_VERBOSITY = 0;
    // map for zodiac signs
    public static Map<String, Integer> zodiacMap = new HashMap<>();
    /**
     * Twelve localized sign names from the zodiac array resource; createZodiacMap relies on their
     * order to pair each name with its drawable.
     */
    public static String[] zodiac;

    /**
     * Keyed by a long id; each value is a TreeMap, so its messages iterate in ascending order of
     * their long keys.
     */
    public static Map<Long, TreeMap<Long, GeoChatMessage>> geoChatMap = new HashMap<>();
    /**
     * In-memory lists kept for the life of the process under integer keys; clearDBandMaps empties
     * this and most of the following chat maps.
     */
    public static Map<Integer, ArrayList<OtherUser>> chatUsersListMap = new HashMap<>();
    public static Map<Integer, ArrayList<GeoChat>> geoChatListMap = new HashMap<>();

    public static Map<Integer, ArrayList<OtherUser>> chatSympathyMap = new HashMap<>();
    public static Map<Integer, Integer> chatSympathyPageMap = new HashMap<>();

    public static Map<Integer, ArrayList<OtherUser>> feedSympathyMap = new HashMap<>();
    public static Map<Integer, Integer> feedSympathyPageMap = new HashMap<>();

    public static Map<Integer, ArrayList<OtherUser>> chatViewsMap = new HashMap<>();
    public static Map<Integer, Integer> chatViewsPageMap = new HashMap<>();

    public static Map<Integer, ArrayList<FriendFeed>> chatFriendFeedMap = new HashMap<>();

    public static ArrayList<OtherUser> dom2userArray = new ArrayList<>();

    /**
     * TreeMaps so that iteration runs in ascending id order; the sticker and cover maps are
     * rebuilt from constantDictionary by getStickerData and getCoverData.
     */
    public static Map<Integer, String> giftGroupNameMap = new TreeMap<>();
    public static Map<Integer, Sticker> stickerMap = new TreeMap<>();
    public static Map<Integer, StickerSet> stickerSetMap = new TreeMap<>();
    public static Map<Integer, Cover> coverMap = new TreeMap<>();
    public static Map<Integer, CoverSet> coverSetMap = new TreeMap<>();

    /**
     * Set to true by setCurrentKeyboardHeight once a height for that orientation has been stored.
     */
    public static boolean isKeyboardAppearPortrait = false;
    public static boolean isKeyboardAppearLandscape = false;

    /**
     * Defaults to portrait and is overwritten in onCreate from the current configuration;
     * getSearchPhotoWidth uses it to choose which drawer width to subtract on tablets.
     */
    public static int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
    public static boolean isStatusBarInHiddenState = false;
    public static int currentRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    // the stuff responsible for Google In-App Billing
    public static IabHelper mHelper;
    /**
     * Task stored by setAsyncTask and started from resume's onPostExecute when it is neither
     * running nor finished.
     */
    private LPAsyncTask<Void, Void, Void> asyncTask;
    private CountDownTimer countDownTimer;
    /**
     * Set by detectTabletDevice early in onCreate; convertDPtoPX, isPortrait, getSearchPhotoWidth
     * and the status bar fallback all dereference it, so they must not run before that.
     */
    public static DisplayMetrics displayMetrics;
    /**
     * Comes from the is_tablet boolean resource, not from the computed screen diagonal.
     */
    public static boolean isTablet = false;
    public static double deviceDiagonalInInch = 0d;

    /**
     * Guards init(): while true, init() returns the current status without reloading anything;
     * setNeedReinit clears it.
     */
    public static boolean isInitialized = false;
    /**
     * Guards onCreate so a second onCreate call on the process does no setup beyond Crashlytics.
     */
    private static boolean isOnCreated = false;

    /**
     * Alphabet for generatePassword: 10 digits, 26 upper-case and 26 lower-case letters and 14
     * symbols, 76 characters in all.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%^&*()_+{}";
    /**
     * One shared SecureRandom used by generatePassword.
     */
    public static SecureRandom rnd = new SecureRandom();

    /**
     * Set together with currentPopupWindow by showPopup and showFullScreenPopup, and cleared only
     * by their default dismiss listener.
     */
    public static boolean popupWindowInProgress = false;
    public static LPPopupWindow currentPopupWindow;

    /**
     * Pixel heights used by the status bar height methods when the system dimension cannot be
     * read, chosen by screen density bucket.
     */
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;

    /**
     * When false, getSoftButtonsBarSizePort returns 0 unless the caller forces portrait
     * measurement.
     */
    public static boolean softButtonsBarIsVisible = false;

    /**
     * Maps the last digit 0 to 4 of a number, plus slot 5 for digits 5 to 9, to the index of the
     * word form in declineOfNum.
     */
    private static int[] declineCasesIndex = {2, 0, 1, 1, 1, 2};

    /**
     * Null until the onCreate background thread reaches FirebaseAnalytics.getInstance;
     * sendFireBaseEvent uses it without a null check.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Deep-link names and values; several share one text, e.g. DEEP_LINK_EDGE_STREAM and
     * DEEP_LINK_FIELD_STREAM_ID are both "translation", DEEP_LINK_FIELD_TYPE and
     * DEEP_LINK_PUSH_STAT_PARAM_PUSH_TYPE are both "pushtype", and "near" appears twice.
     */
    public static final String DEEP_LINK_FIELD_CID = "cid";
    public static final String DEEP_LINK_EDGE_MESSAGES = "messages";
    public static final String DEEP_LINK_EDGE_PHOTOS = "photos";
    public static final String DEEP_LINK_EDGE_PAGE = "page";
    public static final String DEEP_LINK_EDGE_STREAM = "translation";
    public static final String DEEP_LINK_ACTION_VIEW_TYPE_UP = "up";
    public static final String DEEP_LINK_ACTION_VIEW_TYPE_PREMIUM = "premium";
    public static final String DEEP_LINK_ACTION_VIEW_TYPE_TRIAL = "trial";
    public static final String DEEP_LINK_ACTION_VIEW_TYPE_GAME = "game";
    public static final String DEEP_LINK_CID_META_NEAR = "near";
    public static final String DEEP_LINK_CID_META_NEW = "new";
    public static final String DEEP_LINK_EDGE_VIEW = "view";
    public static final String DEEP_LINK_FIELD_LOGIN = "login";
    public static final String DEEP_LINK_FIELD_STREAM_ID = "translation";
    public static final String DEEP_LINK_FIELD_STREAM_CHAT_ID = "chat_id";
    public static final String DEEP_LINK_NODE_CHAT = "chat";
    public static final String DEEP_LINK_NODE_USER = "user";
    public static final String DEEP_LINK_EVENT_ID = "event_id";
    public static final String DEEP_LINK_FIELD_ENTRY = "entry";
    public static final String DEEP_LINK_FIELD_TYPE = "pushtype";
    public static final String DEEP_LINK_ENTRY_USER_LIKES = "likes";
    public static final String DEEP_LINK_ENTRY_USER_LIKES_NEAR = "near";
    public static final String DEEP_LINK_ENTRY_USER_LIKES_THEIR = "likes_their";
    public static final String DEEP_LINK_ENTRY_USER_LIKES_MUTUAL = "likes_mutual";
    public static final String DEEP_LINK_ENTRY_USER_LOOKS = "looks";
    public static final String DEEP_LINK_NODE_ACTION = "action";
    public static final String DEEP_LINK_ENTRY_USER_CONTACTS = "contacts";
    public static final String DEEP_LINK_ENTRY_USER_CONTACTS_FAV = "contacts_favorites";
    public static final String DEEP_LINK_ENTRY_CHAR_CHATS_MY = "chats_member";
    public static final String DEEP_LINK_ENTRY_CHAR_CHATS_NEAR = "chats_near";
    public static final String DEEP_LINK_ENTRY_CHAR_CHATS_POPULAR = "chats";
    public static final String DEEP_LINK_PUSH_STAT_PARAM_PUSH_TYPE = "pushtype";
    public static final String DEEP_LINK_PUSH_STAT_PARAM_PUSH_ID = "pushid";
    public static final String DEEP_LINK_ENTRY_INVITE_FRIEND = "invite";

    /**
     * Push type codes; values run 0 to 11 and then jump to 20, and clearPushCounterData resets the
     * stored counters only for types 1 to 5.
     */
    public static final int PUSH_TYPE_NONE = 0;
    public static final int PUSH_TYPE_MESSAGE = 1;
    public static final int PUSH_TYPE_LIKES = 2;
    public static final int PUSH_TYPE_VIEWS = 3;
    public static final int PUSH_TYPE_GEO_CHAT_NEW_CHAT = 4;
    public static final int PUSH_TYPE_GEO_CHAT_NEW_MESSAGE = 5;
    public static final int PUSH_TYPE_SINGLE_LIKES = 6;
    public static final int PUSH_TYPE_MEETING = 7;
    public static final int PUSH_TYPE_POPUP = 8;
    public static final int PUSH_TYPE_CUSTOM = 9;
    public static final int PUSH_TYPE_UNKNOWN = 10;
    public static final int PUSH_TYPE_INVITE = 11;
    public static final int PUSH_TYPE_NEW_STREAM = 20;

    /**
     * Returns a fresh animation on every call, so views animating at the same time do not share
     * one Animation object.
     */
    public RotateAnimation getRotateAnimation(){
        return createAnimation();
    }

    /**
     * Defaults to 2, the value that getUserTypeColor(int) and setUserTypeTintForSwitch map to the
     * romantic colours.
     */
    public int currentUserType = 2;

    /**
     * State sets for the ColorStateLists built in setUserTypeTintForSwitch; index 0 is checked and
     * index 1 unchecked, so the colour arrays there must follow the same order.
     */
    public int[][] switchCompatStates = new int[][]{
            new int[]{android.R.attr.state_checked}, // checked
            new int[]{-android.R.attr.state_checked}, // unchecked
    };

    /**
     * Android normally constructs the Application once per process; only the first instance is
     * kept, and only then are the init flags reset, so a later instance neither replaces it nor
     * clears its state.
     */
    public LPApplication() {
        // keep the first created instance
        if (instance == null) {
            isInitialized = false;
            isOnCreated = false;
            instance = this;
        }
    }

    public void onCreate() {
        super.onCreate();
        // Runs before the isOnCreated check, so Crashlytics is started on every onCreate call,
        // while the rest of the setup runs only once.
        Fabric.with(this, new Crashlytics());

        if (isOnCreated) {
            return;
        }
        Log.e(TAG, "*** LPApplication.onCreate() started " + this);
        long t = System.currentTimeMillis();

        // Default for all builds; for isThisDom2App() builds it stays Russian and the resource
        // configuration is not changed.
        currentLocale = new Locale("ru");
        ActiveAndroid.setLoggingEnabled(false);

        BASE_SERVER_API_URL = getString(R.string.BASE_SERVER_API_URL); // retrieve API url from app config
        // A saved base URL wins only if it is non-empty and contains the REFERRER resource
        // followed by "/api/"; any other saved value is ignored and the resource URL stays.
        if( Settings.getLastBaseUrl() != null && !Settings.getLastBaseUrl().isEmpty() ){
            if(Settings.getLastBaseUrl().contains(getString(R.string.REFERRER) + "/api/") ) {
                BASE_SERVER_API_URL = Settings.getLastBaseUrl();
            }
        }
        GA_PROPERTY_ID = getString(R.string.GA_PROPERTY_ID); // retrieve Google Analytics property id from app config

        // Must come before anything that reads displayMetrics; tablets then get five search
        // columns instead of four.
        detectTabletDevice();
        if (isTablet){
            SEARCH_COLUMNS_COUNT = 5;
        }
        currentConfig = getResources().getConfiguration();
        currentOrientation = currentConfig.orientation;

        // Russian and French device locales are kept as they are; any other language is replaced
        // by English (GB), which is set as the JVM default and pushed into the application
        // resources so later string lookups use it.
        if(!isThisDom2App()) {
            currentLocale = currentConfig.locale;
            if ("ru".equals(getResources().getConfiguration().locale.getLanguage()) ||
                    "fr".equals(getResources().getConfiguration().locale.getLanguage())) {
                currentLocale = getResources().getConfiguration().locale;
            } else {
                currentLocale = new Locale("en", "GB");
                Locale.setDefault(currentLocale);
                Configuration config = new Configuration();
                config.locale = currentLocale;
                getApplicationContext().getResources().updateConfiguration(config, null);
            }
        }

        // Slow SDK start-up runs off the main thread, so fields set here (android_id,
        // firebaseAnalytics, googleAnalyticsTracker, zodiacMap, mHelper) may still be unset when
        // the first activity starts. The order matters: Firebase is initialised before remote
        // config and FirebaseAnalytics use it, and the Play Services check precedes
        // setupGoogleVending at the end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseApp.initializeApp(LPApplication.this);

                //init remote config for query configs from Firebase
                FireBaseRemoteConfigHelper.getInstance();

                // retrieve unique id
                android_id = android.provider.Settings.Secure.getString(getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID) + getResources().getString(R.string.deep_link_scheme);
                if (android_id != null) {
                    // MD5 hex of the composite device id, computed once here; md5 returns null
                    // only if the platform lacks MD5.
                    android_id_md5 = md5(android_id);
                }
                // check if we running on device with Google Services
                isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(instance) == ConnectionResult.SUCCESS;
                // init analytics
                Log.i(TAG, "about to call initGoogleAnalytics");
                // Needs GA_PROPERTY_ID, which the main thread set before starting this thread.
                initGoogleAnalytics();
                firebaseAnalytics = FirebaseAnalytics.getInstance(LPApplication.getInstance());
                Log.i(TAG, "about to call setAppsFlyerKey");
                // Starts AppsFlyer tracking with the dev key from resources and registers the
                // Firebase project id for push-based uninstall tracking.
                AppsFlyerLib.getInstance().startTracking(instance,getString(R.string.APPS_FLYER_DEV_KEY));
                AppsFlyerLib.getInstance().setGCMProjectNumber(instance,getString(R.string.APPS_FLYER_GCM_FIREBASE_PROJECT_ID));
                AppsFlyerLib.getInstance().enableUninstallTracking(getString(R.string.APPS_FLYER_GCM_FIREBASE_PROJECT_ID));

                Log.i(TAG, "about to call init Amplitude");
                FlurryAgent.setLogEnabled(true);
                // Flurry is started here with the key from resources; getPurchases later logs
                // events to it.
                FlurryAgent.init(instance, getResources().getString(R.string.FLURRY_API_KEY));

                // fill up zodiac map for images
                createZodiacMap();
                // init image loader
                ImageLoaderHelper.getInstance();
                // Last step of the thread, after isGooglePlayServicesAvailable was computed above,
                // since setupGoogleVending returns at once when that flag is false.
                getInstance().setupGoogleVending();
            }}).start();

        // Set once the thread has been started, not when it finishes, so a second onCreate cannot
        // start it again even while the first is still running.
        isOnCreated = true;
        Log.i("TEST", "*** SplashActivity OnCreate completed in " + (System.currentTimeMillis() - t) + " ms");
        Log.e(TAG, "*** LPApplication.onCreate() completed in " + (System.currentTimeMillis() - t) + " ms");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Installing MultiDex before the base context is attached lets classes from secondary dex
        // files load before any other application code runs.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    /**
     * Static access point used throughout the app; returns the first constructed instance.
     */
    public static LPApplication getInstance() {
        return instance;
    }

    /**
     * Stores a task that resume(true) will start after the user refresh, if it has not run by
     * then.
     */
    public void setAsyncTask(LPAsyncTask<Void, Void, Void> asyncTask) {
        this.asyncTask = asyncTask;
    }

    /**
     * Atomic because the resumed flag and status are read and written from both the main thread
     * and the resume worker.
     */
    private AtomicBoolean resumed = new AtomicBoolean();
    /**
     * Holds one of the APP_STATUS_* values; the checks compare numerically, so the order STUB <
     * UNKNOWN < INIT < USER_AUTH < PAUSED matters.
     */
    private AtomicInteger status = new AtomicInteger(APP_STATUS_UNKNOWN);

    public int getApplicationStatus() {
        return status.get();
    }

    /**
     * Accepts any int without checking it against the APP_STATUS_* values.
     */
    public void setApplicationStatus(int status) {
        this.status.set(status);
    }

    public boolean getResumed() {
        return resumed.get();
    }

    /**
     * Pause path: any status of USER_AUTH (2) or higher becomes PAUSED (4), and pausing again
     * leaves 4. Resume path: resume(true) runs for USER_AUTH and PAUSED alike, and its worker sets
     * USER_AUTH when it finishes; for UNKNOWN or INIT nothing happens.
     */
    public void setResumed(boolean resumed) {
        this.resumed.set(resumed);

        // pausing an authorized app marks it as paused, resuming refreshes it
        if (!resumed) {
            if (getApplicationStatus() >= APP_STATUS_USER_AUTH) {
                setApplicationStatus(APP_STATUS_PAUSED);
            }
        } else {
            resume(true);
        }

    }

    /**
     * Serialises concurrent resume workers so only one initialises or refreshes the user at a
     * time.
     */
    private Object lock = new Object();

    /**
     * With updateUser true any status of USER_AUTH or higher proceeds; with false only PAUSED
     * does. Example: status INIT (1) returns at the first check, status USER_AUTH with updateUser
     * false returns at the second.
     */
    private void resume(boolean updateUser) {
        if (getApplicationStatus() < APP_STATUS_USER_AUTH) {
            // means it's not initialized yet - see APP_STATUS_*
            return;
        }
        if (!updateUser && getApplicationStatus() != APP_STATUS_PAUSED) {
            // means it's not paused, and shouldn't be resumed
            return;
        }
        // The updateUser flag is the task's only parameter and is returned by doInBackground, so
        // onPostExecute starts the pending asyncTask only for refreshing resumes.
        new LPAsyncTask<Boolean, Void, Boolean>(null) {
            @Override
            protected Boolean doInBackground(Boolean... params) {
                synchronized (lock) {
                    // initialize user
                    boolean newUser = false;
                    // A missing user is loaded with initUser, and refreshUser is then skipped
                    // because that call already fetched it.
                    if (getInstance().getAccountService().getUser() == null) {
                        getInstance().getAccountService().initUser();
                        newUser = true;
                    }
                    // With unsaved profile changes the profile is saved synchronously through the
                    // home activity instead of being refreshed.
                    if (!profileIsChanged) {
                        if (!newUser)
                            refreshUser();
                        // The just-registered flag is cleared only once a user object exists, so a
                        // resume that failed to load the user keeps it set.
                        if (justRegistered) {
                            if (getAccountService().getUser() != null) { //< если юзер успешно авторизован, то сбрасываем признак, что он только что был зарегистрирован
                                justRegistered = false;
                            }
                        }
                    } else if (getUserHomeActivity() != null) {
                        UserHomeActivity.getInstance().saveProfileSync();
                    }
                    // Once a user is loaded, every later Google Analytics hit carries its uid in
                    // the "&uid" field.
                    if (getAccountService().getUser() != null && googleAnalyticsTracker != null) { //< пользователь авторизован, передаём его uid в Google Analytics
                        googleAnalyticsTracker.set("&uid", String.valueOf(getAccountService().getUser().uid));
                    }

                    resumeServices();
                    return params[0];
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // onPostExecute runs on the main thread, where the home activity's fragments can
                // be touched; every BaseFragment among them receives onPostResume.
                if(UserHomeActivity.getInstance() != null) {
                    FragmentManager fm = UserHomeActivity.getInstance().getSupportFragmentManager();
                    if (fm != null && fm.getFragments() != null) {
                        Iterator<Fragment> it = fm.getFragments().iterator();
                        while (it.hasNext()) {
                            Fragment fragment = it.next();
                            if (fragment != null && fragment instanceof BaseFragment) {
                                ((BaseFragment) fragment).onPostResume();
                            }
                        }
                    }
                }
                // A pending task is started only if it is not running: a finished task is dropped,
                // any other state is executed, and a start failure is only logged.
                if (result) {
                    if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                        if (asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                            asyncTask = null;
                        } else {
                            try {
                                asyncTask.executeInThreadPool();
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                            }
                        }
                    }
                }
                // Status returns to USER_AUTH after every resume, whether or not the user refresh
                // above succeeded.
                setApplicationStatus(APP_STATUS_USER_AUTH);

            }
        }.executeInThreadPool(updateUser);
    }

    /**
     * The first call with Play Services present builds the helper, loads the keys and SKU ids and
     * starts setup, whose success callback calls getPurchases. Later calls only retry getPurchases
     * when setup is done, billing is ready and prices have not been loaded yet.
     */
    public void setupGoogleVending() {
        if (!isGooglePlayServicesAvailable) return;

        if (mHelper == null) {
            GOOGLE_PUBLIC_KEY_1 = getString(R.string.GOOGLE_PUBLIC_KEY_1);
            GOOGLE_PUBLIC_KEY_2 = getString(R.string.GOOGLE_PUBLIC_KEY_2);
            GOOGLE_PUBLIC_KEY_3 = getString(R.string.GOOGLE_PUBLIC_KEY_3);
            GOOGLE_PUBLIC_KEY_4 = getString(R.string.GOOGLE_PUBLIC_KEY_4);
            GOOGLE_SKU_SUBS_LIST[0] = getString(R.string.wonder_premium_account_for_week);
            GOOGLE_SKU_SUBS_LIST[1] = getString(R.string.wonder_premium_account_for_month);
            GOOGLE_SKU_SUBS_LIST[2] = getString(R.string.wonder_one_month_premium_access_with_7_days_trial);

            // The key is the four resource parts joined in order, with no separator.
            final String base64EncodedPublicKey = GOOGLE_PUBLIC_KEY_1 + GOOGLE_PUBLIC_KEY_2 + GOOGLE_PUBLIC_KEY_3 + GOOGLE_PUBLIC_KEY_4;

            mHelper = new IabHelper(getInstance(), base64EncodedPublicKey);
            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true, "TEST");

            // SKUList is reset to exactly the three subscription SKUs with null prices, which
            // getPurchases then queries.
            getInstance().SKUList = new HashMap();
            for (String str : GOOGLE_SKU_SUBS_LIST) {
                getInstance().SKUList.put(str, null);
            }
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // On failure isGoogleVendingReady stays false and nothing retries here; the
                    // else branch below retries only when setup has completed.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.w("TEST", "Problem setting up In-app Billing: " + result);
                        isGoogleVendingReady = false;
                    } else {
                        // Hooray, IAB is fully set up
                        Log.w("TEST", "Setting up In-app Billing is OK: " + result);
                        try {
                            isGoogleVendingReady = true;
                            getPurchases();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } else {
            if (mHelper.isSetupDone() && isGoogleVendingReady && !isSKUDetailsReady) {
                getPurchases();
            }
        }
    }

    /**
     * Synchronized so two callers cannot both pass the guard and start two inventory queries. It
     * returns early while billing is not ready, the helper is busy, prices are loaded, or a
     * previous callback is still running; otherwise it queries the SKUs in SKUList with details.
     */
    public synchronized void getPurchases() {
        if (!isGoogleVendingReady ||
                mHelper.isAsyncInProgress() || isSKUDetailsReady || isSKUDetailsInProgress) {
            return;
        }
        ArrayList skuList = new ArrayList();
        skuList.addAll(SKUList.keySet());
        mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
                isSKUDetailsInProgress = true;
                try {
                    if (!iabResult.isFailure()) {
                        googleInventory = inventory;
                        for (int i = 0; i < GOOGLE_SKU_SUBS_LIST.length; i++) {
                            // For each subscription SKU whose details report type "subs", its
                            // price goes into SKUList; if any step throws, the catch only logs it
                            // and isSKUDetailsReady stays false, so a later setupGoogleVending
                            // call queries again.
                            if (inventory.getSkuDetails(GOOGLE_SKU_SUBS_LIST[i]).getType().equals("subs")) {
                                SKUList.put(GOOGLE_SKU_SUBS_LIST[i], inventory.getSkuDetails(GOOGLE_SKU_SUBS_LIST[i]).getPrice());
                                // A purchase returned by the inventory has not been confirmed yet;
                                // it is confirmed only when a current user exists and that user's
                                // isStar is false.
                                Purchase purchase = inventory.getPurchase(GOOGLE_SKU_SUBS_LIST[i]);
                                //  consumed / non consumed purchases
                                if ((purchase != null) && (LPApplication.this.getAccountService().getUser() != null) && (!LPApplication.this.getAccountService().getUser().isStar)) {
                                    // Logs SKU, login, token and device data to Flurry before
                                    // confirming; failures of this logging are swallowed so
                                    // confirmation still happens.
                                    try {
                                        Map log = new HashMap();
                                        log.put("SKU", (purchase != null) ? purchase.getSku() : null);
                                        log.put("user", LPApplication.getInstance().getAccountService().getUser().login);
                                        log.put("token", (purchase != null) ? purchase.getToken() : null);
                                        log.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                                        log.put("OS", Build.VERSION.RELEASE);
                                        FlurryAgent.logEvent("non consumed onQueryInventoryFinished subs", log);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Sends the purchase to the account service for confirmation;
                                    // the literal arguments are passed through unchanged.
                                    LPApplication.this.getAccountService().makePaymentConfirmation(
                                            "elite", purchase.getSku(), purchase.getToken(), null, null, purchase, 10, null);
                                }
                            }
                        }
                        // Prices loaded: later getPurchases calls now return at the guard.
                        isSKUDetailsReady = true;
                    } else {
                        isSKUDetailsReady = false;
                    }
                } catch (Exception e) {
                    Log.e("TEST", "SKU Details Error" + e.toString());
                } finally {
                    isSKUDetailsInProgress = false;
                }
            }
        });
    }

    /**
     * True only while resumed and the status is exactly USER_AUTH, so it stays false while a
     * resume task is still running from PAUSED.
     */
    public boolean isResumed() {
        return getResumed() && getApplicationStatus() == APP_STATUS_USER_AUTH;
    }

    /**
     * Synchronized on the class so only one shared client is created. It uses a 5 s connect and 20
     * s read timeout and a cookie jar backed by LPCookieManager set to accept all cookies.
     */
    public synchronized static OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            Log.i(TAG, "about to create OKHttp client");
            try {
                // Reads the USER_AGENT_VERSION meta-data from the manifest; any exception, such as
                // missing meta-data, is printed and the old values are kept.
                USER_AGENT_VERSION = getInstance().getPackageManager().
                        getApplicationInfo(getInstance().getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("USER_AGENT_VERSION");
                APP_VERSION = "1.0.17";
                Log.v("TEST", "USER_AGENT_VERSION:" + USER_AGENT_VERSION + " APP_VERSION:" + APP_VERSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LPCookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            okHttpCookieJar = new JavaNetCookieJar(LPCookieManager.getInstance());
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(20000, TimeUnit.MILLISECONDS)
                    .cookieJar(okHttpCookieJar)
                    .followSslRedirects(true)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Builds a new client on every call with longer timeouts (15 s connect, 40 s read) for
     * uploads; it shares the LPCookieManager cookie store with the main client, so session cookies
     * carry over.
     */
    public synchronized static OkHttpClient getUploadHttpClient() {
        LPCookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        return new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .cookieJar(new JavaNetCookieJar(LPCookieManager.getInstance()))
                .build();
    }

    /**
     * Makes the next init() call reload the dictionary and recompute the status.
     */
    public void setNeedReinit() {
        isInitialized = false;
    }

    /**
     * Returns the cached status once initialized. Otherwise it loads the saved constant
     * dictionary, requests a fresh one when status is INIT or lower, and derives the status from
     * the saved user. Example: no user, or a null or empty login, gives INIT (1); any other login
     * gives USER_AUTH (2), which also replaces a PAUSED status.
     */
    public int init() {
        Log.i("TEST", "*** LPApplication.init() started isInitialized:" + isInitialized + " status:" + getApplicationStatus());
        if (isInitialized) {
            return getApplicationStatus();
        }
        long t = System.currentTimeMillis();
        // The first-launch event is sent only while status is below INIT, and the first-launch
        // flag is cleared before the event, so it is reported at most once.
        if (getApplicationStatus() < APP_STATUS_INIT) {
            // check for first launch
            if (Settings.isFirstLaunch()) {
                Settings.discardFirstLaunch();
                // send GA event for first start of the app
                sendGoogleAnalyticsEvent("event", "application",
                        "first_launch", null);
            }
        }
        // load saved "constDictionary" from Settings
        try {
            // Stickers and covers are parsed from the saved copy first so they are available
            // before any server response arrives; a parse error is printed and the previous
            // dictionary is kept.
            String response = Settings.getConstDictionary();
            if( response != null ){
                constantDictionary = new JSONObject(response);
                getStickerData();
                getCoverData();
                Log.v("TEST", "Get constant dictionary from preferences");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v("TEST","init() getApplicationStatus():"+getApplicationStatus());
        // The fresh dictionary is requested only while no user is authorised yet, that is for
        // status INIT or below.
        if (getApplicationStatus() <= APP_STATUS_INIT) {
            Log.i(TAG, "about to call getConstantDictionaryAsync()");
            getAccountService().getConstantDictionaryAsync();
        }

        Log.i("TEST","about to call mAccountService.init");
        //init Account Service, and check if there is current user
        User currentUser = getAccountService().getUser();
        Log.i("TEST","Settings.getUser(this) "+currentUser);
        setApplicationStatus(currentUser == null || currentUser.login == null || currentUser.login.isEmpty() ?
                APP_STATUS_INIT : APP_STATUS_USER_AUTH);

        Log.i(TAG, "*** LPApplication.init() completed in " + (System.currentTimeMillis() - t) +
                " ms, status:" + status);
        isInitialized = true;
        return status.get();
    }

    /**
     * Reads the "sticks" object: three URL bases, then the "sets" array. Both maps are cleared
     * only when that array exists. Each set with an id of 0 or more is loaded from the database by
     * stickerSetId, or created, its name, new flag and cost are updated, its stickers with ids of
     * 0 or more are added, and it is saved.
     */
    public synchronized void getStickerData() {
        if ((constantDictionary != null) && (constantDictionary.has("sticks"))) {
            JSONObject jsSticks = constantDictionary.optJSONObject("sticks");
            JSONArray jsArray = jsSticks.optJSONArray("sets");

            StickerSet.img_sticker_url_base = jsSticks.optString("img_stick");
            StickerSet.img_stickerset_url_base = jsSticks.optString("img_set");
            StickerSet.img_stickerset_panel_icon_url_base = jsSticks.optString("img_setico");
            if (jsArray != null) {
                stickerMap.clear();
                stickerSetMap.clear();
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONObject jsSets = jsArray.optJSONObject(i);
                    if (jsSets != null) {
                        // A missing id defaults to -1, and such entries are skipped by the check
                        // below.
                        int stickerSetId = jsSets.optInt("id", -1);
                        String stickerSetName = jsSets.optString("name", "");
                        // Any non-zero "new" value counts as true; a missing one as false.
                        boolean stickerSetNew = jsSets.optInt("new", 0) == 0 ? false : true;
                        int stickerCost = jsSets.optInt("cost", 0);
                        JSONArray jsStickers = jsSets.optJSONArray("set");
                        if (stickerSetId >= 0) {
                            // ActiveAndroid query and the save below run on the calling thread, so
                            // this method does database work wherever it is called.
                            StickerSet stickerset = new Select().from(StickerSet.class).where("stickerSetId = ?", stickerSetId).executeSingle();
                            if (stickerset == null) {
                                stickerset = new StickerSet(stickerSetId, stickerSetName, stickerSetNew, stickerCost);
                            } else {
                                stickerset.stickerSetName = stickerSetName;
                                stickerset.isNew = stickerSetNew;
                                stickerset.cost = stickerCost;
                            }
                            if (jsStickers != null) {
                                for (int q = 0; q < jsStickers.length(); q++) {
                                    JSONObject sticker = jsStickers.optJSONObject(q);
                                    if (sticker != null) {
                                        int stickerId = sticker.optInt("id", -1);
                                        int x = sticker.optInt("x");
                                        int y = sticker.optInt("y");
                                        if (stickerId >= 0) {
                                            Sticker newSt = new Sticker(stickerId, stickerSetId, x, y);
                                            stickerset.addSticker(newSt);
                                            stickerMap.put(stickerId, newSt);
                                        }
                                    }
                                }
                            }
                            // The map entry and the database row are both written from the same
                            // object, so the map holds the saved instance.
                            stickerSetMap.put(stickerSetId, stickerset);
                            stickerset.save();
                        }
                    }
                }
            }
        }
    }
    /**
     * Mirrors getStickerData for the "covers" object but keeps covers only in memory. Both maps
     * are cleared only when the "sets" array exists, and sets and covers with missing ids (default
     * -1) are skipped.
     */
    public synchronized void getCoverData(){
        if ((constantDictionary != null) && (constantDictionary.has("covers"))) {
            JSONObject jsCovers = constantDictionary.optJSONObject("covers");
            JSONArray jsArray = jsCovers.optJSONArray("sets");
            CoverSet.img_cover_url_base = jsCovers.optString("img");
            if( jsArray != null ){
                coverMap.clear();
                coverSetMap.clear();
                for( int i = 0; i < jsArray.length(); i++) {
                    JSONObject jsSets = jsArray.optJSONObject(i);
                    if( jsSets != null ) {
                        int coverSetId = jsSets.optInt("id", -1);
                        JSONArray jsBackgrounds = jsSets.optJSONArray("background");
                        if (coverSetId >= 0) {
                            CoverSet coverSet = new CoverSet(coverSetId);
                            if( jsBackgrounds != null ) {
                                for( int q = 0; q < jsBackgrounds.length(); q++) {
                                    JSONObject jsBg = jsBackgrounds.optJSONObject(q);
                                    if (jsBg != null) {
                                        int coverId = jsBg.optInt("id", -1);
                                        if (coverId >= 0) {
                                            final Cover newCover = new Cover(coverId, coverSetId);
                                            coverSet.addCover(newCover);
                                            coverMap.put(coverId, newCover);
                                            // Each cover starts its own thread that asks Glide to
                                            // download the image at original size, so a dictionary
                                            // with many covers starts as many threads.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Glide.with(LPApplication.this).load(newCover.getCoverImageURL())
                                                            .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            }
                            coverSetMap.put(coverSetId, coverSet);
                        }
                    }
                }
            }
        }
    }
    /**
     * Does nothing below USER_AUTH. Unsaved profile changes are saved first; the user is reloaded
     * only if none remain, and if they do, the default failure response makes the method log and
     * return. On success the user's push and sound flags are stored locally.
     */
    public void refreshUser() {
        if (getApplicationStatus() < APP_STATUS_USER_AUTH) {
            //means it's not initialized yet - see APP_STATUS_*
            return;
        }
        Log.i(TAG, "*** LPApplication.refreshUser() started");
        long t = System.currentTimeMillis();
        Log.i(TAG, "about to call updateUserData");

        // Default failure response; it is kept when initUser is skipped, so the method ends at the
        // error check below.
        LPResponse response = new LPResponse(-1, getInstance().getString(R.string.err_internet_failed), "");

        if (getInstance().isProfileChanged()) {
            UserHomeActivity.getInstance().saveProfileSync();
        }
        if (!getInstance().isProfileChanged()) {
            response = getInstance().getAccountService().initUser();
        }

        if (!response.ok) {
            Log.e(TAG, "init user error: " + response.strErr);
            return;
        }

        // Overwrites the stored bitmasks read by isNotificationEnabled and
        // isNotificationSoundEnabled with the server's values.
        setNotification(getAccountService().getUser().pushNotifyFlags);
        setNotificationSound(getAccountService().getUser().pushSoundFlags);

        Log.i(TAG, "*** LPApplication.refreshUser() completed in " + (System.currentTimeMillis() - t) +
                " ms, status " + status);
    }

    /**
     * Starts location updates when the user has allowed sending location, and stops them
     * otherwise; any exception is only logged.
     */
    public void resumeServices() {
        try {
            Log.i(TAG, "*** LPApplication.resumeServices() started");
            long t = System.currentTimeMillis();
            Log.i(TAG, "about to call getGeoLocation().startLocationUpdates()");
            // getGeoLocation creates the service on demand, so both branches operate on the same
            // instance.
            if (getGeoLocation() != null && Settings.getSendUserLocationPermissionIsEnabled()) {
                getGeoLocation().startLocationUpdates();
            } else {
                getGeoLocation().stopLocationUpdates();
            }

            Log.i(TAG, "*** LPApplication.resumeServices() completed in " + (System.currentTimeMillis() - t) +
                    " ms, status " + status);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Volatile because it is read from the resume worker thread and set from activities on the
     * main thread.
     */
    private volatile UserHomeActivity userHomeActivity;

    public void setUserHomeActivity(UserHomeActivity userHomeActivity) {
        this.userHomeActivity = userHomeActivity;
    }

    public UserHomeActivity getUserHomeActivity() {
        return userHomeActivity;
    }

    /**
     * Uses the GA singleton with a 300-second local dispatch period and logger level 0, and
     * creates the tracker for GA_PROPERTY_ID.
     */
    private void initGoogleAnalytics() {
        googleAnalytics = GoogleAnalytics.getInstance(this);
        googleAnalytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        googleAnalytics.setDryRun(GA_IS_DRY_RUN);
        googleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);
        googleAnalyticsTracker = googleAnalytics.newTracker(GA_PROPERTY_ID);
    }

    /**
     * Resets the stored counters of push types 1 to 5 to 1, not 0; the other push types keep their
     * counts.
     */
    public static void clearPushCounterData() {
        Settings.setPushStackDataCount(PUSH_TYPE_MESSAGE, 1);
        Settings.setPushStackDataCount(PUSH_TYPE_LIKES, 1);
        Settings.setPushStackDataCount(PUSH_TYPE_VIEWS, 1);
        Settings.setPushStackDataCount(PUSH_TYPE_GEO_CHAT_NEW_CHAT, 1);
        Settings.setPushStackDataCount(PUSH_TYPE_GEO_CHAT_NEW_MESSAGE, 1);
    }

    /**
     * Deletes everything in the app data directory, the parent of the cache directory, except lib,
     * databases and shared_prefs, then clears Glide's disk cache, which Glide requires to be
     * called off the main thread.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        clearDir(appDir);
        // clear Glide cache
        Glide.get(this).clearDiskCache();
    }

    private void clearDir(File dir) {
        if (dir.exists()) {
            String[] children = dir.list();
            int q = 0;
            while( q < children.length ) {
                String file = children[q];
                // These three entries are kept, so the database and preferences survive this
                // clean-up.
                if (!file.equals(("lib")) && !file.equals("databases") && !file.equals("shared_prefs")) {
                    deleteDir(new File(dir, file));
                    Log.i("TEST", "appDir:" + dir + " File:" + file + " DELETED");
                }
                ++q;
            }
        }
    }

    /**
     * Deletes depth first: children before the directory itself. It stops at the first failure and
     * returns false, leaving the remaining entries; a null argument returns false.
     */
    private static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * Synchronized lazy creation so threads racing at start-up share one AccountService.
     */
    public synchronized AccountService getAccountService() {
        if (mAccountService == null) {
            mAccountService = new AccountService();
        }
        return mAccountService;
    }

    /**
     * Stops the long-polling service; a failure is only logged.
     */
    public void stopServices() {
        try {
            stopService(new Intent(this, LongPollingClientService.class));
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Start LongPollingClientService for get periodicaly updates from server
     */
    public void startLongPollingClientService() {
        // Starts the service that fetches updates from the server periodically.
        startService(new Intent(this, LongPollingClientService.class));
    }

    /**
     * Stop LongPollingClientService for get periodicaly updates from server
     */
    public void stopLongPollingClientService() {
        try {
            stopService(new Intent(this, LongPollingClientService.class));
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Synchronized lazy creation, so this never returns null.
     */
    public synchronized GeoLocationService getGeoLocation() {
        if (mLocation == null) {
            mLocation = new GeoLocationService();
        }
        return mLocation;
    }

    /**
     * Synchronized lazy creation of the shared observable, bound to this application.
     */
    public synchronized LongPollingObservable getLongPollingObservable() {
        if (mObservable == null) {
            mObservable = new LongPollingObservable(this);
        }
        return mObservable;
    }

    /**
     * Setting the screen name on the tracker also tags later hits with it until another screen
     * name is set.
     */
    public static void sendGoogleAnalyticsScreenView(String name) {
        if (googleAnalyticsTracker != null) {
            googleAnalyticsTracker.setScreenName(name);
            googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Sets the screen name, then sends one event hit; a null label is passed through to the
     * builder.
     */
    public static void sendGoogleAnalyticsEvent(String screenName, String category, String action, String label) {
        if (googleAnalyticsTracker != null) {
            googleAnalyticsTracker.setScreenName(screenName);
            googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    /**
     * Assumes the onCreate background thread has already set firebaseAnalytics; before that this
     * call throws.
     */
    public static void sendFireBaseEvent(String eventName, Bundle params) {
        firebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * True only while the home activity exists and its current fragment is the single-chat or
     * messages screen.
     */
    public boolean isInChat() {
        if (userHomeActivity != null) {
            return userHomeActivity.fragment instanceof CurrentChatFragment || userHomeActivity.fragment instanceof MessagesFragment;
        }
        return false;
    }

    /**
     * Null users get the neutral stub; men get the male stub and every other sexId gets the female
     * one.
     */
    public int getDefaultBigPhotoStubResId(AbstractUser user) {
        if( user == null ) {
            return R.drawable.stub_default_big_photo;
        }
        else {
            return user.sexId == AbstractUser.SEX_MAN ? R.drawable.stub_default_user_male_big : R.drawable.stub_default_user_female_big_for_black_bg;
        }
    }

    /**
     * All overloads end in showToast(String, int), which filters empty text and invalid durations.
     */
    public void showToast(int stringResource) {
        showToast(stringResource, Toast.LENGTH_SHORT);
    }

    /**
     * The int is a Toast duration constant despite its name; an unknown resource id throws and is
     * only logged.
     */
    public void showToast(int stringResource, int lengthInMsec) {
        try {
            showToast(getText(stringResource).toString(), lengthInMsec);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Null or whitespace-only text is ignored. The duration passes if it is LENGTH_SHORT (0),
     * LENGTH_LONG (1) or any positive value; e.g. -1 is rejected and nothing is shown.
     */
    public void showToast(String text, int lengthInMsec) {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        if (lengthInMsec != Toast.LENGTH_SHORT &&
                lengthInMsec != Toast.LENGTH_LONG &&
                lengthInMsec <= 0) {
            return;
        }
        // The text and duration pass through the task unchanged and the toast is shown from
        // onPostExecute, which AsyncTask runs on the main thread, so callers on worker threads can
        // use this.
        new LPAsyncTask<Object, Void, String>(null) {
            private int duration;

            @Override
            protected String doInBackground(Object... params) {
                duration = (Integer) params[1];
                return (String) params[0];
            }

            @Override
            protected void onPostExecute(String s) {
                try {
                    super.onPostExecute(s);
                    Toast.makeText(LPApplication.this, s, duration).show();
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }.executeInThreadPool(text, lengthInMsec);
    }

    public Intent getLoginIntent() {
        return new Intent(this, LoginMainActivity.class);
    }

    public Intent getUserHomeIntent() {
        // NEW_TASK together with CLEAR_TASK starts the home screen in a fresh task with the back
        // stack removed.
        Intent intent = new Intent(this, UserHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public Intent getSplashIntent() {
        Intent intent = new Intent(this, SplashActivity.class);
        // Same fresh-task flags as the home intent, plus no transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * Toggles rather than shows, so calling it while the keyboard is open hides it; a null context
     * is ignored.
     */
    public static void showSoftKeyboard(final Context context, final int inputMethodFlag, final int toggleFlag) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(inputMethodFlag, toggleFlag);
        }
    }

    /**
     * Hides the keyboard through the currently focused view's window token; with no focused view
     * nothing happens, and exceptions are logged at debug level.
     */
    public static void hideSoftKeyboard(final Activity activity, int flags) {
        if (activity == null) return;
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null &&
                    activity != null && activity.getCurrentFocus() != null &&
                    activity.getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), flags);
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
    }

    /**
     * Uses the given view's window token instead of the focused one; a null view throws inside the
     * try and is only logged.
     */
    public static void hideSoftKeyboard(final Activity activity, int flags, View view) {
        if (activity == null) return;
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null &&
                    activity != null && view.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
    }

    /**
     * Enables or disables every Button except CheckBoxes, and EditTexts unless isNestedEditText is
     * true, dimming disabled ones to half opacity. Nested groups are visited with isNestedEditText
     * false, so the flag spares EditTexts only among the top-level children. A non-ViewGroup
     * argument throws and is only printed.
     */
    public void setEnabledButtonsState(View v, boolean isEnabled, boolean isNestedEditText) {
        try {
            ViewGroup viewGroup = (ViewGroup) v;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = viewGroup.getChildAt(i);
                if ((view instanceof Button && !(view instanceof CheckBox)) || (!isNestedEditText && view instanceof EditText)) {
                    view.setEnabled(isEnabled);
                    view.setAlpha(isEnabled ? 1f : .5f);
                } else if (view instanceof ViewGroup) {
                    setEnabledButtonsState(view, isEnabled, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or returns 0 if the theme does not
     * define it.
     */
    public int getActionBarHeight_old() {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Prefers the live height of the home activity's action bar and falls back to the theme
     * attribute when it is 0 (e.g. before layout); both branches below resolve the same attribute.
     * It requires the home activity and its action bar to exist.
     */
    public int getActionBarHeight() {
        int actionBarHeight = UserHomeActivity.getInstance().getSupportActionBar().getHeight();
        if (actionBarHeight != 0)
            return actionBarHeight;
        final TypedValue tv = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        } else {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Reads the system status_bar_height dimension; if that is missing, 0 or throws, it falls back
     * to a fixed height by density. Example: an xhdpi screen is not listed, so it gets the default
     * 25 px; if displayMetrics is still null, the fallback throws and 0 is returned.
     */
    public static int getStatusBarHeightPopup(Activity currentActivity) {
        int result = 0;
        try {
            int resourceId = currentActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = currentActivity.getResources().getDimensionPixelSize(resourceId);
            }
            if (result > 0) {
                return result;
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
        // simple version, so we basically approximating
        try {
            switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    result = HIGH_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    result = LOW_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                default:
                    result = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
        return result;
    }

    /**
     * Same logic and fallbacks as getStatusBarHeightPopup.
     */
    public static int getStatusBarHeight(Activity currentActivity) {
        int result = 0;
        try {
            int resourceId = currentActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = currentActivity.getResources().getDimensionPixelSize(resourceId);
            }
            if (result > 0) {
                return result;
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
        // simple version, so we basically approximating
        try {
            switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    result = HIGH_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    result = LOW_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                default:
                    result = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
        return result;
    }

    public boolean isStatusBarHidden() {
        return hiddenStatusBar;
    }

    /**
     * Despite its name it shows or hides the activity's support action bar. Below API 13 it
     * returns from inside the try, so hiddenStatusBar is not updated; after an exception the flag
     * is still set.
     */
    public void switchStatusBarVisibility(Activity activity, boolean isHide) {
        if (activity == null) return;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) return;
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                if (isHide) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        hiddenStatusBar = isHide;
    }

    /**
     * enable=true hides the status bar: below API 16 through the fullscreen window flag, otherwise
     * through system UI visibility, where the visible value is 0 and so also clears any other
     * system UI flags set on the decor view.
     */
    public static void switchTitleBar(Activity activity, boolean enable) {
        if (activity == null) return;
        if (Build.VERSION.SDK_INT < 16) {
            if (enable)
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = enable ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
        hiddenStatusBar = enable;
    }

    /**
     * At density 2.0 this is ceil(2 * 2.0) = 4 px; the star and corner sizes below scale the same
     * way.
     */
    public int getBorderWidth() {
        return convertDPtoPX(2);
    }

    public int getStarBorderWidth() {
        return convertDPtoPX(1);
    }

    public int getRoundedCornerSize() {
        return convertDPtoPX(4);
    }

    /**
     * Clears the chat caches and deletes the listed tables. feedSympathyMap, feedSympathyPageMap,
     * dom2userArray and the sticker and cover maps are kept in memory, although the StickerSet
     * table is emptied.
     */
    public static void clearDBandMaps() {
        geoChatMap.clear();
        chatUsersListMap.clear();
        geoChatListMap.clear();
        chatSympathyMap.clear();
        chatSympathyPageMap.clear();
        chatViewsMap.clear();
        chatViewsPageMap.clear();
        chatFriendFeedMap.clear();

        // Each Delete removes every row of its table through ActiveAndroid on the calling thread.
        new Delete().from(User.class).execute();
        new Delete().from(OtherUser.class).execute();
        new Delete().from(Photo.class).execute();
        new Delete().from(Album.class).execute();
        new Delete().from(UserBlock.class).execute();
        new Delete().from(UserBlockAttr.class).execute();
        new Delete().from(ChatMessage.class).execute();

        new Delete().from(GeoChat.class).execute();
        new Delete().from(GeoChatMessage.class).execute();
        new Delete().from(StickerSet.class).execute();
    }

    /**
     * Needs at least twelve names in the zodiac array, ordered from Aries to Pisces, since each
     * index is paired with a fixed drawable; fewer throws ArrayIndexOutOfBoundsException.
     */
    public void createZodiacMap() {
        zodiac = getResources().getStringArray(R.array.zodiac);
        zodiacMap.clear();
        zodiacMap.put(zodiac[0], R.drawable.zodiac_aries);
        zodiacMap.put(zodiac[1], R.drawable.zodiac_taurus);
        zodiacMap.put(zodiac[2], R.drawable.zodiac_gemini);
        zodiacMap.put(zodiac[3], R.drawable.zodiac_cancer);
        zodiacMap.put(zodiac[4], R.drawable.zodiac_leo);
        zodiacMap.put(zodiac[5], R.drawable.zodiac_virgo);
        zodiacMap.put(zodiac[6], R.drawable.zodiac_libra);
        zodiacMap.put(zodiac[7], R.drawable.zodiac_scorpion);
        zodiacMap.put(zodiac[8], R.drawable.zodiac_sagittarius);
        zodiacMap.put(zodiac[9], R.drawable.zodiac_capricorn);
        zodiacMap.put(zodiac[10], R.drawable.zodiac_aquarius);
        zodiacMap.put(zodiac[11], R.drawable.zodiac_pisces);

    }

    /**
     * A full turn around the view's centre every 600 ms, restarting from 0 degrees forever until
     * cancelled.
     */
    private RotateAnimation createAnimation() {
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(600);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);
        return anim;
    }

    /**
     * Gives every tab that has a title the tab background and unselected colour, then recolours
     * the current tab's title and sets its selected background according to the user's romantic
     * type.
     */
    public void setUpTabsStyle(TabHost mTabHost) {
        for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
            View tabTxt = mTabHost.getTabWidget().getChildAt(i);
            TextView tabTitle = (TextView) tabTxt.findViewById(android.R.id.title);
            if (tabTitle != null) {
                tabTxt.setBackgroundResource(R.drawable.tab_indicator_ab_zendavex);
                tabTitle.setTextColor(getResources().getColorStateList(R.color.unselected_tab));
                if (i == mTabHost.getCurrentTab()) {
                    tabTitle.setTextColor(getResources().getColor(R.color.selected_tab));
                }
            }
        }
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundDrawable(
                    getResources().getDrawable(!isUserRomanticType() ? R.drawable.tab_selected_zendavex : R.drawable.tab_selected_zendavex_romantic));
        } else {
            mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackground(
                    getResources().getDrawable(!isUserRomanticType() ? R.drawable.tab_selected_zendavex : R.drawable.tab_selected_zendavex_romantic));
        }
    }

    /**
     * On tablets the drawer width is subtracted first, using nav_drawer_width in landscape and
     * nav_driver_icon_row_width in portrait.
     */
    public int getSearchPhotoWidth(int margins, int padding, int numberOfColumn) {
        // on tablets the navigation drawer takes part of the screen width
        int width = isTablet ? displayMetrics.widthPixels - getResources().getDimensionPixelSize(
                currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.dimen.nav_drawer_width : R.dimen.nav_driver_icon_row_width) :
                displayMetrics.widthPixels;
        // Example: width 1080 px, density 3, margins 8 dp, padding 4 dp, 4 columns gives (1080 -
        // 2*24 - 4*12) / 4 = 984 / 4 = 246 px; integer division rounds down.
        int actualSize =
                (width - 2 * convertDPtoPX(margins) - numberOfColumn * convertDPtoPX(padding)) /
                        numberOfColumn;
        return actualSize;
    }

    /**
     * Same formula as getSearchPhotoWidth but with a caller-supplied width instead of the screen
     * width.
     */
    public int getSearchPhotoWidthInWindow(int margins, int padding, int numberOfColumn, int limitedWidth) {
        int actualSize =
                (limitedWidth - 2 * convertDPtoPX(margins) - numberOfColumn * convertDPtoPX(padding)) /
                        numberOfColumn;
        return actualSize;
    }

    /**
     * Rounds up, so 1 dp at density 1.5 becomes 2 px instead of 1.
     */
    public int convertDPtoPX(int dp) {
        return (int) Math.ceil(dp * (displayMetrics.density));
    }

    /**
     * Decodes the raw resource and closes the stream; returns null if the data cannot be decoded.
     */
    public Bitmap loadRawBitmap(int rawID) {
        InputStream inputStream = getResources().openRawResource(rawID);
        Bitmap bm = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Compares the stored displayMetrics; a square screen counts as landscape.
     */
    public boolean isPortrait() {
        return displayMetrics.heightPixels > displayMetrics.widthPixels ? true : false;
    }

    /**
     * In-memory copies of the heights; getCurrentKeyboardHeight reloads them from preferences on
     * each call.
     */
    private int keyboardHeightPortrait = 0;
    private int keyboardHeightLandscape = 0;

    /**
     * Returns the stored height for the current orientation, or 0 if none was stored yet.
     */
    public int getCurrentKeyboardHeight() {
        if (isPortrait()) {
            // portrait
            keyboardHeightPortrait = getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE).getInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, 0);
            return keyboardHeightPortrait;
        } else {
            // landscape
            keyboardHeightLandscape = getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE).getInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, 0);
            return keyboardHeightLandscape;
        }
    }

    /**
     * commit() writes synchronously, so the height is on disk before the appear flag is set.
     */
    public void setCurrentKeyboardHeight(int height) {
        if (isPortrait()) {
            //portrait
            keyboardHeightPortrait = height;
            getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE).edit().putInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, keyboardHeightPortrait).commit();
            isKeyboardAppearPortrait = true;
        } else {
            keyboardHeightLandscape = height;
            getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE).edit().putInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, keyboardHeightLandscape).commit();
            isKeyboardAppearLandscape = true;
        }
    }

    /**
     * On API 17+ the real display size, including system bars, is copied into a new
     * DisplayMetrics; older versions share the resources' metrics object. Example diagonal: 1080 x
     * 1920 px at 480 dpi gives sqrt(2.25² + 4²) = sqrt(21.0625) ≈ 4.59 inches.
     */
    public void detectTabletDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayMetrics = new DisplayMetrics();
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            displayMetrics = getResources().getDisplayMetrics();
        }
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        isTablet = getResources().getBoolean(R.bool.is_tablet);
        deviceDiagonalInInch = Math.sqrt((width / displayMetrics.xdpi) * (width / displayMetrics.xdpi) +
                (height / displayMetrics.ydpi) * (height / displayMetrics.ydpi));
        Log.v("TEST", "isTablet:" + isTablet + " deviceDiagonalInInch:" + deviceDiagonalInInch);
    }

    /**
     * Checks that every bit of mode is set in the stored mask, which defaults to 5 (binary 101).
     * Example with the default: mode 1 or 4 gives true, mode 2 false, mode 5 true; mode 0 always
     * gives true.
     */
    public boolean isNotificationSoundEnabled(int mode) {
        SharedPreferences prefs = getSharedPreferences(PREF_NOTIFICATION_SOUND, MODE_PRIVATE);
        int i = prefs.getInt(PREF_NOTIFICATION_SOUND, 5);
        return (i & mode) == mode;
    }

    /**
     * Replaces the whole mask rather than setting single bits.
     */
    public void setNotificationSound(int mode) {
        SharedPreferences prefs = getSharedPreferences(PREF_NOTIFICATION_SOUND, MODE_PRIVATE);
        prefs.edit().putInt(PREF_NOTIFICATION_SOUND, mode).commit();
    }

    /**
     * Same bit test as isNotificationSoundEnabled, against the PREF_NOTIFICATION mask with the
     * same default of 5.
     */
    public boolean isNotificationEnabled(int mode) {
        SharedPreferences prefs = getSharedPreferences(PREF_NOTIFICATION, MODE_PRIVATE);
        int i = prefs.getInt(PREF_NOTIFICATION, 5);
        return (i & mode) == mode;
    }

    /**
     * Replaces the whole stored notification mask.
     */
    public void setNotification(int mode) {
        SharedPreferences prefs = getSharedPreferences(PREF_NOTIFICATION, MODE_PRIVATE);
        prefs.edit().putInt(PREF_NOTIFICATION, mode).commit();
    }

    /**
     * Reads assets/<name>.json into one buffer sized by available() and decodes it as UTF-8; an
     * IOException, such as a missing asset, is printed and null is returned.
     */
    public String loadJSONFromAsset(String assetFileBaseName) {
        System.gc();
        String json = null;
        try {
            InputStream is = getAssets().open(assetFileBaseName + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            System.gc();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Set through setProfileIsChanged; while true, resume and refreshUser save the profile instead
     * of reloading it from the server.
     */
    private boolean profileIsChanged = false;
    public long profileLastChangedTimeStamp = 0;

    public boolean isProfileChanged() {
        return profileIsChanged;
    }

    /**
     * The timestamp is updated on every call, including when the flag is cleared.
     */
    public void setProfileIsChanged(boolean changed) {
        this.profileIsChanged = changed;
        profileLastChangedTimeStamp = System.currentTimeMillis();
    }

    /**
     * Removes all WebView cookies; CookieSyncManager has to be created before CookieManager is
     * used on older API levels.
     */
    public void clearSocialAuthData() {
        CookieSyncManager.createInstance(this);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Takes a Unix time in seconds. Example: now 14:05, message 11:50 the same day gives 2 h 15
     * min, past both short cases, and 14 - 11 = 3, so the N-hours form with 3; at now 15:10 and
     * message 09:00 the difference 6 is over 4, so the NN-hours form. A future timestamp gives a
     * negative interval and counts as recent.
     */
    public String getRelativeTime(long timeStamp) {

        long messageTime = Long.valueOf(timeStamp) * 1000; // timeStamp in sec
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(messageTime);
        int messageDay = calendar.get(Calendar.DAY_OF_YEAR);
        int messageYear = calendar.get(Calendar.YEAR);
        int messageHour = calendar.get(Calendar.HOUR_OF_DAY);
        int messageMinutes = calendar.get(Calendar.MINUTE);
        int messageMonth = calendar.get(Calendar.MONTH) + 1;
        int messageDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        long currentTimeMillis = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTimeMillis);
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        int currentYear = calendar.get(Calendar.YEAR);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = calendar.get(Calendar.MINUTE);
        // The yesterday limit is the time since the start of yesterday: (currentHour + 24) hours
        // plus currentMinutes. Example: now 10:30, message 23:00 the day before, interval 11 h 30
        // min, limit 34 h 30 min, so "yesterday, 23:00"; the 48-hour limit works the same for the
        // day before. Older messages show day and month, with the year only if it differs.
        long intervalMeasuredInMilliSecond = currentTimeMillis - messageTime;

        if (intervalMeasuredInMilliSecond < 60 * 60 * 1000) { // less than an hour ago
            return LPApplication.getInstance().getString(R.string.str_recently);
        } else if (intervalMeasuredInMilliSecond < 2 * 60 * 60 * 1000) { // custom message: less than 2 hours ago
            return LPApplication.getInstance().getString(R.string.str_hour_ago);
        } else if (currentYear == messageYear && currentDay == messageDay)// today
        {
            if (currentHour - messageHour <= 4)
                return String.format(LPApplication.getInstance().getString(R.string.str_N_hours_ago), currentHour - messageHour);
            else
                return String.format(LPApplication.getInstance().getString(R.string.str_NN_hours_ago), currentHour - messageHour);
        } else if (intervalMeasuredInMilliSecond < (currentHour + 24) * 60 * 60 * 1000 + currentMinutes * 60 * 1000) // yesterday
            return String.format("%s, %02d:%02d", LPApplication.getInstance().getString(R.string.str_yesterday), messageHour, messageMinutes);
        else if (intervalMeasuredInMilliSecond < (currentHour + 48) * 60 * 60 * 1000 + currentMinutes * 60 * 1000) // before yesterday
            return String.format("%s, %02d:%02d", LPApplication.getInstance().getString(R.string.str_before_yesterday), messageHour, messageMinutes);
        else {
            if (currentYear == messageYear)
                return String.format("%02d.%02d, %02d:%02d", messageDayOfMonth, messageMonth, messageHour, messageMinutes);
            else
                return String.format("%02d.%02d.%d, %02d:%02d", messageDayOfMonth, messageMonth, messageYear, messageHour, messageMinutes);
        }
    }

    /**
     * Each character is drawn independently from the 76-character alphabet with SecureRandom; a
     * length of 0 gives an empty string.
     */
    public static String generatePassword(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    /**
     * Hashes the bytes of the string in the platform default charset and returns 32 lowercase hex
     * digits, or null if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns negative bytes into 0 to 255, and the loop below pads
                // single digits, e.g. 0x0a becomes "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the package_name string resource equals either of two fixed package names;
     * onCreate then keeps the Russian locale.
     */
    public boolean isThisDom2App() {
        return "ru.dom2.app".equals(getString(R.string.package_name)) ||
                "ru.zendavex.rambler".equals(getString(R.string.package_name)) ? true : false;
    }

    /**
     * Replaces only the last occurrence, e.g. ("a.b.c", ".", "-") gives "a.b-c"; without an
     * occurrence the text is returned unchanged, and null text gives null.
     */
    public static String replaceFromEnd(String text, String oldText, String newText) {
        if (text == null) return null;
        int i = text.lastIndexOf(oldText);
        StringBuilder sb = new StringBuilder(text);
        if (i >= 0) {
            sb.replace(i, i + oldText.length(), newText);
        }
        return sb.toString();
    }

    /**
     * Replaces occurrences from the end one at a time. Example: "x-x-x" with "-" to "+" becomes
     * "x-x+x", then "x+x+x", then stops. The counter allows at most 21 replacements, which also
     * ends the loop when newText itself contains oldText.
     */
    public static String replaceAllFromEnd(String text, String oldText, String newText) {
        if (text == null) return null;
        int iteration = 20;
        int i = text.lastIndexOf(oldText);
        StringBuilder sb = new StringBuilder(text);
        do {
            if (i >= 0) {
                sb.replace(i, i + oldText.length(), newText);
                text = sb.toString();
            }
            i = text.lastIndexOf(oldText);
            sb.delete(0, sb.length());
            sb.append(text);
        }
        while (i >= 0 && iteration-- > 0);
        return sb.toString();
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Appends the elements of each array in argument order into one new array.
     */
    public JSONArray concatJSONArray(JSONArray... arrs) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    /**
     * Returns the value of the first pair with that name; both a null list and a missing name give
     * "", so callers cannot tell them apart from an empty value.
     */
    public static String getValueFromNVP(ArrayList<NameValuePair> params, String field) {
        if (params == null)
            return "";
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getName().equals(field))
                return params.get(i).getValue();
        }
        return "";
    }

    /**
     * Finds the last pair with that name, removes it and appends the new pair at the end, so its
     * position changes; earlier duplicates stay, and nothing is added when the name is absent.
     */
    public static void replaceValueFromNVP(ArrayList<NameValuePair> params, String field, String newValue) {
        if (params == null) return;
        int index = -1;
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getName().equals(field))
                index = i;
        }
        if (index >= 0) {
            params.remove(index);
            params.add(new BasicNameValuePair(field, newValue));
        }
    }

    public static String getStackTraceAsString(Exception e) {
        StringBuilder trace = new StringBuilder();
        StackTraceElement[] trs = e.getStackTrace();
        for (StackTraceElement st : trs) {
            // Separates frames with the two characters backslash and n, not a line break, so the
            // result stays on one line.
            trace.append(st).append("\\n");
        }
        return trace.toString();
    }

    /**
     * Returns a new LinkedHashMap whose iteration order is ascending by value; Collections.sort is
     * stable, so entries with equal values keep their original iteration order.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Needs a current user because the country id is read before anything else; distances of 0 or
     * less give null. Two country ids get miles, e.g. 1609 m is about 0.9998 mi and uses the
     * under-one-mile format. Otherwise 800 uses the metre format, 3600 becomes 3.6 km in the
     * second format and 37000 becomes 37.0 km in the third.
     */
    public String getDistanceText(long dist) {
        int myCountryId = getAccountService().getUser().countryId;
        if (dist <= 0) {
            return null;
        }
        if (myCountryId == 616 || myCountryId == 5681) {
            double miles = getMiles(dist);
            return miles < 1.0 ? String.format(getString(R.string.str_distance_from_me_miles_2), (float) miles) :
                    String.format(getString(R.string.str_distance_from_me_miles_3), (float) miles);
        } else {
            if (dist < 1000) { // 1400 m
                return String.format(getString(R.string.str_distance_from_me_1), dist);
            } else if (dist < 10000) { // 3.6 km
                return String.format(getString(R.string.str_distance_from_me_2), dist / 1000.0F);
            } else { // 37 km
                return String.format(getString(R.string.str_distance_from_me_3), dist / 1000.0F);
            }
        }
    }

    /**
     * 1 mile is exactly 1609.344 m; getMiles uses the rounded inverse.
     */
    public static double getMeters(double miles) {
        return miles * 1609.344d;
    }

    public static double getMiles(double meters) {
        return meters * 0.000621371192d;
    }

    /**
     * Maps the request's "origin" to a name prefix and appends a suffix for step 0 to 3 (try,
     * success, failed, refusal). Example: origin "wallet" with step 2 gives
     * "myprofile_wallet_buy_failed"; an unknown origin gives just the suffix, e.g. "_buy_try", and
     * other steps add no suffix.
     */
    public static String getFireBaseEventName(ArrayList<NameValuePair> reqParams, int step) {
        String subScrEventName = "";
        String origin = getValueFromNVP(reqParams, "origin");
        if ("organic".equals(origin)) {
            subScrEventName = "myprofile_premium";
        } else if ("usermessages".equals(origin) ||
                "usermessagesblocked".equals(origin)) {
            subScrEventName = "message_block";
        } else if ("likeslist".equals(origin)) {
            subScrEventName = "sympathy_show";
        } else if ("promotrial".equals(origin) ||
                "promotrial".equals(origin)) {
            subScrEventName = "premium_promo";
        } else if ("wallet".equals(origin)) {
            subScrEventName = "myprofile_wallet";
        } else if ("organic_up".equals(origin)) {
            subScrEventName = "upprofile";
        } else if ("prompt_up".equals(origin)) {
            subScrEventName = "upprofile_promo";
        } else {
            subScrEventName = "";
        }
        switch (step) {
            case 0:
                subScrEventName += "_buy_try";
                break;
            case 1:
                subScrEventName += "_buy_sucess";
                break;
            case 2:
                subScrEventName += "_buy_failed";
                break;
            case 3:
                subScrEventName += "_buy_refusal";
                break;
        }
        return subScrEventName;
    }

    /**
     * Chooses among three word forms. Examples: 1 and 21 give form 0, 3 gives form 1, 5, 11 and 14
     * give form 2 (11 to 19 always take form 2). A negative count or an array too short throws
     * inside the try and falls back to the first form, or "" for an empty array.
     */
    public static String declineOfNum(int count, String[] textForms) {
        int idx = 2;
        try {
            idx = (count % 100 > 4 && count % 100 < 20) ? 2 : declineCasesIndex[(count % 10 < 5) ? count % 10 : 5];
            return textForms[idx];
        } catch (Exception ex) {
            return textForms.length > 0 ? textForms[0] : "";
        }
    }

    /**
     * Pushes the current user's uid, sex and age to Firebase and the uid to AppsFlyer; every
     * exception, including a missing user or analytics instance, is swallowed.
     */
    public void setUserDataForAnalytics() {
        try {
            User currentUser = getInstance().getAccountService().getUser();
            firebaseAnalytics.setUserProperty("crc", String.valueOf(currentUser.uid));
            firebaseAnalytics.setUserProperty("sex", currentUser.sexId == AbstractUser.SEX_MAN ? "m" : "f");
            firebaseAnalytics.setUserProperty("age", String.valueOf(currentUser.age));
            firebaseAnalytics.setUserId(String.valueOf(currentUser.uid));
            AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(currentUser.uid));
        } catch (Exception e) {
        }
    }

    /**
     * mutate() gives this drawable its own state, so the tint does not spread to other uses of the
     * same resource; the selector colours are multiplied over the image.
     */
    public Drawable wrapSelectorView(int drawableResId) { // check view wrapping in XML for Action Bar icons etc..
        Drawable unwrappedDrawable = getResources().getDrawable(drawableResId);
        Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable).mutate();
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.MULTIPLY);
        final ColorStateList colorStates = ContextCompat.getColorStateList(this, R.drawable.drawable_wrap_selector);
        DrawableCompat.setTintList(wrappedDrawable, colorStates);
        return wrappedDrawable;
    }
    /**
     * Same tinting as the resource-id overload, applied to a drawable the caller already holds.
     */
    public Drawable wrapSelectorView(Drawable drawable) { // check view wrapping in XML for Action Bar icons etc..
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.MULTIPLY);
        final ColorStateList colorStates = ContextCompat.getColorStateList(this, R.drawable.drawable_wrap_selector);
        DrawableCompat.setTintList(wrappedDrawable, colorStates);
        return wrappedDrawable;
    }
    /**
     * Returns 0 unless forcePortrait is true or softButtonsBarIsVisible is set. Otherwise it
     * subtracts the usable height from the real display height, e.g. 1920 - 1794 = 126 px; older
     * APIs and a null activity give 0.
     */
    public static int getSoftButtonsBarSizePort(Activity activity, boolean forcePortrait) {
        // getRealMetrics is only available with API 17 and +
        if( !(forcePortrait || softButtonsBarIsVisible )) return 0;
        if (activity != null && Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }
    /**
     * Recolours every item title black by wrapping it in a span, then shows the menu.
     */
    public void showStyledPopupMenu(PopupMenu popupMenu) {
        Menu menu = popupMenu.getMenu();
        for ( int i = 0; i < menu.size(); i++ ) {
            MenuItem menuItem = menu.getItem(i);
            SpannableString spanString = new SpannableString(menuItem.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0); //fix the color to black
            menuItem.setTitle(spanString);
        }
        popupMenu.show();
    }

    /**
     * The default dismiss listener, which hides the keyboard and clears the popup state, is used
     * only when the caller passes null; with a caller's listener, popupWindowInProgress and
     * currentPopupWindow are not reset here. The back button in the popup dismisses it.
     */
    public LPPopupWindow showFullScreenPopup(final Activity activity, final int animationStyle,
                                             final int marginTop, final View viewEdit, final PopupWindow.OnDismissListener
                                                     dismissListener) {
        PopupWindow.OnDismissListener mDismissListener = dismissListener;
        if (mDismissListener == null) {
            mDismissListener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    popupWindowInProgress = false;
                    currentPopupWindow = null;
                }
            };
        }
        final LPPopupWindow popup = new LPPopupWindow(activity, animationStyle, marginTop, 0, mDismissListener);
        popup.addViewListener(R.id.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popupWindowInProgress = true;
        currentPopupWindow = popup;
        return popup;
    }

    /**
     * Same as showFullScreenPopup except that the window is told to reduce its size.
     */
    public LPPopupWindow showPopup(final Activity activity, final int animationStyle,
                                   final int marginTop, final View viewEdit,
                                   final PopupWindow.OnDismissListener dismissListener) {
        PopupWindow.OnDismissListener mDismissListener = dismissListener;
        if (mDismissListener == null) {
            mDismissListener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    popupWindowInProgress = false;
                    currentPopupWindow = null;
                }
            };
        }
        final LPPopupWindow popup = new LPPopupWindow(activity, animationStyle, marginTop, 0, mDismissListener);
        popup.setReduceWindowSize(true);
        popup.addViewListener(R.id.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popupWindowInProgress = true;
        currentPopupWindow = popup;
        return popup;
    }

    /**
     * True only when the current user's "meet" block has attribute "m_purp_new" with value "2"; no
     * user or no such block gives false.
     */
    public boolean isUserRomanticType() {
        User currentUser = getAccountService().getUser();
        if (currentUser != null) {
            UserBlock um = currentUser.getBlocksMap().get("meet");
            if (um != null && String.valueOf(2).equals(um.getAttribut("m_purp_new").getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type id 2 selects the romantic colour; every other id selects the hunter colour.
     */
    public int getUserTypeColor(int userTypeId) {
        return getResources().getColor(userTypeId == 2 ? R.color.romantic_color : R.color.hunter_color);
    }

    /**
     * Same choice as the overload above, taken from the current user's profile instead of an id.
     */
    public int getUserTypeColor() {
        return getResources().getColor(LPApplication.getInstance().isUserRomanticType() ? R.color.romantic_color : R.color.hunter_color);
    }

    /**
     * Thumb uses the main colour when checked and the background colour when unchecked; the track
     * uses the background colour in both states. The arrays are ordered to match
     * switchCompatStates.
     */
    public void setUserTypeTintForSwitch(SwitchCompat switchView, int userTypeId) {
        final int[] colorsThumbRomantic = new int[]{
                getResources().getColor(R.color.romantic_color),
                getResources().getColor(R.color.romantic_color_back)
        },
                colorsTrackRomantic = new int[]{
                        getResources().getColor(R.color.romantic_color_back),
                        getResources().getColor(R.color.romantic_color_back)
                };
        final int[] colorsThumbHunter = new int[]{
                getResources().getColor(R.color.hunter_color),
                getResources().getColor(R.color.hunter_color_back)
        },
                colorsTrackHunter = new int[]{
                        getResources().getColor(R.color.hunter_color_back),
                        getResources().getColor(R.color.hunter_color_back)
                };
        int[] tempColorsThumb = (userTypeId == 2) ? colorsThumbRomantic : colorsThumbHunter;
        int[] tempColorsTrack = (userTypeId == 2) ? colorsTrackRomantic : colorsTrackHunter;

        DrawableCompat.setTintList(DrawableCompat.wrap(switchView.getThumbDrawable()), new ColorStateList(switchCompatStates, tempColorsThumb));
        DrawableCompat.setTintList(DrawableCompat.wrap(switchView.getTrackDrawable()), new ColorStateList(switchCompatStates, tempColorsTrack));
    }

    /**
     * Colours the last occurrence of pattern in the current user-type colour; pattern must occur
     * in rawText, otherwise setSpan gets a start of -1 and throws.
     */
    public SpannableString getFeedSpannedText(String rawText, String pattern) {
        SpannableString spanString = new SpannableString(rawText);
        int patternIdx = spanString.toString().lastIndexOf(pattern);
        spanString.setSpan(new ForegroundColorSpan(getInstance().getUserTypeColor()), patternIdx, patternIdx + pattern.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    /**
     * Java's remainder keeps the sign, so non-negative keys give 0 to 6 (e.g. 20 gives 6) and
     * negative keys give -6 to 0 (e.g. -8 gives -1).
     */
    public int getStubIconResourceId(long hashKey) {
        return (int) (hashKey % 7L);
    }

    /**
     * Clears both errors, trims both inputs and stops at the first failed check, putting the
     * message on the field at fault: new password empty, confirmation empty, new password not
     * matching PASSWORD_PATTERN, then the two differing.
     */
    public boolean isValidPasswordForChange(TextInputLayout newPassTI, TextInputLayout confPassTI) {
        newPassTI.setError(null);
        confPassTI.setError(null);
        String newPassword = newPassTI.getEditText().getText().toString().trim();
        String confPassword = confPassTI.getEditText().getText().toString().trim();

        if (newPassword.isEmpty()) {
            newPassTI.setError(getInstance().getResources().getString(R.string.str_error_field_cant_be_empty));
            return false;
        }
        if (confPassword.isEmpty()) {
            confPassTI.setError(getInstance().getResources().getString(R.string.str_error_field_cant_be_empty));
            return false;
        }
        Matcher passwordMatcher = Constants.PASSWORD_PATTERN.matcher(newPassword);
        if (!passwordMatcher.matches()) {
            newPassTI.setError(getInstance().getResources().getString(R.string.str_error_password_too_weak));
            return false;
        }
        if (newPassword.length() == 0 || confPassword.length() == 0) {
            newPassTI.setError(getInstance().getResources().getString(R.string.err_registration_pass_not_specified));
            confPassTI.setError(getInstance().getResources().getString(R.string.err_registration_pass_not_specified));
            return false;
        }
        if (!newPassword.equals(confPassword)) {
            confPassTI.setError(getInstance().getResources().getString(R.string.err_new_password));
            return false;
        }
        // all validation passed
        newPassTI.setError(null);
        confPassTI.setError(null);
        return true;
    }

}
