/*
 * Shows a stack of user cards that the user swipes right to like or left to dislike, or sends with
 * the like and dislike buttons, which act on the same top-card listener as a swipe. A card's exit
 * ends in voteByFling, which removes the top card while likes are available, updates the empty and
 * loading views, and sends the vote in the background. Cards arrive in pages from SearchManager
 * through loadUsers: its task runs the search on a worker thread and adds the results to the
 * adapter on the UI thread. When the adapter is about to run empty, the next page is requested
 * with the last vote as parameters. Shared flags such as busyNow and needToChangeSettings gate
 * clicks and further loads. The card list is saved in the instance state and restored on
 * recreation instead of being reloaded.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

import ru.zendavex.adapter.DatingFlingViewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.search.SearchManager;
import ru.zendavex.ui.search.SearchSettingsFragment;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

/**
 * <p/>
 * Экран с опросом насчет лайка
 */
public class DatingsFragment extends BaseFragment {

    public static final String TAG = "DatingsFragment";

    /**
     * Activity captured in onCreateView; onCreateOptionsMenu gets its layout inflater from it.
     */
    private Activity context;

    /**
     * Account user taken at view creation; passed to the no-more-likes popup.
     */
    private User user;

    private SearchManager searchManager;
    /**
     * Holds the card list; index 0 is always treated as the top card (getItem(0), removeTop,
     * getTopCard).
     */
    private DatingFlingViewAdapter userFlingCardsAdapter;

    private SwipeFlingAdapterView flingContainer;

    /**
     * Виртуальное действие View в Actionbar
     */
    public static final int MENU_ID_SEARCH = 1;
    /**
     * The MY_PROFILE item gets a custom action view with the avatar, so its clicks go to that
     * view's listener rather than onOptionsItemSelected.
     */
    public static final int MENU_ID_MY_PROFILE = 2;

    /**
     * Passed as the vote argument of setLike and remembered in lastVote for the next page request.
     */
    public static final int VOTE_LIKE = 1;
    public static final int VOTE_DISLIKE = 2;

    /**
     * Codes held in the load task's searchResult field.
     */
    private final int SEARCH_RESULT_NO_MORE_USERS = 0;
    private final int SEARCH_RESULT_HAVE_MORE_USERS = 1;


    /**
     * Set by each vote and cleared 150 ms later; while set, the like and dislike buttons, the
     * search menu item and openUserProfile do nothing.
     */
    private boolean busyNow = false;
    private boolean savingSettingsInProgress = false;
    /**
     * Set when a search fails, returns null, or a page adds at most 10 new cards; while set,
     * onAdapterAboutToEmpty requests no more pages and the girlsOverContainer view is shown.
     */
    private boolean needToChangeSettings = false;

    /**
     * True when cards were restored from the bundle; onResume then calls
     * switchBackButtonsVisibility itself, because no load will run to do it.
     */
    private boolean fromBackground = false;

    /**
     * View shown when no more cards are expected for the current search settings.
     */
    private View girlsOverContainer;
    private View photoAlbumBtnWrapper;

    /**
     * Marks this fragment as a root screen for BaseFragment.
     */
    public DatingsFragment() {
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Inflated without a parent; root is the BaseFragment field that the other methods read
        // views from.
        root = inflater.inflate(R.layout.fragment_datings, null);
        
        flingContainer = (SwipeFlingAdapterView) root.findViewById(R.id.dating_fling_view_container);

        girlsOverContainer = root.findViewById(R.id.girls_are_over_container);

        photoAlbumBtnWrapper = root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper);

        context = getActivity();
        
        // Published as the activity's current root view.
        UserHomeActivity.currentInflatedRoot = root;

        // поднимаем кнопки голосования над фото
        photoAlbumBtnWrapper.bringToFront();

        // Kept hidden until cards exist; switchBackButtonsVisibility shows it once the adapter is
        // not empty.
        photoAlbumBtnWrapper.setVisibility(View.GONE);

        user = LPApplication.getInstance().getAccountService().getUser();
        // The "dating" prefix is also given to SearchSettingsFragment in showSettings, so both use
        // the same prefix.
        searchManager = new SearchManager(LPApplication.getInstance().getAccountService().getUser(), this);
        searchManager.setMode(SearchManager.MODE_DATING_GAME);
        searchManager.setSearchPrefix("dating");

        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                // A left exit counts as a dislike and a right exit as a like.
                voteByFling(VOTE_DISLIKE);

            }

            @Override
            public void onRightCardExit(Object dataObject) {
                voteByFling(VOTE_LIKE);
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // Prefetches the next page, passing the last vote. Before any vote the parameters
                // are "login=null" and "likes=0". No request is made while settings need changing,
                // so an exhausted search is not repeated.
                if (!savingSettingsInProgress && !needToChangeSettings) {
                    loadUsers("login=" + lastVotedLogin, "likes=" + lastVote);
                }
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                // Scroll progress is forwarded so the top card can fade its like and dislike
                // icons.
                userFlingCardsAdapter.updateLikes(scrollProgressPercent);
            }
        });

        // карточки поверх остальных элементов
        flingContainer.bringToFront();

        root.findViewById(R.id.expand_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item clicks are turned off after opening settings, so a second tap cannot add
                // the screen twice.
                if (isAllowItemClick()) {
                    showSettings();
                    setAllowItemClick(false);
                }
            }
        });

        // The adapter starts empty; cards come either from the bundle below or from loadUsers.
        userFlingCardsAdapter = new DatingFlingViewAdapter(DatingsFragment.this.getActivity(), new ArrayList<OtherUser>(), this);
        flingContainer.setAdapter(userFlingCardsAdapter);

        // The key matches the one written in onSaveInstanceState; on this path no network load is
        // started.
        if (savedInstanceState != null && savedInstanceState.containsKey("dating_users_list")) {
            userFlingCardsAdapter.addData((Collection<OtherUser>) savedInstanceState.getSerializable("dating_users_list"));
            userFlingCardsAdapter.notifyDataSetChanged();

            fromBackground = true;
        } else {
            loadUsers();
        }

        LPApplication.sendGoogleAnalyticsScreenView("Game");

        // The greeting is posted to the main looper after 5 seconds. The activity instance is
        // looked up only when it runs; if the home screen is gone by then, the greeting waits for
        // the next entry.
        if (Settings.isFirstEntry()) {
            // показываем приветствие с задержкой
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UserHomeActivity.getInstance() != null) {
                        UserHomeActivity.getInstance().showGreetingsPopup();
                    }
                }
            }, 5000);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        setupActionBar();
        initButtons();

        if (fromBackground) {
            switchBackButtonsVisibility();
        }
    }

    /**
     * The single in-flight page load; loadUsers checks its status so that overlapping requests are
     * dropped, not queued.
     */
    private android.os.AsyncTask<Void, Void, Integer> loadPhotosTask;

    /**
     * The parameters are passed to searchUsers unchanged; a call with none requests a page without
     * vote data. It returns at once if a load is pending or running.
     */
    private void loadUsers(final String... searchRequestParams) {
        if (loadPhotosTask != null && (loadPhotosTask.getStatus() == AsyncTask.Status.RUNNING ||
                loadPhotosTask.getStatus() == AsyncTask.Status.PENDING)
                ) {
            return;
        }

        loadPhotosTask = new LPAsyncTask<Void, Void, Integer>(null) {

            int searchResult = SEARCH_RESULT_NO_MORE_USERS;
            // The page found; its cards go into the adapter in onPostExecute, on the UI thread.
            List foundUsers;

            @Override
            protected Integer doInBackground(Void... voids) {

                // The callback runs inside searchUsers on the worker thread, so foundUsers and
                // needToChangeSettings are set before doInBackground returns. The adapter is read
                // and changed by the UI thread, so cards are added to it only in onPostExecute.
                searchManager.searchUsers(new IManagerUsersCallback() {
                    @Override
                    public int onFinish(List usersFromResponse) {
                        // On a null list or an exception foundUsers stays null, so onPostExecute
                        // adds no cards but still shows the girlsOverContainer view.
                        if (usersFromResponse == null) {
                            needToChangeSettings = true;
                            return 0;
                        }
                        foundUsers = usersFromResponse;
                        return usersFromResponse.size();
                    }

                    @Override
                    public void onException(LPResponse lpResponse) {
                        needToChangeSettings = true;
                    }
                }, searchRequestParams);

                return searchResult;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                // If the home activity or the view is gone, the page found is dropped without
                // touching the UI.
                if (UserHomeActivity.getInstance() == null) {
                    return;
                }

                if (root == null) {
                    return;
                }

                if (foundUsers != null) {
                    // addData returns how many cards it actually added.
                    int addedUsersCount = userFlingCardsAdapter.addData(foundUsers);
                    Log.e(TAG, "2 mUsers size: " + addedUsersCount);
                    // The limit counts the cards this page added (users not seen before), not
                    // all cards in the adapter. With 4 cards left and 6 new ones the count is 6,
                    // which still shows the message to change the search settings.
                    if (addedUsersCount <= 10) {
                        // если анкет не больше 10, то нужно
                        // вывести сообщение о том, что нужно изменить настройки поиска (условия)
                        needToChangeSettings = true;
                    } else {
                        searchResult = SEARCH_RESULT_HAVE_MORE_USERS;

                        needToChangeSettings = false;
                    }
                }

                // Updates the loading stub and buttons for the new card count. It hides
                // girlsOverContainer when cards exist, and the next lines then set that view again
                // from needToChangeSettings.
                switchBackButtonsVisibility();

                if (needToChangeSettings) {
                    girlsOverContainer.setVisibility(View.VISIBLE);
                } else {
                    girlsOverContainer.setVisibility(View.GONE);
                }


                // Redraws the cards so the added page appears under the current top card.
                userFlingCardsAdapter.notifyDataSetChanged();
            }
        }.executeInThreadPool();
    }

    /**
     * Hides the stub first and shows it again only when the adapter is empty. Empty: stub and
     * spinner shown, buttons hidden. Not empty: spinner hidden, buttons raised above the photo,
     * girlsOverContainer hidden.
     */
    private void switchBackButtonsVisibility() {
        root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.GONE);

        if (userFlingCardsAdapter.getCount() == 0) {
            root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.VISIBLE);
            root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
            photoAlbumBtnWrapper.setVisibility(View.GONE);
        }
        else {
            root.findViewById(R.id.image_loader_progress_container).setVisibility(View.GONE);
            photoAlbumBtnWrapper.setVisibility(View.VISIBLE);

            // поднимаем кнопки голосования над фото
            photoAlbumBtnWrapper.bringToFront();

            girlsOverContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Votes on behalf of another screen. It acts only if the given user is still the top card,
     * matched by uid; otherwise nothing happens. Setting the icon alpha to 1 shows it fully while
     * the card leaves.
     */
    public void voteByOuterFragment(OtherUser otherUser, int vote) {
        if (userFlingCardsAdapter.getCount() > 0) {
            if (userFlingCardsAdapter.getItem(0).uid == otherUser.uid) {
                if (vote == VOTE_LIKE) {

                    flingContainer.getTopCardListener().selectRight();
                    userFlingCardsAdapter.getTopCard().likeIcon.setAlpha(1);

                } else {
                    flingContainer.getTopCardListener().selectLeft();
                    userFlingCardsAdapter.getTopCard().dislikeIcon.setAlpha(1);
                }
            }
        }
    }




    /**
     * Recorded on each vote and sent with the next page request from onAdapterAboutToEmpty.
     */
    private String lastVotedLogin;
    private int lastVote;

    /**
     * Handles a card that has left the stack; the vote goes to the server regardless of the
     * likes-available setting.
     */
    private void voteByFling(final int vote) {
        // The exiting card is still at index 0 here, because removeFirstObjectInAdapter removes
        // nothing.
        OtherUser user = userFlingCardsAdapter.getItem(0);

        if (user == null) {
            Log.e(TAG, "vote: user is null");
            return;
        }

        lastVotedLogin = user.login;
        lastVote = vote;

        busyNow = true;

        final String login = user.login;

        // The card is removed only while likes are available; otherwise it stays on top. An errno
        // of 15 in the reply to a later vote turns this off.
        if (Settings.islikesAvailable()) {
            userFlingCardsAdapter.removeTop();
        }

        // Empty with no load, or a finished load, shows the out-of-cards view. Empty with a
        // running load shows the loading stub. A pending load matches neither branch and leaves
        // the views as they are.
        if (userFlingCardsAdapter.getCount() == 0 && (loadPhotosTask == null || loadPhotosTask.getStatus() == AsyncTask.Status.FINISHED)) {
            girlsOverContainer.setVisibility(View.VISIBLE);
            photoAlbumBtnWrapper.setVisibility(View.GONE);

        } else if (userFlingCardsAdapter.getCount() == 0 && loadPhotosTask != null && (loadPhotosTask.getStatus() == AsyncTask.Status.FINISHED || loadPhotosTask.getStatus() == AsyncTask.Status.RUNNING)) {
            root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.VISIBLE);
            root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);

            photoAlbumBtnWrapper.setVisibility(View.GONE);
            girlsOverContainer.setVisibility(View.GONE);
        }

        userFlingCardsAdapter.notifyDataSetChanged();

        // The handler is created on the calling UI thread, so busyNow is cleared on that thread
        // 150 ms after the vote.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                busyNow = false;
            }
        }, 150L);

        new AsyncTask<String, Void, LPResponse>() {
            @Override
            protected LPResponse doInBackground(String... params) {
                // Runs on a worker thread; login and vote are copied into finals so later votes
                // cannot change them.
                return LPApplication.getInstance().getAccountService().setLike(login, vote, 1);
            }

            @Override
            protected void onPostExecute(LPResponse lpResponse) {
                super.onPostExecute(lpResponse);

                // On errno 15, likes are marked unavailable and the "time" value under "detail"
                // goes to the popup. If that value is missing, the popup gets null.
                if (lpResponse.errno == 15) {
                    Settings.setLikeAvailability(false);

                    String timeNextLike = null;
                    try {
                        timeNextLike = lpResponse.jsResponse.getJSONObject("detail").getString("time");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Item clicks are turned off after opening the popup so a second result does
                    // not open it again. No popup once the home screen is gone.
                    if (isAllowItemClick() && UserHomeActivity.getInstance() != null) {
                        UserHomeActivity.getInstance().showPopupNoMoreLikes(DatingsFragment.this.user, timeNextLike);
                        setAllowItemClick(false);
                    }

                } else {
                    // Any other reply turns likes back on, so later votes remove their cards
                    // again.
                    Settings.setLikeAvailability(true);
                }
            }
        }.execute();
    }

    /**
     * Hides roundVote on the UI thread 450 ms after the call and then clears busyNow; if the
     * fragment is detached, nothing is scheduled.
     */
    private void completeVote(final View roundVote, final ImageView icon, final ImageButton button,
                              final int vote) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        roundVote.setVisibility(View.INVISIBLE);

                        busyNow = false;
                    }
                }, 450L);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        if (getActivity() == null) {
            return;
        }

        if (configuration == null) {

        }
    }

    /**
     * Hands the same SearchManager to the settings screen; onBackEvent later checks that manager's
     * isSearchSettingsUpdated flag.
     */
    private void showSettings() {
        if (getActivity() != null) {
            SearchSettingsFragment nextFragment = new SearchSettingsFragment();

            nextFragment.setSearchManager(searchManager);
            nextFragment.setSearchPrefix("dating");

            // This tag is the one onBackEvent compares previousFragmentTAG with to detect a return
            // from settings.
            UserHomeActivity.addFragment(nextFragment, "ru.zendavex.ui.search.SearchSettingsFragment", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getActivity() == null) {
            return true;
        }

        User user = LPApplication.getInstance().getAccountService().getUser();

        // The profile item has order 1 and the search item order 0, so search sorts first in the
        // bar.
        MenuItem moreMenuItem = menu.add(0, MENU_ID_MY_PROFILE, 1, "");
        moreMenuItem.setIcon(R.drawable.ic_more_menu_white);
        moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem searchMenuItem = menu.add(0, MENU_ID_SEARCH, 0, "");

        searchMenuItem.setIcon(R.drawable.action_bar_search_icon);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Uses the activity captured in onCreateView.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myProfileMenuItemView = inflater.inflate(R.layout.geo_chat_action_bar_menu_view, null);

        menu.findItem(MENU_ID_MY_PROFILE).setActionView(myProfileMenuItemView);

        myProfileMenuItemView.findViewById(R.id.adminStatusIcon).setVisibility(View.GONE);

        // The avatar URL is rewritten by replacing "@" from its end with "m_" before loading it as
        // a circle image, with the upload stub drawable as fallback.
        ImageLoaderHelper.getInstance().loadCircleImage(
                LPApplication.replaceFromEnd(user.avatarURL, "@", "m_"),
                (ImageView) myProfileMenuItemView.findViewById(R.id.geoChatAvatar),
                0,
                null,
                true,
                LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                null,
                300,
                null, R.drawable.img_upload_photo_stub);

        myProfileMenuItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap turns item clicks off, so quick repeated taps open the profile
                // only once.
                if (isAllowItemClick()) {
                    setAllowItemClick(false);

                    UserHomeActivity.addFragment(new MyProfileInfoFragment(), UserHomeActivity.MY_PROFILE_INFOTAG, false);

                    setAllowItemClick(false);
                }
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Ignored while a vote is settling (busyNow); the item is still reported as handled.
        if (id == MENU_ID_SEARCH) {
            if (isAllowItemClick() && !busyNow) {
                setAllowItemClick(false);

                showSettings();
            }
            return true;
        }

        return false;
    }

    /**
     * Both branches return an empty title; the title is also turned off in setupActionBar.
     */
    @Override
    public String getActionBarTitle() {
        Activity activity = getActivity();
        if (activity == null) {
            return "";
        }
        return "";
    }

    /**
     * Configures the shared home toolbar for this screen: no title or home button, pink
     * background, crush counter shown, frame padded by the bar height, and bottom menu visible. It
     * ends by rebuilding the options menu so onCreateOptionsMenu runs again. Called from onResume
     * and onBackEvent.
     */
    private void setupActionBar() {
        if (UserHomeActivity.getInstance() == null) {
            return;
        }

        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(false);
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
        UserHomeActivity.getInstance().getSupportActionBar().
                setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().
                        getColor(R.color.pink_main_color)));
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.VISIBLE);
        UserHomeActivity.getInstance().crushesAndLightning.bringToFront();
        UserHomeActivity.getInstance().setCrushCounter();

        UserHomeActivity.getInstance().getSupportActionBar().show();
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight(), 0, 0);

        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
        }

        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Listeners are set again on each onResume. The buttons only move the top card through the
     * fling listener, so the vote itself runs in voteByFling.
     */
    private void initButtons() {
        final View like = root.findViewById(R.id.dating_game_yes);
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores presses within 150 ms of the previous vote.
                if (busyNow) {
                    return;
                }

                if (userFlingCardsAdapter.getCount() > 0) {
                    flingContainer.getTopCardListener().selectRight();
                    userFlingCardsAdapter.getTopCard().likeIcon.setAlpha(1);

                }
            }
        });

        final View dislike = root.findViewById(R.id.dating_game_no);
        dislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busyNow) {
                    return;
                }

                if (userFlingCardsAdapter.getCount() > 0) {
                    flingContainer.getTopCardListener().selectLeft();
                    userFlingCardsAdapter.getTopCard().dislikeIcon.setAlpha(1);
                }
            }
        });
    }

    /**
     * Opens the top card's profile with this fragment as its parent. Checks run in order: busy, no
     * cards, null card, item clicks off; any one of them stops the call.
     */
    public void openUserProfile() {
        if (busyNow) {
            return;
        }

        if (userFlingCardsAdapter.getCount() > 0) {
            final OtherUser otherUser = userFlingCardsAdapter.getItem(0);
            if (otherUser == null) {
                return;
            }

            if (!isAllowItemClick()) {
                return;
            }

            OtherUserProfileFragment nextFragment = new OtherUserProfileFragment();

            nextFragment.setUser(otherUser);
            nextFragment.setParentFragment(this);

            UserHomeActivity.addFragment(nextFragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
            setAllowItemClick(false);
        }
    }

    /**
     * Stores the adapter's items under the key read back in onCreateView, so the same cards show
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // кладем в бандл список анкет, чтобы после восстановления показать те же анкеты
        if (userFlingCardsAdapter != null) {
            savedInstanceState.putSerializable("dating_users_list",
                    userFlingCardsAdapter.getItems());
        }
    }

    /**
     * Restarts the search from page 0 with the loading stub shown. Unlike the reset in
     * onBackEvent, it clears only the voted users, not the card list.
     */
    private void refreshSearch() {
        if (userFlingCardsAdapter == null || searchManager == null) {
            return;
        }

        userFlingCardsAdapter.clearAllVotedUsers();


        root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.VISIBLE);
        root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
        photoAlbumBtnWrapper.setVisibility(View.GONE);
        girlsOverContainer.setVisibility(View.GONE);

        userFlingCardsAdapter.notifyDataSetChanged();

        searchManager.setPage(0);
        searchManager.initSearchPreferences(false);
        loadUsers();
    }

    /**
     * Runs when this fragment becomes visible again. After a return from the settings screen with
     * changed settings, it clears the cards and reloads from page 0. In every case the current
     * configuration is applied 150 ms later.
     */
    @Override
    public void onBackEvent() {
        setupActionBar();

        if ("ru.zendavex.ui.search.SearchSettingsFragment".equals(previousFragmentTAG) &&
                userFlingCardsAdapter != null &&
                searchManager != null &&
                searchManager.isSearchSettingsUpdated) {

            // The list returned by getItems is cleared in place, then the adapter is told to
            // redraw.
            userFlingCardsAdapter.getItems().clear();
            userFlingCardsAdapter.clearAllVotedUsers();

            root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.VISIBLE);
            root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
            photoAlbumBtnWrapper.setVisibility(View.GONE);

            userFlingCardsAdapter.notifyDataSetChanged();

            searchManager.setPage(0);
            searchManager.initSearchPreferences(false);
            // If an earlier load is still pending or running, this call returns without a new
            // request.
            loadUsers();
        }

        // применяем текущую конфигурацию с задержкой
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reapplies the application's stored current configuration through
                // onConfigurationChanged.
                onConfigurationChanged(LPApplication.getInstance().currentConfig);

                root.findViewById(R.id.dating_game_yes);

            }
        }, 150);
    }

    /**
     * Nothing to release for this screen.
     */
    @Override
    public void cleanUp() {

    }
}
