/*
 * Hosts the app after login. onCreate builds the bottom menu from home_menu_titles, wires the
 * toolbar counters and the logout task, rebuilds the screen stack from restored fragments or opens
 * the dating game, and subscribes to long polling. Navigation goes through addFragment(),
 * showFragment() and onBackPressed(), which keep the private stack, the static fragment pointer
 * and the toolbar chrome in step; showMainScreen() maps a menu position to its main screen. A push
 * or deep link stored from the launch extras is opened in onResume. The other methods serve the
 * screens: profile saving, sending pending messages, and info and captcha popups, with
 * StateHandler holding UI work back until the activity is resumed.
 */
package ru.zendavex.ui;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.sebbia.query.Select;
import com.bumptech.glide.Glide;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.wonder.dating.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.Constants;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.ui.messages.MessagesFragment;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;

/**
 * The home screen after login. It hosts every screen (a BaseFragment) in one frame under a shared
 * toolbar, with a bottom menu of the main screens and their counters of new events, and shows the
 * global popups. Screens go on a stack: addFragment() pushes one, back closes the top one and calls
 * onBackEvent() on the screen below; a main screen (isRootFragment) replaces the whole stack and
 * back from it leaves the app.
 */
public class UserHomeActivity extends BaseActivity implements Observer {

    /**
     * Fragment tags written as the full class names of their screens, the same form as the
     * getName() tags used elsewhere in this class.
     */
    public static final String MY_PROFILE_INFOTAG = "ru.zendavex.ui.MyProfileInfoFragment";
    public static final String PERSONAL_INF_TAG = "ru.zendavex.ui.PersonalInfoFragment";
    public static final String USER_INTERESTS_TAG = "ru.zendavex.ui.UserInterestsFragment";
    public static final String SYMP_TAG = "ru.zendavex.ui.SympathyFragment";
    public static final String VIEWS_TAG = "ru.zendavex.ui.ViewsFragment";
    public static final String IDENTITY_DETAIL_FRAGMENT = "ru.zendavex.ui.IdentityDetailFragment";
    public static final String USER_WORLDWIDE_FRAGMENT = "ru.zendavex.ui.search.SearchWorldwideFragment";
    public static final String MESSAGES_TAG = "ru.zendavex.ui.messages.MessagesFragment";

    /** the main screens of the bottom menu, in the order of Constants.ACTION_* */
    private static final Class<?>[] MAIN_SCREENS = {MeetingListFragment.class, DatingsFragment.class,
            GeoChatFragment.class, FriendFeedFragment.class, MessagesFragment.class};

    /**
     * Set in onCreate; onDestroy clears it only while it still points at the activity being
     * destroyed, so an older instance going away does not erase a newer one.
     */
    private static UserHomeActivity instance;

    /** the screen on top; during onBackEvent() still the screen just closed */
    public static Fragment fragment;
    /**
     * Root view of the last screen whose onCreateView ran; the screens set it and onDestroy clears
     * it.
     */
    public static View currentInflatedRoot;
    /** new messages, likes and profile views: set by long polling, shown on the bottom menu */
    public static int newmess;
    public static int newsymp;
    public static int newviews;
    /**
     * Set to true, under sendMessageLock, each time sendPendingMessages delivers a message.
     */
    public static boolean messageWasSended;
    /**
     * Held while the server's ids for a delivered pending message are written and saved.
     */
    public static final Object sendMessageLock = new Object();
    /**
     * Ended and cleared when back closes an OtherUserProfileFragment.
     */
    public static Action fireBaseIndexingAction;

    public View frame;
    public Toolbar toolbar;
    public View bottomMenuView;
    public View crushesAndLightning;
    /**
     * Built once in onCreate and not cancelable.
     */
    public LPAsyncTask<Void, Void, LPResponse> logoutTask;
    /** message waiting for an ad view before it may be sent */
    public ChatMessage adSupportedMessage;
    /**
     * onResume and onPause pass the resumed state to it.
     */
    public final StateHandler stateHandler = new StateHandler();

    /** a push or link to open, set from the launch extras or by AfterPushLauncher */
    public boolean isStartedFromNotification;
    public int pushType;
    public String pushLogin;
    public String deeplink;

    /**
     * Screens in the frame, bottom to top; only the last is visible, while the ones below are
     * hidden but kept so back can show them again.
     */
    private final ArrayList<BaseFragment> stack = new ArrayList<BaseFragment>();
    /**
     * True from showCaptchaPopup until that popup is dismissed, or as set through
     * setCaptchaIsShowingNow.
     */
    private boolean captchaIsShowingNow;

    /**
     * Starts the purchase of "elite"; used by the no-more-likes popup, the blocked-chat popup and
     * the premium deep link.
     */
    private final Runnable buyPremium = new Runnable() {
        @Override
        public void run() {
            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", new ArrayList<NameValuePair>());
        }
    };

    public static UserHomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that addFragment(), reached through showMainScreen() further down, finds
        // this instance; with instance null it does nothing.
        instance = this;
        LPApplication.getInstance().setUserHomeActivity(this);
        // This orientation is restored by every back in onBackPressed.
        LPApplication.currentRequestedOrientation = getRequestedOrientation();

        setContentView(R.layout.activity_user_home);
        toolbar = (Toolbar) findViewById(R.id.home_toolbar);
        setSupportActionBar(toolbar);
        frame = findViewById(R.id.home_frame);
        bottomMenuView = findViewById(R.id.home_bottom_menu);
        crushesAndLightning = findViewById(R.id.home_crushes_and_lightning);

        // One item per title, added in order, so child i of the bottom menu stands for main screen
        // i; showFragment() and recreateMenuIndicator() look the children up by that position.
        String[] titles = getResources().getStringArray(R.array.home_menu_titles);
        for (int i = 0; i < titles.length; i++) {
            View item = getLayoutInflater().inflate(R.layout.view_home_menu_item, (ViewGroup) bottomMenuView, false);
            ((TextView) item.findViewById(R.id.home_menu_label)).setText(titles[i]);
            // Item i opens main screen i through showMainScreen(), which ignores a tap on the main
            // screen already shown alone.
            final int action = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMainScreen(action);
                }
            });
            ((ViewGroup) bottomMenuView).addView(item);
        }
        findViewById(R.id.home_crushes_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SympathyFragment mutualLikes = new SympathyFragment();
                mutualLikes.setMode(SympathyFragment.MODE_MUTUAL);
                addFragment(mutualLikes, SYMP_TAG, false);
            }
        });
        findViewById(R.id.home_lightning_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(new KarmaRulezFragment(), KarmaRulezFragment.class.getName(), false);
            }
        });

        // Built once so that its callers can tell by its status whether a logout already started.
        logoutTask = new LPAsyncTask<Void, Void, LPResponse>(this) {
            // Long polling stops before the server logout, and the app status, database, maps and
            // push counters are reset after it, all on the worker thread.
            @Override
            protected LPResponse doInBackground(Void... params) {
                LPApplication app = LPApplication.getInstance();
                app.stopLongPollingClientService();
                LPResponse response = app.getAccountService().logoutUser();
                app.setApplicationStatus(LPApplication.APP_STATUS_INIT);
                LPApplication.clearDBandMaps();
                LPApplication.clearPushCounterData();
                return response;
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                // Back on the UI thread every notification is cancelled, the splash screen opens
                // and this activity finishes, whatever the server answered.
                super.onPostExecute(response);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                startActivity(LPApplication.getInstance().getSplashIntent());
                finish();
            }
        };
        logoutTask.setCancelable(false);

        // Counters start from the stored user and long polling updates them later; with no user
        // the static values stay as they were.
        User user = LPApplication.getInstance().getAccountService().getUser();
        if (user != null) {
            newmess = user.newMessagesCount;
            newsymp = user.newLikesCount;
            newviews = user.lookTotalCount;
        }
        Bundle extras = getIntent().getExtras();
        // Missing keys give false, 0 and null, so a plain launch opens no push.
        if (extras != null) {
            isStartedFromNotification = extras.getBoolean("isStartedFromNotification");
            pushType = extras.getInt("type");
            pushLogin = extras.getString("sender");
            deeplink = extras.getString("deeplink");
        }

        // screens the system restored keep their order; otherwise the dating game comes first
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            // Only BaseFragment instances join the stack, in the order the fragment manager
            // returns them, and the last one becomes the top screen.
            if (restored instanceof BaseFragment) {
                stack.add((BaseFragment) restored);
            }
        }
        if (stack.isEmpty()) {
            // A fresh start opens the dating game, which as a main screen replaces the empty stack
            // and sets fragment.
            showMainScreen(Constants.ACTION_DATING_GAME);
        } else {
            fragment = stack.get(stack.size() - 1);
        }
        // Runs after the menu items were added, since it writes into child i of the bottom menu.
        recreateMenuIndicator();

        LPApplication.getInstance().getLongPollingObservable().addObserver(this);
        // Long polling then feeds update() with the counters and events.
        LPApplication.getInstance().startLongPollingClientService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The push counters are reset each time the activity comes to the front.
        LPApplication.clearPushCounterData();
        stateHandler.setResumed(true);
        // The flag is cleared before opening, so a later resume does not open the same push again.
        if (isStartedFromNotification) {
            isStartedFromNotification = false;
            openFromPush();
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so work handed to stateHandler from here on waits for the next
        // resume.
        stateHandler.setResumed(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Without this the observable would keep calling a destroyed activity.
        LPApplication.getInstance().getLongPollingObservable().deleteObserver(this);
        if (instance == this) {
            instance = null;
            fragment = null;
            currentInflatedRoot = null;
            LPApplication.getInstance().setUserHomeActivity(null);
        }
        super.onDestroy();
    }

    /**
     * Long polling changed the counters; new messages of the contact whose chat is on top (stored
     * by LongPollingObservable) join that chat.
     */
    @Override
    public void update(Observable observable, final Object data) {
        // Observable calls its observers on the thread that notifies them, so the view work is
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recreateMenuIndicator();
                JSONArray events = ((JSONObject) data).optJSONArray("events");
                // Events are read only while the top screen is an open chat; data must be a
                // JSONObject, and without "events" only the counters refresh.
                for (int i = 0; events != null && fragment instanceof CurrentChatFragment && i < events.length(); i++) {
                    CurrentChatFragment chat = (CurrentChatFragment) fragment;
                    JSONObject event = events.optJSONObject(i);
                    JSONObject message = event.optJSONObject("message");
                    // Events of other logins are skipped; the message is looked up in the database
                    // by contact id and muid, and an event whose message is not stored adds
                    // nothing.
                    if (message != null && chat.getOtherUser().login.equals(event.optString("login"))) {
                        ChatMessage msg = new Select().from(ChatMessage.class).where("otherUser = ? and muid = ?",
                                chat.getOtherUser().getId(), message.optLong("muid")).executeSingle();
                        if (msg != null) {
                            msg.initORM();
                            chat.getCurrentChatAdapter().addMessage(msg);
                            chat.scrollToNewMessage();
                        }
                    }
                }
            }
        });
    }

    /**
     * The result of a Play purchase goes to the billing helper, any other to the screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no billing helper, or one that does not take this request code, the result goes to
        // the super method, which passes it to the fragment that asked for it, such as the photo
        // upload screen.
        if (LPApplication.mHelper == null || !LPApplication.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new configuration and orientation are stored in the app before the super call.
        LPApplication.currentConfig = newConfig;
        LPApplication.currentOrientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows newFragment on top of the current screen, under tag. A main screen (isRootFragment), or
     * clearStack, replaces all screens instead.
     */
    public static void addFragment(BaseFragment newFragment, String tag, boolean clearStack) {
        // Does nothing while no activity is alive, for example after onDestroy and before the next
        // onCreate.
        if (instance != null) {
            instance.showFragment(newFragment, tag, clearStack || newFragment.isRootFragment);
        }
    }

    private void showFragment(BaseFragment newFragment, String tag, boolean clearStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // When clearing, every old screen gets cleanUp() and is removed in this transaction, and
        // the bottom menu label of the new screen's class turns pink while the others turn black;
        // a class not in MAIN_SCREENS leaves all of them black.
        if (clearStack) {
            for (BaseFragment old : stack) {
                old.cleanUp();
                transaction.remove(old);
            }
            stack.clear();
            for (int i = 0; i < MAIN_SCREENS.length; i++) {
                ((TextView) ((ViewGroup) bottomMenuView).getChildAt(i).findViewById(R.id.home_menu_label)).setTextColor(
                        getResources().getColor(MAIN_SCREENS[i] == newFragment.getClass() ? R.color.pink_main_color : R.color.black));
            }
        } else if (!stack.isEmpty()) {
            // Otherwise the old top is hidden rather than removed, so back can show it again as it
            // was.
            transaction.hide(stack.get(stack.size() - 1));
        }
        // commitAllowingStateLoss lets navigation run after the state was saved, for example from
        // a popup or a push; the stack and fragment change at once, while the transaction itself
        // runs later.
        transaction.add(R.id.home_frame, newFragment, tag).commitAllowingStateLoss();
        stack.add(newFragment);
        fragment = newFragment;
        // The chrome is reset before onInitEvent, so what the new screen sets there stays in
        // place.
        applyChrome(newFragment);
        newFragment.onInitEvent();
    }

    private void showMainScreen(int action) {
        // A tap on the main screen that is already shown alone does nothing: with the stack
        // [DatingsFragment] and ACTION_DATING_GAME it returns at once.
        if (stack.size() == 1 && stack.get(0).getClass() == MAIN_SCREENS[action]) {
            return;
        }
        BaseFragment screen;
        // Any action other than the four named ones builds the messages screen.
        switch (action) {
            case Constants.ACTION_MEETS:
                screen = new MeetingListFragment();
                break;
            case Constants.ACTION_DATING_GAME:
                screen = new DatingsFragment();
                break;
            case Constants.ACTION_GEO_CHATS:
                screen = new GeoChatFragment();
                break;
            case Constants.ACTION_EVENT_LIST:
                screen = new FriendFeedFragment();
                break;
            default:
                screen = new MessagesFragment();
                break;
        }
        // The messages screen is tagged with MESSAGES_TAG and the others with their class name;
        // the stack is always cleared.
        addFragment(screen, action == Constants.ACTION_MESSAGES ? MESSAGES_TAG : MAIN_SCREENS[action].getName(), true);
    }

    /**
     * The toolbar and menus a screen gets unless its own setup changes them.
     */
    private void applyChrome(BaseFragment screen) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(!screen.isRootFragment);
        actionBar.setDisplayShowTitleEnabled(true);
        // Only main screens show the bottom menu, and only other screens get the up arrow.
        bottomMenuView.setVisibility(screen.isRootFragment ? View.VISIBLE : View.GONE);
        // The counters are hidden on each screen change.
        crushesAndLightning.setVisibility(View.GONE);
        // The top padding equals the toolbar height, so the content starts below the toolbar.
        frame.setPadding(0, LPApplication.getInstance().getActionBarHeight(), 0, 0);
        // Rebuilds the options menu, which onCreateOptionsMenu fills from the screen on top.
        supportInvalidateOptionsMenu();
    }

    /**
     * Closes the screen on top and shows the one below it; on a main screen the app is left.
     */
    @Override
    public void onBackPressed() {
        // With one screen or none, back falls to the system default, which leaves the app.
        if (stack.size() <= 1) {
            super.onBackPressed();
            return;
        }
        BaseFragment closed = stack.remove(stack.size() - 1);
        BaseFragment below = stack.get(stack.size() - 1);
        closed.cleanUp();
        // Removal and showing happen in one transaction; showFragment() had hidden the screen
        // below.
        getSupportFragmentManager().beginTransaction().remove(closed).show(below).commitAllowingStateLoss();
        if (closed instanceof OtherUserProfileFragment && fireBaseIndexingAction != null) {
            FirebaseUserActions.getInstance().end(fireBaseIndexingAction);
            fireBaseIndexingAction = null;
        }
        // Each back resets the orientation to the remembered one, undoing one that a closed screen
        // set through setRequestedOrientation(orientation, false).
        setRequestedOrientation(LPApplication.currentRequestedOrientation);

        // The screen below learns which tag was closed, and gets item clicks back, such as
        // GeoChatFragment's tap guard that was turned off before the child opened.
        below.previousFragmentTAG = closed.getTag();
        below.setAllowItemClick(true);
        applyChrome(below);
        below.onBackEvent();
        // Moved to the screen below only after its onBackEvent has run.
        fragment = below;
    }

    /**
     * The same as the toolbar's back arrow.
     */
    public void backButtonPress(View view) {
        onBackPressed();
    }

    /**
     * Sets the orientation; with remember it is also the one restored when a screen is closed.
     */
    public void setRequestedOrientation(int orientation, boolean remember) {
        // Only with remember does onBackPressed restore this orientation later.
        if (remember) {
            LPApplication.currentRequestedOrientation = orientation;
        }
        setRequestedOrientation(orientation);
    }

    /**
     * The title and the menu items come from the screen on top.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // If the top fragment is not a BaseFragment, the title and items stay as they were.
        if (fragment instanceof BaseFragment) {
            String title = ((BaseFragment) fragment).getActionBarTitle();
            // A null title shows an empty one.
            getSupportActionBar().setTitle(title != null ? title : "");
            ((BaseFragment) fragment).onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow works the same as back.
        if (item.getItemId() == android.R.id.home) {
            backButtonPress(null);
            return true;
        }
        // The activity gets the item first, then the top screen; the result is false when neither
        // takes it.
        return super.onOptionsItemSelected(item) || (fragment != null && fragment.onOptionsItemSelected(item));
    }

    /**
     * Shows the counters of new events on the bottom menu and the toolbar.
     */
    public void recreateMenuIndicator() {
        User user = LPApplication.getInstance().getAccountService().getUser();
        // Badges in menu order: item 0 always has 0, so it never shows a badge; items 1 to 4 get
        // new likes, the user's new geo chat messages, profile views and new messages. With
        // newsymp at 3, item 1 shows "3".
        int[] counts = {0, newsymp, user != null ? user.newGeoMessagesCount : 0, newviews, newmess};
        for (int i = 0; i < counts.length; i++) {
            TextView badge = (TextView) ((ViewGroup) bottomMenuView).getChildAt(i).findViewById(R.id.home_menu_badge);
            badge.setText(String.valueOf(counts[i]));
            // A count of zero or less hides the badge.
            badge.setVisibility(counts[i] > 0 ? View.VISIBLE : View.GONE);
        }
        setCrushCounter();
    }

    /**
     * New mutual likes and the karma, shown on the toolbar of the dating screens.
     */
    public void setCrushCounter() {
        // Without a user both counters show 0.
        User user = LPApplication.getInstance().getAccountService().getUser();
        ((TextView) crushesAndLightning.findViewById(R.id.home_crushes_count)).setText(String.valueOf(user != null ? user.newMatchesLikesCount : 0));
        ((TextView) crushesAndLightning.findViewById(R.id.home_lightning_count)).setText(String.valueOf(user != null ? user.karma : 0));
    }

    private void openFromPush() {
        // The link is taken and cleared first, so it opens only once, and a link wins over the
        // push type.
        String link = deeplink;
        deeplink = null;
        if (link != null) {
            openDeepLink(Uri.parse(link));
            return;
        }
        // An unknown type, or a message or single-like push without a sender, opens nothing.
        switch (pushType) {
            case LPApplication.PUSH_TYPE_MESSAGE:
                if (pushLogin != null) {
                    openChat(pushLogin);
                }
                break;
            case LPApplication.PUSH_TYPE_LIKES:
                openSympathy(SympathyFragment.MODE_I_LIKED);
                break;
            case LPApplication.PUSH_TYPE_SINGLE_LIKES:
                if (pushLogin != null) {
                    openProfile(pushLogin);
                }
                break;
            case LPApplication.PUSH_TYPE_VIEWS:
                addFragment(new ViewsFragment(), VIEWS_TAG, false);
                break;
            case LPApplication.PUSH_TYPE_GEO_CHAT_NEW_CHAT:
            case LPApplication.PUSH_TYPE_GEO_CHAT_NEW_MESSAGE:
                showMainScreen(Constants.ACTION_GEO_CHATS);
                break;
            case LPApplication.PUSH_TYPE_MEETING:
                showMainScreen(Constants.ACTION_EVENT_LIST);
                break;
            default:
                break;
        }
    }

    /**
     * Links look like scheme://node/edge?field=value: user/view|page|photos?login=… opens a profile,
     * user/messages?login=… a chat, user/…?entry=likes|likes_their|likes_mutual|looks|contacts|
     * contacts_favorites|near a list, chat/… the geo chats, action/view?entry=game|premium|trial|up
     * the game or a purchase.
     */
    private void openDeepLink(Uri link) {
        // The host is the node and the last path segment the edge; login and entry come from the
        // query.
        String node = link.getHost();
        String login = link.getQueryParameter(LPApplication.DEEP_LINK_FIELD_LOGIN);
        String entry = link.getQueryParameter(LPApplication.DEEP_LINK_FIELD_ENTRY);
        if (LPApplication.DEEP_LINK_NODE_USER.equals(node)) {
            // A login wins over entry: an edge equal to DEEP_LINK_EDGE_MESSAGES opens the chat,
            // any other edge opens the profile.
            if (login != null) {
                if (LPApplication.DEEP_LINK_EDGE_MESSAGES.equals(link.getLastPathSegment())) {
                    openChat(login);
                } else {
                    openProfile(login);
                }
            } else if (LPApplication.DEEP_LINK_ENTRY_USER_LIKES_MUTUAL.equals(entry)) {
                openSympathy(SympathyFragment.MODE_MUTUAL);
            } else if (LPApplication.DEEP_LINK_ENTRY_USER_LIKES.equals(entry) || LPApplication.DEEP_LINK_ENTRY_USER_LIKES_THEIR.equals(entry)) {
                openSympathy(SympathyFragment.MODE_I_LIKED);
            } else if (LPApplication.DEEP_LINK_ENTRY_USER_LOOKS.equals(entry)) {
                addFragment(new ViewsFragment(), VIEWS_TAG, false);
            } else if (LPApplication.DEEP_LINK_ENTRY_USER_CONTACTS.equals(entry) || LPApplication.DEEP_LINK_ENTRY_USER_CONTACTS_FAV.equals(entry)) {
                showMainScreen(Constants.ACTION_MESSAGES);
            } else if (LPApplication.DEEP_LINK_ENTRY_USER_LIKES_NEAR.equals(entry)) {
                showMainScreen(Constants.ACTION_MEETS);
            }
        } else if (LPApplication.DEEP_LINK_NODE_CHAT.equals(node)) {
            showMainScreen(Constants.ACTION_GEO_CHATS);
        } else if (LPApplication.DEEP_LINK_NODE_ACTION.equals(node)) {
            // An unknown node or entry does nothing.
            if (LPApplication.DEEP_LINK_ACTION_VIEW_TYPE_GAME.equals(entry)) {
                showMainScreen(Constants.ACTION_DATING_GAME);
            } else if (LPApplication.DEEP_LINK_ACTION_VIEW_TYPE_PREMIUM.equals(entry)) {
                buyPremium.run();
            } else if (LPApplication.DEEP_LINK_ACTION_VIEW_TYPE_TRIAL.equals(entry)) {
                LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite_trial", new ArrayList<NameValuePair>());
            } else if (LPApplication.DEEP_LINK_ACTION_VIEW_TYPE_UP.equals(entry)) {
                LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "meeting_up", new ArrayList<NameValuePair>());
            }
        }
    }

    /**
     * A user known only by login; the screens load the rest.
     */
    private static OtherUser userByLogin(String login) {
        OtherUser user = new OtherUser();
        // Only login is filled in, through a JSONObject built from a one-entry map.
        user.updateUserData(new JSONObject(Collections.singletonMap("login", login)));
        return user;
    }

    private void openProfile(String login) {
        OtherUserProfileFragment profile = new OtherUserProfileFragment();
        profile.setUser(userByLogin(login));
        addFragment(profile, OtherUserProfileFragment.class.getName(), false);
    }

    private void openChat(String login) {
        MessagesFragment messages = new MessagesFragment();
        // Opens the messages screen straight on the chat with this user.
        messages.setMode(Constants.MODE_OPEN_CHAT);
        messages.setOtherUser(userByLogin(login));
        addFragment(messages, MESSAGES_TAG, false);
    }

    private void openSympathy(int mode) {
        SympathyFragment sympathy = new SympathyFragment();
        sympathy.setMode(mode);
        addFragment(sympathy, SYMP_TAG, false);
    }

    /**
     * Saves an edited profile: the changed profile blocks, and the main data and the settings
     * (fields of User, not blocks) as the blocks "main" and "settings" when they changed. Blocking;
     * the changed flags of the parts the server took are cleared, and the profile's flag once
     * nothing is left unsaved.
     */
    public synchronized void saveProfileSync() {
        // Nothing is sent without a user, or while the app records no unsaved change.
        User user = LPApplication.getInstance().getAccountService().getUser();
        if (user == null || !LPApplication.getInstance().isProfileChanged()) {
            return;
        }
        // Iterates over a copy of the blocks, so the loop does not see changes made to the map
        // while blocks are saved.
        for (UserBlock block : new ArrayList<UserBlock>(user.getBlocksMap().values())) {
            if (block.isChanged()) {
                // Whether the block's flag clears is up to editBlock; the recount below reads the
                // flags afterwards.
                LPApplication.getInstance().getAccountService().editBlock(block);
            }
        }
        if (user.mainBlockIsChanged) {
            ArrayList<BasicNameValuePair> main = new ArrayList<BasicNameValuePair>();
            main.add(new BasicNameValuePair("block", "main"));
            main.add(new BasicNameValuePair("name", user.name));
            // Birth goes only when not empty; the location goes only when a city is set (cityId
            // not 0), and then country, region and city go together.
            if (user.birth != null && !user.birth.isEmpty()) {
                main.add(new BasicNameValuePair("birth", user.birth));
            }
            if (user.cityId != 0) {
                main.add(new BasicNameValuePair("country", String.valueOf(user.countryId)));
                main.add(new BasicNameValuePair("region", String.valueOf(user.regionId)));
                main.add(new BasicNameValuePair("city", String.valueOf(user.cityId)));
            }
            // The flag clears only on success, so a failed save stays pending for the next call.
            if (LPApplication.getInstance().getAccountService().httpRequestWrapper("a-editblock/", main, true).ok) {
                user.mainBlockIsChanged = false;
            }
        }
        if (user.settingsBlockIsChanged) {
            ArrayList<BasicNameValuePair> settings = new ArrayList<BasicNameValuePair>();
            settings.add(new BasicNameValuePair("block", "settings"));
            settings.add(new BasicNameValuePair("pushnotify", String.valueOf(user.pushNotifyFlags)));
            settings.add(new BasicNameValuePair("pushsound", String.valueOf(user.pushSoundFlags)));
            settings.add(new BasicNameValuePair("pushbegin", String.valueOf(user.pushReceiveStartTime)));
            settings.add(new BasicNameValuePair("pushend", String.valueOf(user.pushReceiveEndTime)));
            settings.add(new BasicNameValuePair("keeponline", String.valueOf(user.keepOnlineInHours)));
            settings.add(new BasicNameValuePair("emailnotify", String.valueOf(user.emailNotifyFlags)));
            settings.add(new BasicNameValuePair("emailscribe", String.valueOf(user.emailSubscribeFlags)));
            if (LPApplication.getInstance().getAccountService().httpRequestWrapper("a-editblock/", settings, true).ok) {
                user.settingsBlockIsChanged = false;
            }
        }
        // The profile flag stays set while any part is unsaved: if main is saved but settings
        // fail, it stays true.
        boolean unsaved = user.mainBlockIsChanged || user.settingsBlockIsChanged;
        for (UserBlock block : user.getBlocksMap().values()) {
            unsaved |= block.isChanged();
        }
        LPApplication.getInstance().setProfileIsChanged(unsaved);
        // The user is stored locally on every path that gets this far, even when parts failed.
        user.saveUser();
    }

    /**
     * Sends, after delay ms, the messages that wait unsent (e.g. the one released by an ad view).
     */
    public void sendPendingMessages(final int delay) {
        new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                // Sleeps on the worker thread, so the UI is not blocked.
                SystemClock.sleep(delay);
                // Pending means not sent, not being sent and no restriction shown.
                List<ChatMessage> pending = new Select().from(ChatMessage.class)
                        .where("sent = ? and sendInProgress = ? and showRestrictions = ?", false, false, false).execute();
                for (ChatMessage msg : pending) {
                    LPResponse result = LPApplication.getInstance().getAccountService().sendMessage(msg.otherUser.login, msg, null, null);
                    if (result.ok) {
                        synchronized (sendMessageLock) {
                            // Time, mid and muid are taken from the answer only when present;
                            // otherwise the local values stay.
                            msg.timestamp = result.jsResponse.optLong("time", msg.timestamp);
                            msg.mid = result.jsResponse.optLong("mid", msg.mid);
                            msg.muid = result.jsResponse.optLong("muid", msg.muid);
                            msg.sent = true;
                            msg.save();
                            messageWasSended = true;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Afterwards the chat screen, looked up by its class-name tag, is refreshed if it
                // exists.
                Fragment chat = getSupportFragmentManager().findFragmentByTag(CurrentChatFragment.class.getName());
                if (chat != null) {
                    ((CurrentChatFragment) chat).refresh();
                }
            }
        }.executeInThreadPool();
    }

    public LPPopupWindow showFullScreenPopup(int viewGroupId, int layoutId, View viewEdit, PopupWindow.OnDismissListener dismissListener) {
        return LPApplication.getInstance().showFullScreenPopup(this, viewGroupId, layoutId, viewEdit, dismissListener);
    }

    /**
     * Asks for the code of the captcha picture cappic and sends the chat message with it in place of its unsent
     * copy, which leaves the chat and the database.
     */
    public void showCaptchaPopup(final CurrentChatFragment chat, final String cappic, final String capserv, final String login,
                                 final ChatMessage msg, final ArrayList<AbstractAttach> attachList) {
        captchaIsShowingNow = true;
        // However the popup is dismissed, this clears the captcha flag and the app's current-popup
        // fields.
        final LPPopupWindow popup = showFullScreenPopup(R.id.captcha_layout, R.layout.popup_captcha, null, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                captchaIsShowingNow = false;
                LPApplication.popupWindowInProgress = false;
                LPApplication.currentPopupWindow = null;
            }
        });
        // The picture, the code field and the OK button are bound in the popup's configuration
        // listener.
        popup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
            @Override
            public void onConfigurationChanged() {
                View view = popup.getContentView();
                final EditText code = (EditText) view.findViewById(R.id.activity_captcha_code);
                // The progress indicator is hidden before the picture starts to load.
                view.findViewById(R.id.captcha_image_loader_progress).setVisibility(View.GONE);
                Glide.with(UserHomeActivity.this).load(cappic).into((ImageView) view.findViewById(R.id.activity_captcha_picture));
                view.findViewById(R.id.activity_captcha_btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String enteredCode = code.getText().toString().trim();
                        // An empty code keeps the popup open and shows a toast.
                        if (enteredCode.isEmpty()) {
                            LPApplication.getInstance().showToast(R.string.err_missed_code, Toast.LENGTH_LONG);
                            return;
                        }
                        popup.dismiss();
                        // The unsent copy leaves the database and, by its muid, the chat list
                        // before the text and attachments are sent again with the captcha server
                        // and code.
                        msg.delete();
                        chat.getCurrentChatAdapter().removeItem(msg.muid);
                        chat.sendMessage(capserv, enteredCode, login, msg.message, attachList);
                    }
                });
            }
        });
        popup.show();
    }

    public boolean isCaptchaIsShowingNow() {
        return captchaIsShowingNow;
    }

    public void setCaptchaIsShowingNow(boolean captchaIsShowingNow) {
        this.captchaIsShowingNow = captchaIsShowingNow;
    }

    public void showGreetingsPopup() {
        // The first entry is marked done before the popup shows.
        Settings.setFirstEntry(false);
        showInfoPopup(getString(R.string.str_home_greeting_title), getString(R.string.str_home_greeting_text), R.string.str_home_ok, null);
    }

    /**
     * @param timeNextLike when likes come back, in epoch seconds, or null when unknown
     */
    public void showPopupNoMoreLikes(User user, String timeNextLike) {
        // Premium users get only an OK button; others get a get-premium button that runs
        // buyPremium.
        boolean premium = user != null && user.isStar;
        String text = getString(R.string.str_home_no_more_likes);
        if (timeNextLike != null) {
            // timeNextLike is in seconds and is multiplied by 1000 for milliseconds: "60" becomes
            // 60000 ms.
            text += " " + getString(R.string.str_home_next_likes_at, DateUtils.formatDateTime(this,
                    Long.parseLong(timeNextLike) * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        }
        showInfoPopup("", text,
                premium ? R.string.str_home_ok : R.string.str_home_get_premium, premium ? null : buyPremium);
    }

    public void showMutualSympathyPopup(final OtherUser user) {
        showInfoPopup(getString(R.string.str_home_mutual_like_title), getString(R.string.str_home_mutual_like_text, user.name),
                R.string.str_home_write_message, new Runnable() {
                    @Override
                    public void run() {
                        CurrentChatFragment chat = new CurrentChatFragment();
                        chat.setOtherUser(user);
                        // The button opens a chat with the user who liked back, on top of the
                        // current screen.
                        addFragment(chat, CurrentChatFragment.class.getName(), false);
                    }
                });
    }

    public void showChatIsBlockedPopup(OtherUser user) {
        showInfoPopup("", getString(R.string.str_home_chat_blocked, user.name), R.string.str_home_get_premium, buyPremium);
    }

    public void showVote() {
        showInfoPopup(getString(R.string.str_home_vote_title), getString(R.string.str_home_vote_text), R.string.str_home_vote_rate, new Runnable() {
            @Override
            public void run() {
                // The vote is marked done before the store opens, even when no app can open the
                // store link.
                Settings.setVoteStatus(Settings.VOTE_STATUS_ALREADY_VOTED);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // no store app on this device
                }
            }
        });
    }

    /**
     * A popup with a title, a text, a button that closes it and runs action, and a close button.
     */
    private void showInfoPopup(final String title, final String text, final int buttonText, final Runnable action) {
        // The popup goes into the same captcha_layout container that the captcha popup uses.
        final LPPopupWindow popup = LPApplication.getInstance().showPopup(this, R.id.captcha_layout, R.layout.popup_home_info, null, null);
        popup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
            @Override
            public void onConfigurationChanged() {
                View view = popup.getContentView();
                ((TextView) view.findViewById(R.id.home_popup_title)).setText(title);
                ((TextView) view.findViewById(R.id.home_popup_text)).setText(text);
                Button button = (Button) view.findViewById(R.id.home_popup_button);
                button.setText(buttonText);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed first, then action runs.
                        popup.dismiss();
                        if (action != null) {
                            action.run();
                        }
                    }
                });
            }
        });
        popup.show();
    }

    /**
     * Runs UI work at once while the activity is in front, otherwise when it comes back.
     */
    public static class StateHandler {
        /**
         * Work held back while paused; it runs in order on the next resume.
         */
        private final ArrayList<Runnable> waiting = new ArrayList<Runnable>();
        private boolean resumed;

        public void run(Runnable runnable) {
            if (resumed) {
                runnable.run();
            } else {
                waiting.add(runnable);
            }
        }

        void setResumed(boolean resumed) {
            this.resumed = resumed;
            if (resumed) {
                // A copy is iterated so the list can change while the runnables run; the list is
                // cleared afterwards.
                for (Runnable runnable : new ArrayList<Runnable>(waiting)) {
                    runnable.run();
                }
                waiting.clear();
            }
        }
    }
}
