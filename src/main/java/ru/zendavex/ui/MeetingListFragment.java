/*
 * Shows a two-column staggered grid of users fetched page by page from a MeetingManager, above a
 * panel where the user creates or cancels their own meeting. onCreateView wires the views, builds
 * the grid and a horizontal strip of meeting types, and starts checkCurrentMeeting. That request
 * sets up the ready-to-meet toggle once the server answers, and updateUI starts the first page
 * load. Each page loads on a background thread and is posted to the UI thread, where a page-0
 * result replaces the grid and later pages are appended. currentMeetingId and currentMeetingType
 * are shared by loading, creating and deleting a meeting and mirrored into Settings.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.adapter.MeetingListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.search.MeetingManager;
import ru.zendavex.ui.search.SearchSettingsFragment;
import ru.zendavex.utill.EndlessScrollListener;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

public class MeetingListFragment extends BaseFragment {

    private static final String TAG = MeetingListFragment.class.getSimpleName();

    /**
     * Vertical grid manager with columnNumber spans; each EndlessScrollListener built in updateUI
     * wraps this instance, so it must exist before updateUI runs.
     */
    private StaggeredGridLayoutManager staggeredGridLayoutManager;//используем здесь staggeredGridLayoutManager
    /**
     * The listener currently attached to the grid, kept so updateUI can detach it before adding a
     * new one; otherwise every updateUI call would stack another listener and each scroll would
     * fire several page loads.
     */
    private EndlessScrollListener scrollListener;
    /**
     * Account user read in onCreateView; its avatarURL decides whether switching the toggle on may
     * open the meeting-type list.
     */
    protected User mUser;
    private SwipeRefreshLayout pullToRefreshView;
    private Activity mContext;
    private MeetingListAdapter searchAdapter; //наш кастомый адаптер для работы с ресайклер вью
    private Button expandFilter;
    private RecyclerView searchListView;//наш списко ресайклер вью
    private MeetingManager searchManager; //менеджер для работы с серверной частью
    private ProgressBar progressBar;
    /**
     * Shown when a finished load leaves the grid adapter with zero items, hidden as soon as it has
     * any.
     */
    private View girlsOverView;
    /**
     * Used both as the grid span count and as the divisor for cellWidth.
     */
    private int columnNumber = 2;
    private SwitchCompat readyToMeetToggle;
    private View createMeetingContainer;
    private View meetingListContainer;

    /**
     * Set true when a page request starts and back to false when it finishes or fails.
     */
    private boolean isLoading = false;

    /**
     * Server id of the user's meeting; 0 means none was loaded or created here, which makes
     * switching the toggle off skip the delete request.
     */
    private int currentMeetingId = 0;
    /**
     * Meeting type index, taken from the server or from the tapped strip position; it is also the
     * numeric suffix of the drawable name "meeting_icon_N".
     */
    private int currentMeetingType = 0;

    /**
     * Stays 0 until onCreateView reads the search_grid_middle_padding dimension, then feeds
     * cellWidth.
     */
    private int paddingSize = 0;
    /**
     * Width of one grid column in pixels; e.g. a 1080 px screen with 16 px padding gives (1080 -
     * 32) / 2 = 524.
     */
    private int cellWidth;

    /**
     * Menu item ids; onOptionsItemSelected tells the items apart by these values.
     */
    private static final int MENU_ID_SEARCH = 1;


    private static final int MENU_ID_MY_PROFILE = 2;

    /**
     * Marks the fragment as a root screen for the BaseFragment navigation.
     */
    public MeetingListFragment() {
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_search_page, null);

        readyToMeetToggle = (SwitchCompat) root.findViewById(R.id.ready_to_meet_toggle);
        girlsOverView = root.findViewById(R.id.girls_are_over_container);
        expandFilter = (Button)root.findViewById(R.id.expand_button);
        progressBar = (ProgressBar) root.findViewById(R.id.image_loader_progress_container);
        searchListView = (RecyclerView) root.findViewById(R.id.search_list);
        pullToRefreshView = (SwipeRefreshLayout) root.findViewById(R.id.search_list_container);
        // Item clicks start enabled; every handler that opens another screen clears this flag, so
        // a second quick tap is ignored.
        setAllowItemClick(true);
        mUser = LPApplication.getInstance().getAccountService().getUser();

        mContext = getActivity();

        // Publishes this root view through a static field on UserHomeActivity.
        UserHomeActivity.currentInflatedRoot = root;

        //настраиваем адаптер
        searchAdapter = new MeetingListAdapter(new ArrayList<>(), MeetingListFragment.this, searchListView);
        searchListView.setHasFixedSize(true);
        searchListView.setAdapter(searchAdapter);

        // With no item animator, the range notifications in loadNextPage apply without animations;
        // view type 0 keeps up to 25 recycled holders and 25 more are cached, so scrolling back
        // rebinds less.
        searchListView.setItemAnimator(null);
        searchListView.getRecycledViewPool().setMaxRecycledViews(0, 25);
        searchListView.setItemViewCacheSize(25);

        //layout manager для нашего ресайклера
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(columnNumber, StaggeredGridLayoutManager.VERTICAL);
        // Lets the staggered grid move items between spans to close gaps left by cells of
        // different heights.
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        searchListView.setLayoutManager(staggeredGridLayoutManager);

        // The refresh container's margin params get left = paddingSize and top = 15 and are then
        // set as the grid's layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pullToRefreshView.getLayoutParams();
        params.setMargins(paddingSize, 15, 0, 0); // left, top, right, bottom
        searchListView.setLayoutParams(params);

        // The manager gets the current account user and this fragment; searchUsers later runs
        // against it.
        searchManager = new MeetingManager(LPApplication.getInstance().getAccountService().getUser(), this);

        paddingSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.search_grid_middle_padding);
        // Computed only after paddingSize is read, so the subtraction uses the real padding.
        cellWidth = (LPApplication.getInstance().displayMetrics.widthPixels - (2 * paddingSize)) / columnNumber;

        // The "meeting" prefix is set here and again in showSettings, so the grid and the settings
        // screen use the same prefix.
        searchManager.setSearchPrefix("meeting");
        searchManager.setCellWidth(cellWidth);

        // Pull-to-refresh goes through resetData, which sets page 0 so the callback in
        // loadNextPage clears the grid before adding fresh results.
        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                resetData();
            }
        });

        createMeetingContainer = root.findViewById(R.id.create_meeting_container);
        meetingListContainer = root.findViewById(R.id.meetings_list_container);

        // Asynchronous: the toggle has no listener from this fragment until the server answers.
        checkCurrentMeeting();

        // Cancel shows the create panel and unchecks the toggle; if the toggle was checked and its
        // listener is attached, that uncheck sends deleteMeeting, and checkCurrentMeeting then
        // asks the server again.
        root.findViewById(R.id.meeting_list_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMeetingContainer.setVisibility(View.VISIBLE);
                meetingListContainer.setVisibility(View.GONE);
                readyToMeetToggle.setChecked(false);
                checkCurrentMeeting();
            }
        });

        // Opens search settings only while clicks are allowed, then blocks further taps.
        expandFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isAllowItemClick()) {
                    showSettings();
                    setAllowItemClick(false);
                }
            }
        });

        //список с иконками
        RecyclerView mMeetingsList = (RecyclerView) root.findViewById(R.id.meetings_list);

        // One icon per meeting type, scrolled horizontally; tapping one creates a meeting of that
        // type.
        mMeetingsList.setAdapter(new MeetingsListAdapter());
        mMeetingsList.setHasFixedSize(true);
        mMeetingsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        LPApplication.sendFireBaseEvent("search_show", null);

        // Attaches the endless-scroll listener and requests the first page.
        updateUI();

        return root;
    }

    /**
     * Resets the loading flag, attaches an endless-scroll listener that loads further pages (in
     * place of the one an earlier call attached), and loads one page immediately once the views
     * exist.
     */
    @Override
    public void updateUI()
    {
        if(searchListView != null)
        {
            isLoading = false;

            searchListView.removeOnScrollListener(scrollListener);
            scrollListener = new EndlessScrollListener(staggeredGridLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view)
                {
                    loadNextPage();
                }
            };

            //слушатель пролистывания нашего recyclerView
            searchListView.addOnScrollListener(scrollListener);

            // pullToRefreshView is assigned in onCreateView, so calls made before the view exists
            // only reset the listener and load nothing.
            if(pullToRefreshView != null){
                loadNextPage();
            }
        }
    }

    /**
     * Reads the user's meetings on a pool thread. On the UI thread it takes the first entry of
     * "meetings", stores its id and type in the fields and in Settings, and shows the active state
     * with the toggle checked. A missing or empty array or a failed response shows the inactive
     * state. Only after that is the toggle listener attached, so the checked state set here on the
     * first call does not open the list.
     */
    private void checkCurrentMeeting() {
        new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()){
            @Override
            protected void onPreExecute() {
                // Set before calling the base onPreExecute so the base sees it when it runs.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().getMyMeeting();
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);

                if(response.ok){
                    JSONArray json = response.jsResponse.optJSONArray("meetings");

                    if(json != null && json.length() > 0) {
                        // Only the first meeting counts; optInt gives 0 for a missing id, which
                        // the toggle listener treats as no meeting.
                        JSONObject current = json.optJSONObject(0);

                        if(current != null) {
                            currentMeetingId = current.optInt("id");
                            currentMeetingType = current.optInt("type");
                            Settings.setCurrentMeetingId(currentMeetingId);
                            Settings.setCurrentMeetingType(currentMeetingType);
                        }

                        // Runs for any non-empty array, even if its first entry is not an object;
                        // the icon then uses the current currentMeetingType.
                        setCreateMeetingState(true);
                        readyToMeetToggle.setChecked(true);
                    } else {
                        setCreateMeetingState(false);
                    }
                } else {
                    setCreateMeetingState(false);
                }

                // The create panel becomes visible whatever the server answered.
                createMeetingContainer.setVisibility(View.VISIBLE);

                //если пользователь когда либо создал встречу вновь нажимая этот переключатель, то сразу попадает на страничку выбора встреч
                readyToMeetToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Switching on needs a non-empty avatarURL; a null or "" URL shows a
                        // toast, opens the profile editor and switches the toggle back off.
                        if(isChecked) {
                            String url = mUser.avatarURL;
                            if (url == null || url.length() == 0) {
                                //не добавлена аватарка
                                LPApplication.getInstance().showToast(R.string.str_meeting_need_photo, Toast.LENGTH_LONG);

                                UserHomeActivity.addFragment(new MyProfileFragment(), "ru.zendavex.ui.EditMyProfileFragment", false);

                                // This uncheck re-enters the listener with false, which hides the
                                // list and sends deleteMeeting for currentMeetingId, if any.
                                readyToMeetToggle.setChecked(false);

                            } else {
                                // INVISIBLE rather than GONE keeps the create panel's space in the
                                // layout while the type list is shown.
                                createMeetingContainer.setVisibility(View.INVISIBLE);
                                meetingListContainer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            //надо удалить встречу
                            meetingListContainer.setVisibility(View.GONE);
                            // No meeting loaded or created yet: there is nothing to delete.
                            if (currentMeetingId == 0) {
                                return;
                            }
                            // Deletes the stored meeting on a pool thread. Success shows the
                            // inactive state and writes -1 to Settings; failure restores the
                            // active state, since the meeting still exists on the server.
                            new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {

                                @Override
                                protected void onPreExecute() {
                                    showDialog = false;
                                    super.onPreExecute();
                                }

                                @Override
                                protected LPResponse doInBackground(Void... v) {
                                    return LPApplication.getInstance().getAccountService().deleteMeeting(currentMeetingId);
                                }

                                @Override
                                protected void onPostExecute(LPResponse response) {
                                    super.onPostExecute(response);

                                    if(response.ok) {
                                        setCreateMeetingState(false);
                                        Settings.setCurrentMeetingId(-1);

                                    } else {
                                        setCreateMeetingState(true);
                                    }
                                }
                            }.executeInThreadPool();
                        }
                    }
                });
            }
        }.executeInThreadPool();
    }

    /**
     * Switches the panel between its two states. Active uses the second title, hides the
     * description and shows the icon resolved by name in the package named by
     * package_name_for_resources; e.g. type 3 looks up drawable "meeting_icon_3". Callers must set
     * currentMeetingType first.
     */
    private void setCreateMeetingState(boolean isActive) {
        TextView createMeetTitle = (TextView) root.findViewById(R.id.create_meet_title);
        TextView createMeetDescr = (TextView) root.findViewById(R.id.create_meet_descr);
        ImageView createMeetIcon = (ImageView) root.findViewById(R.id.selected_meeting_icon);

        createMeetTitle.setText(isActive ? R.string.str_meetings_create_meeting_title_2 : R.string.str_meetings_create_meeting_title);

        if(isActive) {
            createMeetDescr.setVisibility(View.GONE);
            createMeetIcon.setVisibility(View.VISIBLE);
            createMeetIcon.setImageResource(getActivity().getResources().getIdentifier("meeting_icon_" + currentMeetingType, "drawable",
                    getActivity().getResources().getString(R.string.package_name_for_resources)));
        } else {
            createMeetDescr.setVisibility(View.VISIBLE);
            createMeetIcon.setVisibility(View.GONE);
        }
    }

    private void loadNextPage() {

        isLoading = true;

        // The page number at request time, captured so the callback can tell a reset load (0) from
        // an appended page.
        final int currentPage = searchManager.page;

        //получаем данные с сервера
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                searchManager.searchUsers(new IManagerUsersCallback() {
                    @Override
                    public int onFinish(final List mUsersList) {

                        isLoading = false;

                        Activity activity = getActivity();
                        // If the fragment has been detached, the results are dropped but their
                        // count is still returned to the manager.
                        if(activity == null) {
                            return mUsersList.size();
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                //хранит значение последней позиции вставки, по умолчанию ноль
                                int prevLen = searchAdapter.getItemCount();

                                // A page-0 result replaces existing items; e.g. a refresh with 40
                                // cells shown removes positions 0 to 39 before the new page is
                                // added.
                                if(currentPage == 0 && prevLen > 0){
                                    searchAdapter.clearData();
                                    searchAdapter.notifyItemRangeRemoved(0, prevLen);
                                }

                                // Appends after the existing items, or after an empty list
                                // following the clear above.
                                searchAdapter.addData(mUsersList);

                                searchAdapter.setCellWidth(cellWidth);

                                if(getActivity() != null) {
                                    // A second post from the UI thread: view visibility and insert
                                    // notifications run in a later message, after addData.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The progress bar is hidden only once there is data;
                                            // an empty result shows the empty-state view and
                                            // leaves the bar as it was.
                                            if (searchAdapter.getItemCount() > 0) {
                                                progressBar.setVisibility(View.GONE);
                                                girlsOverView.setVisibility(View.GONE);
                                            } else {
                                                girlsOverView.setVisibility(View.VISIBLE);
                                            }

                                            //поддержка либо первой загрузки данных, либо перезагрузки
                                            if (prevLen == 0 || currentPage == 0) {
                                                searchAdapter.notifyItemRangeInserted(0, mUsersList.size());
                                            } else {
                                                searchAdapter.notifyItemRangeInserted(prevLen, mUsersList.size());
                                            }

                                            if (pullToRefreshView.isRefreshing())
                                                pullToRefreshView.setRefreshing(false);

                                        }
                                    });
                                }
                            }
                        });
                        // The returned count goes back to the manager, which receives it whether
                        // or not the UI is updated.
                        return mUsersList.size();
                    }

                    @Override
                    public void onException(final LPResponse r) {
                        // The loading flag is cleared, the refresh spinner stopped and the error
                        // shown. The grid keeps its current contents.
                        isLoading = false;
                        Log.e(TAG, "loadPeopleOther error: " + r.strErr);
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pullToRefreshView.setRefreshing(false);
                                    // The grid keeps its items; only the server error text is
                                    // shown.
                                    LPApplication.getInstance().showToast(r.strErr.toString());
                                }
                            });
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * On a configuration change while attached, the scroll listener is rebuilt and one more page
     * is requested.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (getActivity() == null || newConfig == null) return;


        updateUI();
    }

    /**
     * Hands the same MeetingManager to the settings screen, so onBackEvent can read
     * isSearchSettingsUpdated from it afterwards.
     */
    private void showSettings() {
        if(getActivity() != null) {
            SearchSettingsFragment search = new SearchSettingsFragment();
            search.setSearchManager(searchManager);
            search.setModeFromMeeting(true);
            search.setSearchPrefix("meeting");
            UserHomeActivity.addFragment(search, "ru.zendavex.ui.search.SearchSettingsFragment", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(getActivity() != null) {

            User user = LPApplication.getInstance().getAccountService().getUser();

            // The profile item has order 1 and the search item order 0, so search comes first;
            // both always show in the bar.
            menu.add(Menu.NONE, MENU_ID_MY_PROFILE, 1, "").
                    setIcon(R.drawable.ic_more_menu_white).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(Menu.NONE, MENU_ID_SEARCH, 0, "")
                    .setIcon(R.drawable.action_bar_search_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            View v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.geo_chat_action_bar_menu_view, null);

            // The profile item shows the inflated avatar view, so its taps reach the view's click
            // listener below and not onOptionsItemSelected.
            MenuItem item = menu.findItem(MENU_ID_MY_PROFILE);
            item.setActionView(v);

            v.findViewById(R.id.adminStatusIcon).setVisibility(View.GONE);

            /**
             * Loading current user avatar.
             */
            ImageLoaderHelper.getInstance().loadCircleImage(
                    LPApplication.replaceFromEnd(user.avatarURL, "@", "m_"),
                    (ImageView) v.findViewById(R.id.geoChatAvatar),
                    0, //plachholder
                    null,
                    true,
                    LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                    LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                    null,
                    300,
                    null,
                    R.drawable.img_upload_photo_stub);

            // Opens the profile info screen once and blocks further item clicks.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isAllowItemClick()) {
                        setAllowItemClick(false);
                        UserHomeActivity.addFragment(new MyProfileInfoFragment(), UserHomeActivity.MY_PROFILE_INFOTAG, false);
                        setAllowItemClick(false);
                    }
                }
            });

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // While clicks are blocked the search tap is still consumed (true) but does nothing; any
        // other id returns false so other handlers may take it.
        if (item.getItemId() == MENU_ID_SEARCH)
        {
            if(!isAllowItemClick()) {
                return true;
            }
            setAllowItemClick(false);
            showSettings();
            return true;
        }

        return false;
    }

    /**
     * Restores this root screen's toolbar on every resume and back navigation: no home button or
     * title, white title colour, pink background, counters and bottom menu visible.
     */
    private void setupActionBar() {
        //убираем возможноть отображения кнопки Home в ActionBar
        //настраиваем ActionBar стандартным образом и даем само приложение
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
        //скрываем заголовок
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(false);
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.VISIBLE);

        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));

        UserHomeActivity.getInstance().getSupportActionBar().show();
        // Top padding equal to the action bar height keeps the content below the shown bar.
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight(), 0, 0);

        LPApplication.getInstance().switchTitleBar(getActivity(), false);
        if(UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
        }

        // Forces onCreateOptionsMenu to rebuild the search and avatar items.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        setupActionBar();
    }

    /**
     * On return to this fragment the create panel is reset. Coming back from search settings with
     * changed settings, the grid restarts from page 0 with refreshed preferences; updateUI then
     * requests it, and the callback clears the old cells.
     */
    @Override
    public void onBackEvent()
    {
        setupActionBar();

        createMeetingContainer.setVisibility(View.VISIBLE);
        meetingListContainer.setVisibility(View.GONE);

        if("ru.zendavex.ui.search.SearchSettingsFragment".equals(previousFragmentTAG)) {
            if(searchManager.isSearchSettingsUpdated) {
                pullToRefreshView.setRefreshing(true);
                searchManager.setPage(0);
                searchManager.initSearchPreferences(false);
                updateUI();
            }
        }
    }

    @Override
    public void cleanUp()
    {

    }

    /**
     * Restarts paging at 0 with preferences reloaded and fetches the first page; loadNextPage
     * clears the grid when it arrives. Before onCreateView (no refresh view) nothing happens.
     */
    public void resetData() {
        Log.e(TAG, "about to update (reset) data");

        if( pullToRefreshView != null ) {
            pullToRefreshView.setRefreshing(true);
            searchManager.setPage(0);
            searchManager.initSearchPreferences(false);
            loadNextPage();
        }
    }

    /**
     * One icon per entry of R.array.meeting_data. A row's position is both the meeting type sent
     * to createMeeting and the suffix of its drawable name.
     */
    private class MeetingsListAdapter extends RecyclerView.Adapter<MeetingsListAdapter.ViewHolder> {

        private String[] meetingTypeList;

        private final LayoutInflater mInflater;

        public MeetingsListAdapter() {

            this.meetingTypeList = getResources().getStringArray(R.array.meeting_data);

            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public String[] getItems() {
            return this.meetingTypeList;
        }

        @Override
        public int getItemCount() {
            return this.meetingTypeList.length;
        }

        /**
         * Returns null for an empty array or an index at or past the end.
         */
        public String getItem(int i) {
            if (getItemCount() == 0) return null;
            return (i < getItemCount()) ? this.meetingTypeList[i] : null;
        }

        @Override
        public MeetingsListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
            View v = mInflater.inflate(R.layout.view_row_create_meeting_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            viewHolder.icon.setImageResource(getActivity().getResources().getIdentifier("meeting_icon_" + position, "drawable",
                    getActivity().getResources().getString(R.string.package_name_for_resources)));

            viewHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap hides the type list, sets the type first so setCreateMeetingState
                    // shows the right icon, and creates the meeting on a pool thread. Success
                    // stores the returned "id_meet" in the field and in Settings; failure shows
                    // the inactive state. Clicks are blocked right after the task starts.
                    if(isAllowItemClick()) {
                        createMeetingContainer.setVisibility(View.VISIBLE);
                        meetingListContainer.setVisibility(View.GONE);

                        currentMeetingType = position;

                        //создаем встречу
                        new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {

                            @Override
                            protected void onPreExecute() {
                                showDialog = false;
                                super.onPreExecute();
                            }

                            @Override
                            protected LPResponse doInBackground(Void... v) {
                                return LPApplication.getInstance().getAccountService().createMeeting(position);
                            }

                            @Override
                            protected void onPostExecute(LPResponse response) {
                                super.onPostExecute(response);

                                if (response.ok) {

                                    currentMeetingId = response.jsResponse.optInt("id_meet");

                                    setCreateMeetingState(true);

                                    Settings.setCurrentMeetingId(currentMeetingId);
                                    Settings.setCurrentMeetingType(currentMeetingType);

                                } else {
                                    setCreateMeetingState(false);
                                }
                            }
                        }.executeInThreadPool();
                        setAllowItemClick(false);
                    }
                }
            });
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Looks up the row's button, icon and label once per inflated row so binding does not
         * search the view tree again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            View btn;
            ImageView icon;
            TextView label;

            public ViewHolder(View v) {
                super(v);
                btn = v.findViewById(R.id.meeting_btn);
                icon = (ImageView)v.findViewById(R.id.meeting_icon);
                label = (TextView)v.findViewById(R.id.meeting_label);
            }
        }
    }
}
