/*
 * Shows the signed-in user's own profile summary: name and age, view, like and mutual counts,
 * premium expiry, avatar and a popularity label. The cached user from the account service is drawn
 * as soon as the view is created. A background task then saves any pending profile edits, reloads
 * the user and draws it again. Tapping the counters, preview, settings and the preview menu item
 * each pushes another fragment onto UserHomeActivity, guarded by the inherited allow-click flag so
 * that only one opens per tap. A hidden tap counter on a dedicated view opens a developer menu.
 */
package ru.zendavex.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.lokalise.android.sdk.LokaliseSDK;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

public class MyProfileInfoFragment extends BaseFragment {

    /**
     * The user being displayed, read from the account service when the view is created and again
     * after each successful refresh. It may be null, in which case setUserInfo draws nothing.
     */
    private User user;

    private ImageView userAvatar;
    private TextView popularityMedium;

    private View headerContainer;
    private View previewButton;
    private View settingsButton;

    /**
     * State for the hidden developer menu: the number of taps that must be exceeded, the running
     * tap count, the idle time in milliseconds after which the count resets, and the time of the
     * last touch.
     */
    private int devMenuLaunchCountTreshold = 10;
    private int devMenuLaunchCount = 0;
    private int devMenuResetTimeOut = 1000;
    private long devMenuLastClickTime = 0L;

    public static final int MENU_ID_EDIT_MY_PROFILE = 1;
    public static final int MENU_ID_PROFILE_SETTINGS = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment is never asked to build its options menu, so
        // onCreateOptionsMenu and the preview item would not appear.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is inflated with no parent, so layout params from the container are not
        // applied. The result is kept in the inherited root field, which every later findViewById
        // in this class uses.
        root = inflater.inflate(R.layout.fragment_my_profile_info, null);
        LokaliseSDK.updateTranslations();

        headerContainer = root.findViewById(R.id.header_container);
        previewButton = root.findViewById(R.id.preview_and_edit_container);
        settingsButton = root.findViewById(R.id.settings_container);
        userAvatar = (ImageView) root.findViewById(R.id.user_avatar);
        popularityMedium = (TextView) root.findViewById(R.id.popularity_medium);

        // This is the locally cached user, shown immediately; refreshAndUpdateUi below replaces it
        // with fresh server data once that arrives.
        user = LPApplication.getInstance().getAccountService().getUser();

        // Tapping empty space on the page clears focus from the tapped view.
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.clearFocus();
            }
        });

        // The activity is given this root before recreateMenuIndicator is called.
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

        setUserInfo();

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity.addFragment(new MyProfileFragment(), "ru.zendavex.ui.EditMyProfileFragment", false);
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity.addFragment(new ProfileSettingsFragment(), "ru.zendavex.ui.EditMyProfileFragment", false);
            }
        });

        Settings.getCurrentMeetingId();

        // Star users have the boost button hidden. Everyone else, including the case where no user
        // is cached yet, keeps it visible with a click listener guarded by the allow-click flag.
        if (user == null || !user.isStar) {
            root.findViewById(R.id.btn_boost_profile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAllowItemClick()) {
                        setAllowItemClick(false);
                    }
                }
            });
        } else {
            root.findViewById(R.id.btn_boost_profile).setVisibility(View.GONE);
        }

        refreshAndUpdateUi();

        return root;
    }

    /**
     * Fills every profile view from the user field and attaches the counter and developer-menu
     * listeners. It runs again after each refresh, and each run replaces the earlier listeners. It
     * returns at once when no user is loaded, so views keep their layout defaults.
     */
    private void setUserInfo() {

        // A local copy keeps this method working with one user even if the field is replaced while
        // it runs.
        User user = this.user;
        if (user == null) {
            return;
        }

        // With a name present this gives, for example, a trimmed name followed by ", 27". With a
        // null name a fixed placeholder is shown and the age is left out.
        String name = (user.name == null) ? "имя неизвестно" : user.name.trim() + ", " + user.age;
        final TextView headerUserNameTV = (TextView) root.findViewById(R.id.profile_header_name);
        headerUserNameTV.setText(name);

        TextView valueView = (TextView) root.findViewById(R.id.view_count);
        valueView.setText(String.valueOf(user.lookPerMonthCount));

        valueView = (TextView) root.findViewById(R.id.likes_count);
        valueView.setText(String.valueOf(user.likedMeCount));

        valueView = (TextView) root.findViewById(R.id.mutual_sympathy_count);
        valueView.setText(String.valueOf(user.matchesLikesCount));

        // The premium expiry line is visible only for star users; its text comes from a format
        // string filled with the expiry date.
        if (user.isStar) {
            valueView = (TextView) root.findViewById(R.id.premium_end_time);
            valueView.setText(LPApplication.getInstance().getString(R.string.str_feed_premium_access, user.getPremiumExpireDate()));
            root.findViewById(R.id.premium_end_time).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.premium_end_time).setVisibility(View.GONE);
        }

        // The avatar is requested as a 120 dp square converted to pixels for the current screen
        // density.
        int avatarSizePX = LPApplication.getInstance().convertDPtoPX(120);
        ImageLoaderHelper imageLoaderHelper = ImageLoaderHelper.getInstance();

        String pictureURL = user.avatarURL;
        imageLoaderHelper.setCircleAvatar(user, userAvatar, true, avatarSizePX, avatarSizePX, null, true, 300, pictureURL, null);

        // Rank maps to one of five labels: 0–1, 2–10, 11–50, 51–80 and 81–100. For example, rank
        // 37 falls in 11–50 and gets rank_3. A rank below 0 or above 100 matches no branch, so the
        // label keeps its previous text.
        if (user.rank >= 0 && user.rank <= 1) {
            popularityMedium.setText(getString(R.string.rank_1));
        } else if (user.rank >= 2 && user.rank <= 10) {
            popularityMedium.setText(getString(R.string.rank_2));
        } else if (user.rank >= 11 && user.rank <= 50) {
            popularityMedium.setText(getString(R.string.rank_3));
        } else if (user.rank >= 51 && user.rank <= 80) {
            popularityMedium.setText(getString(R.string.rank_4));
        } else if (user.rank >= 81 && user.rank <= 100) {
            popularityMedium.setText(getString(R.string.rank_5));
        }

        boolean romanticMeeting = LPApplication.getInstance().isUserRomanticType();
        int resStringMeet = R.string.str_user_meet_with_sex;
        if (romanticMeeting) {
            resStringMeet = R.string.str_user_meet_with_romantic;
        }
        String userMeetingType = getString(resStringMeet);

        // Each counter opens its detail list. The allow-click flag is cleared after adding the
        // fragment so that a second tap cannot push a duplicate.
        root.findViewById(R.id.view_count_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    ViewsFragment viewsFragment = new ViewsFragment();
                    UserHomeActivity.addFragment(viewsFragment, UserHomeActivity.VIEWS_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        // Both sympathy counters open the same fragment type under the same tag and differ only in
        // the mode set before it is added.
        root.findViewById(R.id.likes_count_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    SympathyFragment sympathyFragment = new SympathyFragment();
                    sympathyFragment.setMode(SympathyFragment.MODE_I_LIKED);
                    UserHomeActivity.addFragment(sympathyFragment, UserHomeActivity.SYMP_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        root.findViewById(R.id.mutual_sympathy_count_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    SympathyFragment sympathyFragment = new SympathyFragment();
                    sympathyFragment.setMode(SympathyFragment.MODE_MUTUAL);
                    UserHomeActivity.addFragment(sympathyFragment, UserHomeActivity.SYMP_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

//hidden dev menu
        root.findViewById(R.id.dm).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only presses (ACTION_DOWN) advance the counter. The twelfth press takes the
                // count to 11, which is above the threshold of 10, so the developer menu opens and
                // the count starts over.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (devMenuLastClickTime < (System.currentTimeMillis() + devMenuResetTimeOut)) {
                        if (++devMenuLaunchCount > devMenuLaunchCountTreshold) {
                            DevMenuFragment devMenuFragment = new DevMenuFragment();
                            devMenuFragment.setAllowItemClick(false);
                            UserHomeActivity.addFragment(devMenuFragment, "ru.zendavex.ui.DevMenuFragment", false);
                            devMenuLaunchCount = 0;
                        }
                        Log.v("TEST", "karmaValue.getTextSize():" + headerUserNameTV.getTextSize() + " devMenuLaunchCount:" + devMenuLaunchCount + " (devMenuLaunchCountTreshold / 2):" + devMenuLaunchCountTreshold / 2);
                        // Once the count passes 10 / 3, which is 3 in integer division, the name
                        // grows by one sp per press. At count 5, for example, it is 22 + 5 = 27
                        // sp, as visible feedback that the gesture is progressing.
                        if (devMenuLaunchCount > (devMenuLaunchCountTreshold / 3)) {
                            headerUserNameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22 + devMenuLaunchCount);
                        }
                    } else {
                        devMenuLaunchCount = 0;
                        headerUserNameTV.setTextSize(30f);
                    }
                }
                // This and the posted reset below run for every touch event, not only presses.
                devMenuLastClickTime = System.currentTimeMillis();

                //коулдаун для счетчика запусков
                new Handler().postDelayed(new Runnable() {
                    int devMenuLaunchCountSave = devMenuLaunchCount;

                    public void run() {
                        if (devMenuLaunchCountSave >= devMenuLaunchCount) {
                            devMenuLaunchCount = 0;
                            headerUserNameTV.setTextSize(30f);
                        }
                    }
                }, devMenuResetTimeOut);

                Log.v("TEST", "hiddenMenuLaunchCount:" + devMenuLaunchCount);
                // Returning false leaves the touch unconsumed, so the view's normal handling still
                // runs.
                return false;
            }
        });
    }

    /**
     * Nothing is started when the fragment has no activity, since the task is built from it.
     */
    private void refreshAndUpdateUi() {
        if (getActivity() == null) {
            return;
        }
        new LPAsyncTask<Void, Void, LPResponse>(getActivity()) {
            @Override
            protected void onPreExecute() {
                // The refresh runs silently, with no progress dialog.
                showDialog = false;
                setCancelable(false);

                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(final Void... params) {
                // The response starts as a failure carrying the no-internet message. If unsaved
                // profile edits exist, they are saved synchronously first. The user is reloaded
                // only when no edits remain pending, so a save that leaves the profile marked as
                // changed makes the task return this failure, and the screen is not redrawn.
                LPResponse response = new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");
                if (LPApplication.getInstance().isProfileChanged()) {
                    UserHomeActivity.getInstance().saveProfileSync();
                }
                if (!LPApplication.getInstance().isProfileChanged()) {
                    response = LPApplication.getInstance().getAccountService().initUser();
                }
                return response;
            }

            protected void onPostExecute(final LPResponse result) {
                super.onPostExecute(result);
                // On failure, or once the fragment has been detached, nothing is redrawn;
                // setUserInfo needs an attached fragment for getString.
                if (!result.ok) {
                    return;
                }
                if (!isAdded()) {
                    return;
                }
                user = LPApplication.getInstance().getAccountService().getUser();
                setUserInfo();
            }

        }.executeInThreadPool();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // An item with a custom action view does not route its clicks to onOptionsItemSelected on
        // its own, so the frame is wired to call it directly. This is redone whenever the menu is
        // invalidated, for example at the end of setupActionBar.
        final MenuItem previewMenuItem = menu.findItem(R.id.action_preview);
        FrameLayout previewActionView = (FrameLayout) previewMenuItem.getActionView();


        previewActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(previewMenuItem);
            }
        });

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_profile_preview_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_preview) {
            // The allow-click flag is cleared before the preview opens so repeated taps cannot
            // stack several previews.
            if (isAllowItemClick()) {
                setAllowItemClick(false);
                //open preview of own profile
                OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                fragment.setMode(6);
                fragment.setUser(user);
                UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        setupActionBar();
    }

    /**
     * Returning to this fragment saves and reloads the profile, because another screen may have
     * edited it, and restores this screen's action bar styling.
     */
    @Override
    public void onBackEvent() {
        refreshAndUpdateUi();
        setupActionBar();
    }

    /**
     * Applies this screen's chrome to the shared activity: a pink action bar with a back arrow and
     * white title, no frame padding, and the activity's crushesAndLightning view and bottom menu
     * hidden. It then invalidates the options menu so that onPrepareOptionsMenu wires the preview
     * item again.
     */
    private void setupActionBar() {

        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);
        UserHomeActivity.getInstance().frame.setPadding(0, 0, 0, 0);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        LPApplication.switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        UserHomeActivity.getInstance().getSupportActionBar().show();
        getActivity().supportInvalidateOptionsMenu();
    }

    public View getRoot() {
        return root;
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public String getActionBarTitle() {
        String title = null;
        if (getActivity() != null) {
            title = "";
        }
        return title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


}
