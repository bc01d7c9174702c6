/*
 * Shows another member's profile: a square photo pager with page dots, a header with name, age,
 * zodiac, location and status, attribute rows, interest tags, like and chat buttons, a popup menu
 * for favourite, block and complaint, and a meeting-subscription button. The caller sets mode,
 * then the user, then the parent fragment before the view is built, because setUser branches on
 * mode and onCreateView hands mode and parent to the photo adapter. onCreateView starts background
 * loads of the profile and the meeting, binds the views and fills them from the user it already
 * has. Each task later refreshes its part of the screen. The user field is shared by every task
 * and click handler, and in mode 6 server loads, database lookups, the menu, like and chat are all
 * skipped.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.adapter.ProfilePhotoViewPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.IndexingService;
import ru.zendavex.data.Album;
import ru.zendavex.data.Interest.Interest;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.manager.sympathy.IManagerSympathyCallback;
import ru.zendavex.manager.sympathy.SympathyManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;
import ru.zendavex.view.LPViewPager;
import ru.zendavex.view.TagGroup;

/**
 * Extends BaseFragment, which supplies the root view, the preDrawListener field and the hooks
 * overridden here (updateUI, onBackEvent, cleanUp, getActionBarTitle); the item-click gate used by
 * the like and chat buttons is also reached through it.
 */
public class OtherUserProfileFragment extends BaseFragment {
    public static final String TAG = OtherUserProfileFragment.class.getSimpleName();
    public static final int MENU_ID_POPUP_MENU = 1;

    /**
     * Screen width in pixels, read once when the class loads; it is used as both width and height
     * of the photo pager, so the gallery is a square as wide as the screen.
     */
    public static int avatarSize;
    /**
     * Copied from avatarSize on every onCreateView.
     */
    private int PROFILE_HEIGHT_THRESHOLD;

    private ImageView menuButton;
    private LinearLayout btnChat;
    private ImageView btnChatImage;
    private View btnChatContainer;
    private View header;
    private ImageButton btnLike;
    LPViewPager photoPager;

    private AbstractUser user;
    private Album allPhotos;
    private int photosNumber;
    /**
     * Starts at 2 until setMode or a saved bundle replaces it; the code compares it with 1 (chat
     * hidden), 3 (different analytics event), 6 (offline display with no loads or storage) and 7
     * (mutual-like check after loading).
     */
    private int mode = 2;
    ProfilePhotoViewPagerAdapter userAlbumPhotoAdapter;
    private TextView[] dots;
    private LinearLayout dotsLayout;
    /**
     * True while a like vote or a favourite/block request is in flight; the like button ignores
     * clicks while it is set.
     */
    private boolean busyNow;
    /**
     * Holding activity, taken in onCreateView; it is null before the view is first created.
     */
    private Activity mContext;
    private TagGroup mTagGroup;
    private View mTagGroupContainer;
    /**
     * Rebuilt from user.interestList on each successful interests load and handed to the tag
     * group.
     */
    private List<String> interestNameList = new ArrayList<>();
    private Button meetUser;

    // Данные для текущей встречи
    private int currentMeetingId = 0;
    /**
     * Meeting type, used as an index into the meeting_data string array and as the suffix of the
     * icon resource name.
     */
    private int currentMeetingType = 0;
    /**
     * Answer status read from the server after a meeting is found; 0 also results when the reply
     * has no status field.
     */
    private int currentMeetingAnswerStatus = 0;
    /**
     * Passed to the photo adapter when the view is built, and told about each like when it is a
     * DatingsFragment.
     */
    private BaseFragment parentFragment;

    static {
        // Runs when the class is first used, so the application instance and its display metrics
        // must already exist.
        avatarSize = LPApplication.getInstance().displayMetrics.widthPixels;
    }

    public OtherUserProfileFragment(){
        allPhotos = new Album(false);
    }

    /**
     * Call order in this method matters: initButtons must come before updateUI because the header
     * code tints btnLike and the interests task fills mTagGroup, both of which initButtons looks
     * up.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        PROFILE_HEIGHT_THRESHOLD = avatarSize;

        Log.e(TAG, "onCreateView");

        // The current mode field is tested before it is restored, so after recreation the default
        // value decides; the restore runs only when no user was set from outside. If the stored
        // row is gone, user stays null but mode is still read back.
        if (mode != 6 && savedInstanceState != null && savedInstanceState.containsKey("other_user_id") && user == null) {
            // The key holds the database row id written by onSaveInstanceState; 0 is the fallback
            // when the long is absent.
            OtherUser otherUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
            if (otherUser != null) {
                // Same preparation setUser applies to rows read from the database before they are
                // used.
                otherUser.initORMData();
                user = otherUser;
            }
            mode = savedInstanceState.getInt("mode");
        }

        if (mode != 6){
            // Begins the network refresh before the layout exists; when it completes it calls
            // updateUI and updatePhotoUI, which redraw the header and gallery.
            loadUserProfile();
        }

        root = inflater.inflate(R.layout.fragment_other_user_profile, null);
        mContext = getActivity();

        // Published so the activity can reach this screen's view tree.
        UserHomeActivity.currentInflatedRoot = root;

        photoPager = (LPViewPager) root.findViewById(R.id.user_album);
        // The adapter is built here with the current mode and parent fragment, so setMode and
        // setParentFragment have no effect on it once the view exists.
        userAlbumPhotoAdapter = new ProfilePhotoViewPagerAdapter( mContext, parentFragment, photoPager, R.drawable.img_upload_photo_stub, mode);
        // Width and height both equal the screen width, making each photo page square.
        photoPager.getLayoutParams().width = avatarSize;
        photoPager.getLayoutParams().height = avatarSize;
        photoPager.setAdapter(userAlbumPhotoAdapter);

        dotsLayout = (LinearLayout) root.findViewById(R.id.layoutDots);

        //Создаем слушалку для фотопейджера
        ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds all dots so only the newly selected page is coloured.
                setupBottomDots(userAlbumPhotoAdapter.getCount(), position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
        //Добавляем ее к фотопейджеру
        photoPager.addOnPageChangeListener(viewPagerPageChangeListener);

        meetUser = (Button) root.findViewById(R.id.meet_user_btn);
        // The meeting block stays as laid out unless the check finds a meeting; mode 6 never
        // queries.
        if(mode!=6) checkCurrentMeeting();

        // Reads user.mainAlbum directly, so a user must be set (or restored above) before the view
        // is created.
        updatePhotoUI();

        initButtons();
        updateUI();
        // Only the analytics event name depends on mode 3; the rest of the screen is identical.
        if (mode == 3){
            LPApplication.sendFireBaseEvent("game_show_extend_profile", null);
        } else {
            LPApplication.sendFireBaseEvent("profile_show_main", null);
        }

        return root;
    }

    /**
     * Asks the server for meetings involving this user's login, takes only the first entry, then
     * fetches this account's answer status for it. The returned response is the status reply when
     * a meeting was found and the meeting-list reply otherwise, so onPostExecute's ok flag
     * reflects whichever call ran last. A failed status call leaves the status field unchanged,
     * but its ok flag is false, so nothing is shown.
     */
    private void checkCurrentMeeting(){
        new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }
            @Override
            protected LPResponse doInBackground(Void... params) {
                LPResponse response = LPApplication.getInstance().getAccountService().getUserMeeting(user.login);
                // optJSONArray yields null when the key is missing, which the next check treats as
                // no meeting.
                JSONArray meetings = response.jsResponse.optJSONArray("meetings");
                if(meetings!=null && meetings.length()!=0){
                    JSONObject jMeeting = meetings.optJSONObject(0);
                    if (jMeeting!=null){

                        // optInt gives 0 for a missing id, and onPostExecute shows the block only
                        // for ids above 0.
                        currentMeetingId = jMeeting.optInt("id");
                        currentMeetingType = jMeeting.optInt("type");
                        response = LPApplication.getInstance().getAccountService().getMyAnswerStatus(String.valueOf(currentMeetingId));
                        if (response.ok){
                            // A missing status reads as 0, which offers subscribing.
                            currentMeetingAnswerStatus = response.jsResponse.optInt("status", 0);
                            Log.d(TAG, "currentMeetingAnswerStatus = " + currentMeetingAnswerStatus);
                        }
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                Log.v("TEST", "currentMeetingId:" + currentMeetingId);
                // isAdded keeps getResources and getActivity from being called after the fragment
                // has left its activity while the request was running.
                if(response.ok && currentMeetingId>0 && isAdded()) {
                    root.findViewById(R.id.meet_container).setVisibility(View.VISIBLE);


                    String[] meetingText = getResources().getStringArray(R.array.meeting_data);
                    // A type outside the array bounds still shows the container, but the icon and
                    // text keep their layout defaults.
                    if (currentMeetingType>=0 && currentMeetingType<meetingText.length){
                        ImageView meetIcon = (ImageView) root.findViewById(R.id.meet_icon);
                        // The drawable is looked up by name, for example type 2 gives
                        // meeting_icon_2, inside the package named by the
                        // package_name_for_resources string.
                        int imageResource = getActivity().getResources().getIdentifier("meeting_icon_"+currentMeetingType, "drawable",
                                getActivity().getResources().getString(R.string.package_name_for_resources));
                        meetIcon.setImageResource(imageResource);
                        TextView meetText = (TextView) root.findViewById(R.id.meet_text);
                        // The chosen array entry is lowercased and inserted into the formatted
                        // sentence.
                        meetText.setText(LPApplication.getInstance().getString(R.string.str_profile_want_to_meet_user, meetingText[currentMeetingType].toLowerCase()));
                    }

                    // Answer statuses 0 to 3 each set the button; any other value leaves it as
                    // laid out. Status 0 offers subscribing and status 2 offers unsubscribing. On
                    // success subscribing flips the button text without rereading the status, and
                    // unsubscribing rereads it, so the button offers subscribing again.
                    if (currentMeetingAnswerStatus == 0){
                        meetUser.setText(R.string.str_profile_meet_user);
                        // Enabled explicitly because the status-1 and status-3 branches disable
                        // the button on earlier runs of this check.
                        meetUser.setEnabled(true);
                        meetUser.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
                                    @Override
                                    protected void onPreExecute() {
                                        showDialog = false;
                                        super.onPreExecute();
                                    }
                                    @Override
                                    protected LPResponse doInBackground(Void... params) {
                                        return LPApplication.getInstance().getAccountService().subscribeMeeting(String.valueOf(currentMeetingId));
                                    }
                                    @Override
                                    protected void onPostExecute(LPResponse lpResponse) {
                                        super.onPostExecute(lpResponse);
                                        if (lpResponse.ok){
                                            meetUser.setText(R.string.str_profile_meet_user_status_1);
                                            meetUser.setEnabled(false);
                                        }
                                    }
                                }.executeInThreadPool();
                            }
                        });
                    } else if (currentMeetingAnswerStatus == 1){
                        meetUser.setText(R.string.str_profile_meet_user_status_1);
                        meetUser.setEnabled(false);
                    } else if (currentMeetingAnswerStatus == 2){
                        meetUser.setText(R.string.str_profile_meet_user_status_2);
                        meetUser.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
                                    @Override
                                    protected void onPreExecute() {
                                        showDialog = false;
                                        super.onPreExecute();
                                    }
                                    @Override
                                    protected LPResponse doInBackground(Void... params) {
                                        return LPApplication.getInstance().getAccountService().unsubscribeMeeting(String.valueOf(currentMeetingId));
                                    }
                                    @Override
                                    protected void onPostExecute(LPResponse lpResponse) {
                                        super.onPostExecute(lpResponse);
                                        if (lpResponse.ok){
                                            // Reruns the whole check, so the button text and
                                            // listener come from the server's new status.
                                            checkCurrentMeeting();
                                        }
                                    }
                                }.executeInThreadPool();
                            }
                        });
                    } else if (currentMeetingAnswerStatus == 3){
                        meetUser.setText(R.string.str_profile_meet_user_status_3);
                        meetUser.setEnabled(false);
                    }
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Loads the full profile, saves the user locally when that succeeds, then loads all albums
     * regardless. Only the album reply reaches onPostExecute, so a failed profile load with a good
     * album load still refreshes the screen.
     */
    public void loadUserProfile() {
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                LPResponse response = LPApplication.getInstance().getAccountService().loadOtherUserProfile(user);
                if (response.ok){
                    user.saveUser();
                }
                return LPApplication.getInstance().getAccountService().loadAllAlbum(user);
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                // Nothing is drawn if the user was cleared or the home activity is gone by the
                // time the reply arrives.
                if (response.ok && user != null && UserHomeActivity.getInstance() != null) {
                    // In mode 7 a viewer without the isStar flag may stay only when both like
                    // fields equal 1. For example ownLike 1 with usrLike 0 closes the screen and
                    // opens a payment flow. The cast assumes mode 7 is used only with OtherUser
                    // objects.
                    if (mode == 7
                            && !LPApplication.getInstance().getAccountService().getUser().isStar
                            && (((OtherUser)user).ownLike != 1 || ((OtherUser)user).usrLike != 1)) {
                        UserHomeActivity.getInstance().onBackPressed();

                        if (LPApplication.getInstance().getAccountService().getUser().isTrialSubscribeEnabled) {
                            // Statistics pairs sent with the trial request; the non-trial branch
                            // passes an empty list.
                            final ArrayList statParams = new ArrayList();
                            statParams.add(new BasicNameValuePair("origin", "view user profile"));
                            statParams.add(new BasicNameValuePair("event", "purchase"));

                            // A no-argument Handler binds to the looper of the calling thread, so
                            // the payment request runs as a later message, after onBackPressed has
                            // been handled.
                            Handler mHandler = new Handler();

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite_trial", statParams);
                                }
                            });

                            LPApplication.sendGoogleAnalyticsEvent("event", "promo", "elite_trial", null);
                            LPApplication.sendFireBaseEvent("trial_premium_promo", null);
                        } else {
                            final ArrayList statParams = new ArrayList();

                            Handler mHandler = new Handler();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", statParams);
                                }
                            });
                            LPApplication.sendFireBaseEvent("search_settings_block", null);
                            LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "3");
                        }
                        // The screen has been left, so the UI refresh below is skipped.
                        return;
                    }

                    updateUI();
                    updatePhotoUI();
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Fills the header, like button, attribute rows and interests from the current user; it does
     * nothing while user is null.
     */
    private void setUserInfo(final View inflatedMainView) {
        if (user == null) {
            return;
        }

        // By operator precedence a null name gives the placeholder alone; otherwise the trimmed
        // name, a comma and the age follow, e.g. name " X " with age 25 gives "X, 25". Mode 6
        // takes the age from getAge() instead of the age field.
        String textName = user.name == null ? "имя неизвестно" : user.name.trim() + ", " +
                (mode != 6 ? user.age : user.getAge());

        ((TextView)inflatedMainView.findViewById(R.id.profile_header_name)).setText(textName);
        ImageView ivZodiak = ((ImageView)inflatedMainView.findViewById(R.id.zodiac_icon));

        // Zero or negative means no sign; INVISIBLE keeps the icon's space in the row.
        if (user.zodiac > 0) {
            ivZodiak.setImageResource(user.getZodiacResId());
            ivZodiak.setVisibility(View.VISIBLE);
        } else {
            ivZodiak.setVisibility(View.INVISIBLE);
        }

        TextView tvLocation = (TextView)inflatedMainView.findViewById(R.id.location_tv);
        String distance = LPApplication.getInstance().getDistanceText(user.distance);
        // Joins city and distance with ", " only when both are present, and mode 6 never shows
        // distance. Examples: "City" with "5 km" gives "City, 5 km", an empty city gives "5 km",
        // mode 6 gives "City". cityName must be non-null here.
        tvLocation.setText(
                (user.cityName.isEmpty() ? "" : user.cityName +
                (mode == 6
                                || distance == null || distance.isEmpty() ?
                                "" :
                                ", ")) +
                            (mode == 6 || distance == null || distance.isEmpty() ? "" : distance));

        View statusContainer = inflatedMainView.findViewById(R.id.profile_header_status_text_container);
        TextView tvStatus = (TextView)inflatedMainView.findViewById(R.id.profile_header_status_text);
        String textStatus = "";
        // The status comes from the "selfwr" attribute of the user's "meet" block; a missing
        // block, missing attribute or empty value all leave it empty.
        if (user.getBlocksMap().get("meet")!=null && user.getBlocksMap().get("meet").getAttribut("selfwr")!=null && user.getBlocksMap().get("meet").getAttribut("selfwr").getValue().length() != 0){
            textStatus = user.getBlocksMap().get("meet").getAttribut("selfwr").getValue();
        }

        if (textStatus.length()>0) {
            tvStatus.setText(textStatus);
            Log.d("TEST", "textStatus = " + textStatus);
            statusContainer.setVisibility(View.VISIBLE);
        } else {
            statusContainer.setVisibility(View.GONE);
        }

        // The like button's look is only set for OtherUser objects; other user types keep the
        // layout's default.
        if (user instanceof OtherUser) {
            OtherUser otherUser = (OtherUser)user;
            setLikeFABState(otherUser.ownLike == 1);
        }

        // Each row shows the converted attribute text, or is hidden when getAttStringValue returns
        // null; all rows read the "me" block except the last, which reads "meet".
        setUserDataText(R.id.str_my_profile_meet_value_2, getAttStringValue("me", "orient"));
        setUserDataText(R.id.str_my_profile_meet_value_3, getAttStringValue("me", "sexrole"));
        setUserDataText(R.id.str_my_profile_meet_value_4, getAttStringValue("me", "marr"));
        setUserDataText(R.id.str_my_profile_meet_value_5, getAttStringValue("me", "appear"));
        setUserDataText(R.id.str_my_profile_meet_value_6, getAttStringValue("me", "colorscin"));
        setUserDataText(R.id.str_my_profile_meet_value_7, getAttStringValue("me", "identity"));
        setUserDataText(R.id.str_my_profile_meet_value_8, getAttStringValue("me", "sport"));
        setUserDataText(R.id.str_my_profile_meet_value_9, getAttStringValue("me", "child"));
        setUserDataText(R.id.str_my_profile_meet_value_10, getAttStringValue("meet", "m_purp_new"));

        // Every header refresh also starts a new interests request.
        loadUserInterests();
    }

    /**
     * A null text hides the row with GONE so it takes no space; any other text shows it.
     */
    private void setUserDataText(int id, String text) {
        TextView tv = (TextView) root.findViewById(id);
        tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
        tv.setText(text);
    }

    /**
     * Combines the attribute's definition from ProfileManager with the user's stored value and
     * returns the definition's text for that value. When the user's block lacks the attribute, an
     * attribute holding "0" is converted instead. Any exception, such as a NullPointerException
     * when ProfileManager has no such block, is printed and gives null, and an empty result is
     * also turned into null, so the caller hides the row.
     */
    private String getAttStringValue(String block, String attName) {
        String res = null;
        try {
            ProfileAttrAbstract pa = ProfileManager.getBlocks().get(block).getElements().get(attName);
            UserBlock ba = user.getBlocksMap().get(block);
            if (ba != null && pa != null) {
                UserBlockAttr b = ba.getAttribut(attName);
                if (b == null) {
                    b = new UserBlockAttr(attName, String.valueOf(0));
                }
                res = pa.convertValueToString(user, b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res == null || res.isEmpty() ? null : res;
    }

    /**
     * Refills the gallery from user.mainAlbum: it copies the photos into a new list, sets the stub
     * image chosen for this user, clears and reloads the adapter, then redraws the dots with index
     * 0 highlighted. It shares the fragment's monitor with updateUI.
     */
    public synchronized void updatePhotoUI() {
        ArrayList<Photo> photos =new ArrayList<>();
        photos.addAll(user.mainAlbum.photos);

        userAlbumPhotoAdapter.setPhotoStubResId(LPApplication.getInstance().getDefaultBigPhotoStubResId(user));
        userAlbumPhotoAdapter.clearPhotos();
        userAlbumPhotoAdapter.setPhotos(photos);
        userAlbumPhotoAdapter.setUser(user);
        userAlbumPhotoAdapter.notifyDataSetChanged();
        setupBottomDots(userAlbumPhotoAdapter.getCount(), 0);
    }

    /**
     * Redraws the header from the current user; a null user leaves the views untouched.
     */
    @Override
    public synchronized void updateUI() {
        if (user == null) {
            return;
        }
        setUserInfo(root);

    }

    /**
     * A liked state gets the filled pink circle and a black icon; otherwise the white circle with
     * pink stroke and no tint. Below API 16 the older setBackgroundDrawable is used because
     * setBackground does not exist there, and below API 21 a SRC_IN colour filter stands in for
     * setTint.
     */
    private void setLikeFABState(boolean like) {
        if (like) {
            if (Build.VERSION.SDK_INT < 16) {
                btnLike.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.circle_pink_button));
            } else {
                btnLike.setBackground(LPApplication.getInstance().getResources().getDrawable(R.drawable.circle_pink_button));
            }

            if (Build.VERSION.SDK_INT >= 21){
                btnLike.getDrawable().setTint(LPApplication.getInstance().getResources().getColor(android.R.color.black));
            } else {
                btnLike.getDrawable().setColorFilter( LPApplication.getInstance().getResources().getColor(android.R.color.black),
                        PorterDuff.Mode.SRC_IN );
            }
        } else {
            if (Build.VERSION.SDK_INT < 16) {
                btnLike.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.button_circle_white_with_pink_stroke));
            } else {
                btnLike.setBackground(LPApplication.getInstance().getResources().getDrawable(R.drawable.button_circle_white_with_pink_stroke));
            }

            if (Build.VERSION.SDK_INT >= 21){
                btnLike.getDrawable().setTintList(null);
            } else {
                btnLike.getDrawable().clearColorFilter();
            }
        }
    }

    /**
     * Looks up the buttons and tag views and wires their listeners. In mode 1 the chat container
     * is GONE; in mode 6 like, chat and menu are hidden, so none of them can be tapped.
     */
    private void initButtons() {
        btnLike = (ImageButton) root.findViewById(R.id.button_like);
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!busyNow && user != null) {

                    Settings.addSwipeCount();
                    setAllowItemClick(false);
                    // Sends "2" when the user is already liked and "1" otherwise; item clicks are
                    // disabled before the vote starts.
                    like(((OtherUser) user).isLike() ? "2" : "1");
                }
            }
        });

        mTagGroup = (TagGroup) root.findViewById(R.id.tag_group);
        mTagGroupContainer = root.findViewById(R.id.tag_group_container);
        btnChat = (LinearLayout) root.findViewById(R.id.button_chat_container);
        btnChatImage = (ImageView) root.findViewById(R.id.button_chat_image);
        btnChatContainer = root.findViewById(R.id.button_chat_container_main);

        menuButton = (ImageView) root.findViewById(R.id.menu_button);
        if (mode == 6){
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            menuButton.setVisibility(View.VISIBLE);
        }

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });


        if (mode == 1) {
            btnChatContainer.setVisibility(View.GONE);
        }

        btnChat.setVisibility(mode == 1 ? View.INVISIBLE : View.VISIBLE);

        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pressed look (black icon, blue circle) stays until onBackEvent restores it.
                btnChatImage.setColorFilter(Color.rgb(0, 0, 0));
                if (Build.VERSION.SDK_INT < 16) {
                    btnChat.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.circle_blue_button));
                } else {
                    btnChat.setBackground(LPApplication.getInstance().getResources().getDrawable(R.drawable.circle_blue_button));
                }

                // The gate stops a second tap from stacking a second chat screen; it is closed
                // again right after the chat fragment is added.
                if (isAllowItemClick()) {
                    CurrentChatFragment currentChatFragment = new CurrentChatFragment();
                    currentChatFragment.setOtherUser((OtherUser)user);
                    UserHomeActivity.addFragment(currentChatFragment, "ru.zendavex.ui.CurrentChatFragment", false);
                    setAllowItemClick(false);
                    LPApplication.sendFireBaseEvent("profile_message", null);
                }
            }
        });

        if (mode == 6){
            btnLike.setVisibility(View.INVISIBLE);
            btnChat.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the listener once per fragment instance; onResume registers this same instance on
     * every resume.
     */
    protected void addPreDrawListener() {
        if (preDrawListener == null) {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    if (mode!=6){
                        View header = OtherUserProfileFragment.this.root.findViewById(R.id.profile_header_container);
                        // Only logs where the header ends and where the like button starts;
                        // nothing on screen changes.
                        Rect hr = new Rect(); header.getGlobalVisibleRect(hr); int descBottom = hr.bottom;
                        btnLike.getGlobalVisibleRect(hr);
                        Log.v("TEST", "descBottom:" + descBottom + " btnChat:" + hr.top);
                    }
                    // Removing itself means the listener runs for just one frame after each
                    // onResume; returning true lets that frame draw.
                    root.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                    return true;
                }
            };
        }
    }

    /**
     * Sends a vote with the given value and "0" as the last argument, marking busyNow until a
     * callback arrives. onFinish parses the returned value into ownLike, so a non-numeric reply
     * throws from Integer.valueOf. It shows the mutual popup when both sides equal 1, redraws the
     * button and tells a DatingsFragment parent the requested value rather than the returned one.
     * onException only clears busyNow, so item clicks stay disabled after a failure.
     */
    private void like(String how) {
        Log.e(TAG, "start like:" + how);
        if (user != null && user.login != null && how != null) {
            busyNow = true;
            Log.e(TAG, "start like, likeNum " + how + " user.ownLike:" + ((OtherUser)user).ownLike);
            SympathyManager sm = new SympathyManager();
            sm.voteSympathy(mContext, new IManagerSympathyCallback() {
                @Override
                public void onFinish(String likeNum) {
                    ((OtherUser)user).ownLike = Integer.valueOf(likeNum);
                    Log.e(TAG, "end like, user.ownLike " + ((OtherUser)user).ownLike);
                    if (((OtherUser)user).ownLike == 1 && ((OtherUser)user).usrLike == 1) {
                        UserHomeActivity.getInstance().showMutualSympathyPopup((OtherUser)user);
                    }
                    setLikeFABState(((OtherUser)user).ownLike == 1);
                    LPApplication.sendFireBaseEvent("profile_like", null);
                    busyNow = false;
                    if(parentFragment!=null && parentFragment instanceof DatingsFragment){
                        ((DatingsFragment)parentFragment).voteByOuterFragment((OtherUser) user, Integer.valueOf(how));
                    }
                    // Requests layout after the background and tint changes made by
                    // setLikeFABState.
                    btnLike.requestLayout();
                }

                @Override
                public void onException(LPResponse response) {
                    busyNow = false;
                }
            }, user.login, how, String.valueOf(0));
        }
    }

    /**
     * Hides the view 250 ms later on the UI thread; it does nothing once the fragment has no
     * activity.
     */
    private void hideLoadingProgress(final View view) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.INVISIBLE);
                    }
                }, 250);
            }
        });
    }

    /**
     * Builds the popup from manage_user_menu, always dropping show_profile and keeping one item of
     * each pair based on the current flags: a favourite user shows only "from favourite", a
     * blocked one only "unblock". Favourite and block requests move the login to "fav", "blk" or
     * "res" and, on success, flip the matching flag on the worker thread while clearing the
     * others. The next popup is built from those flags.
     */
    public void showMenu() {
        PopupMenu menu = new PopupMenu(mContext, menuButton);
        MenuInflater inflater = menu.getMenuInflater();

        inflater.inflate(R.menu.manage_user_menu, menu.getMenu());
        menu.getMenu().removeItem(R.id.show_profile);
        if(((OtherUser)user).isFav()){
            menu.getMenu().removeItem(R.id.user_to_favorite);
        } else {
            menu.getMenu().removeItem(R.id.user_from_favorite);
        }

        if(((OtherUser)user).isBlocked()){
            menu.getMenu().removeItem(R.id.user_block);
        } else {
            menu.getMenu().removeItem(R.id.user_unblock);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.user_to_favorite:
                    case R.id.user_from_favorite:
                        new LPAsyncTask<String, Void, String>(null) {
                            private LPResponse response = null;

                            @Override
                            protected void onPreExecute() {
                                showDialog = false;
                                setCancelable(false);
                                super.onPreExecute();
                                busyNow = true;
                            }

                            @Override
                            protected String doInBackground(String... params) {
                                response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
                                if (!response.ok) {
                                    Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
                                } else {
                                    ((OtherUser) user).isFavourite = !((OtherUser) user).isFavourite;
                                    ((OtherUser) user).isBlocked = false;
                                    ((OtherUser) user).isDeleted = false;
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                super.onPostExecute(s);

                                if (getActivity() != null) {
                                    // Refreshes the activity's options menu; the popup itself is
                                    // rebuilt from the flags each time showMenu runs.
                                    getActivity().invalidateOptionsMenu();
                                }
                                busyNow = false;
                            }
                        }.execute(user.login, item.getItemId() == R.id.user_to_favorite ?
                                "fav" : "res");
                        return true;
                    case R.id.user_block:
                    case R.id.user_unblock:
                        new LPAsyncTask<String, Void, String>(null) {
                            private LPResponse response = null;

                            @Override
                            protected void onPreExecute() {
                                showDialog = false;
                                setCancelable(false);
                                super.onPreExecute();
                                busyNow = true;
                            }

                            @Override
                            protected String doInBackground(String... params) {
                                response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
                                if (!response.ok) {
                                    Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
                                } else {
                                    ((OtherUser) user).isBlocked = !((OtherUser) user).isBlocked;
                                    ((OtherUser) user).isFavourite = false;
                                    ((OtherUser) user).isDeleted = false;
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                super.onPostExecute(s);

                                if (getActivity() != null) {
                                    getActivity().invalidateOptionsMenu();
                                }
                                busyNow = false;
                            }
                        }.execute(user.login, item.getItemId() == R.id.user_block ? "blk" : "res");
                        return true;
                    case R.id.user_show_complain:
                        ComplainsFragment complainsFragment = new ComplainsFragment();
                        complainsFragment.setLogin(user.login);
                        UserHomeActivity.addFragment(
                                complainsFragment,
                                "ru.zendavex.ui.ComplainsFragment",
                                false);
                        return true;
                    default:
                        // Unknown items are still reported as handled, so the click is consumed.
                        return true;
                }
            }
        });
        menu.show();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Outside mode 6 a stored row with the same uid replaces the passed object; otherwise the
     * argument is cast to OtherUser and saved, so setMode must come first. It also indexes the
     * user and starts a view action whose URL is the base indexing URL followed by the login. Mode
     * 6 keeps the passed object as it is and touches neither storage nor indexing.
     */
    public void setUser(AbstractUser user) {
        if (mode != 6) {
            OtherUser saved = new Select().from(OtherUser.class).where("uid = ?", user.uid).executeSingle();
            if (saved != null) {
                saved.initORMData();
                this.user = saved;
            } else {
                this.user = ((OtherUser) user);
                ((OtherUser) this.user).saveUser();
            }

            IndexingService.addUserIndex(this.user);
            UserHomeActivity.fireBaseIndexingAction = Actions.newView(this.user.name, LPApplication.getInstance().getResources().getString(R.string.BASE_APP_INDEXING_URL) + this.user.login);
            FirebaseUserActions.getInstance().start(UserHomeActivity.fireBaseIndexingAction);
        } else {
            this.user = user;
        }
    }

    /**
     * Recreates one half-transparent white text dot per page and colours the one at currentPage.
     * For example 3 photos at page 1 give three dots, the second coloured; zero pages give no
     * dots, and currentPage must be below dotsCount otherwise.
     */
    private void setupBottomDots(int dotsCount, int currentPage) {
        dots = new TextView[dotsCount];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(mContext);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(Color.WHITE);
            dots[i].setAlpha(0.5f);
            dotsLayout.addView(dots[i]);
        }
        if (dots.length > 0) {
            dots[currentPage].setTextColor(LPApplication.getInstance().getUserTypeColor());
        }
    }

    /**
     * Nothing is held that needs releasing.
     */
    @Override
    public void cleanUp() {

    }

    /**
     * Empty title; setupActionBar turns the title bar off and the header shows the name.
     */
    @Override
    public String getActionBarTitle() {
        return "";
    }

    /**
     * Stores the row id and mode only for users that have a database id; a user never saved, such
     * as one shown in mode 6, leaves the bundle without them, and onCreateView then skips the
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (user != null && user.getId() != null) {
            outState.putLong("other_user_id", user.getId());
            outState.putInt("mode", mode);
        }
    }

    /**
     * On returning to this screen, resets the chat button look and reloads interests and the
     * profile (not in mode 6, which skips the server loads and local storage), which may have
     * changed on the screen just left.
     */
    @Override
    public void onBackEvent() {
        btnChatImage.clearColorFilter();
        if (Build.VERSION.SDK_INT < 16) {
            btnChat.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.button_circle_white_with_blue_stroke));
        } else {
            btnChat.setBackground(LPApplication.getInstance().getResources().getDrawable(R.drawable.button_circle_white_with_blue_stroke));
        }

        loadUserInterests();
        setupActionBar();
        if (user != null && mode != 6) {
            loadUserProfile();
        }
    }

    /**
     * The action bar is reconfigured on every resume because other screens change it; the pre-draw
     * listener is registered again since it removes itself after one frame.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
        addPreDrawListener();
        root.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Sets up the activity chrome for this screen: back arrow, no frame padding, action bar with
     * no background, counters and bottom menu hidden, title bar off. It needs the home activity
     * instance and getActivity() to be non-null.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);
        UserHomeActivity.getInstance().frame.setPadding(0, 0, 0, 0);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        LPApplication.getInstance().switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        UserHomeActivity.getInstance().getSupportActionBar().show();
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Requests the interests, passing the user outside mode 6 and null in mode 6, then turns
     * user.interestList into tag names, skipping null entries. An empty list hides the container;
     * a failed reply leaves the tags as they were.
     */
    private void loadUserInterests() {
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                if (mode != 6){
                    return LPApplication.getInstance().getAccountService().loadUserInterests((OtherUser)user);
                } else {
                    return LPApplication.getInstance().getAccountService().loadUserInterests(null);
                }
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                if (response.ok) {
                    interestNameList.clear();

                    if (user.interestList != null) {
                        for (int i = 0; i < user.interestList.size(); i++) {
                            Interest interest = user.interestList.get(i);
                            if (interest != null) {
                                interestNameList.add(interest.getName());
                            }
                        }
                    }

                    mTagGroup.removeAllViewsInLayout();
                    if (interestNameList.isEmpty()) {
                        mTagGroupContainer.setVisibility(View.GONE);
                    } else {
                        mTagGroup.setItemHeight(LPApplication.getInstance().getResources().getDimension(R.dimen.tag_group_item_height_other_user));
                        mTagGroup.setTags(interestNameList);
                        mTagGroup.setItemHeight(LPApplication.getInstance().getResources().getDimension(R.dimen.tag_group_item_height_other_user));
                        mTagGroupContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Only a DatingsFragment is accepted; it must be set before the view is created to reach the
     * photo adapter.
     */
    public void setParentFragment(DatingsFragment parentFragment) {
        this.parentFragment = parentFragment;
    }
}
