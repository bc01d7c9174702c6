/*
 * Shows lists of users in a TabHost, one tab per list, each tab filled by its own SeeManager. With
 * mode MODE_I_LIKED it builds two tabs ("i_like" and "i_liked"); any other mode builds one
 * "both_like" tab and hides the tab strip. Tab switches and pull-to-refresh both go through
 * resetData, which resets the manager to page 0 and runs cacheInBackground, then appendCachedData,
 * in an async task, at most one running task per adapter. The loaded users pass from the manager
 * callback through the adapter's data field into the wrapped SympathyNewAdapter. An empty result
 * shows the shared "first move" stub with a message chosen by the tab tag.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zendavex.adapter.SympathyNewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.SeeManager;
import ru.zendavex.utill.LPAsyncTask;

public class SympathyFragment extends BaseFragment {
    private static final String TAG = "SympathyFragment";

    /**
     * MODE_I_LIKE and MODE_MUTUAL both take the single-tab branch in onCreateView; only
     * MODE_I_LIKED builds two tabs.
     */
    public static final int MODE_I_LIKE = 0;
    public static final int MODE_I_LIKED = 1;
    public static final int MODE_MUTUAL = 2;
    /**
     * Defaults to 0 (MODE_I_LIKE); setMode has to run before onCreateView, since the tabs are
     * chosen there.
     */
    private int mode;

    private TabHost tabs;

    /**
     * Indexed by the tab index passed to addTabSpec; at most two slots are filled, and empty slots
     * stay null and are skipped by setSwipeViewVisibility.
     */
    private SwipeRefreshLayout swipeViewsArray[] = new SwipeRefreshLayout[3];
    /**
     * Keyed by adapter, so resetData can tell whether a reload for that tab is still running.
     */
    HashMap<SympathyAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<>();

    private Context mContext;

    /**
     * Only the adapters for the current mode are created; the others stay null.
     */
    public SympathyAdapter adapterLikedMe;
    public SympathyAdapter adapterILiked;
    public SympathyAdapter adapterMatches;

    private View sympathyAbsentScreen;
    private View sympathyBlockScreen;
    private View sympathyTabs;

    /**
     * One stub shared by all tabs; whichever adapter finishes loading last sets its visibility and
     * text.
     */
    private View firstMoveStub;
    private TextView firstMoveMessage;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LPApplication.sendGoogleAnalyticsScreenView("Likes");
        root = inflater.inflate(R.layout.fragment_sympathy, null);

        firstMoveStub = root.findViewById(R.id.first_move_stub);
        firstMoveMessage = (TextView) root.findViewById(R.id.first_move_tv_message);

        mContext = getActivity();
        // Stored statically on UserHomeActivity.
        UserHomeActivity.currentInflatedRoot = root;

        UserHomeActivity.newsymp = 0;
        // Called after newsymp is zeroed, so it runs with the cleared value.
        UserHomeActivity.getInstance().recreateMenuIndicator();

        tabs = (TabHost) root.findViewById(android.R.id.tabhost);
        // setup() is needed before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabs.setup();

        if (mode == MODE_I_LIKED) {
            adapterILiked = addTabSpec(0, "i_like", R.id.i_like, R.id.i_like_container, R.string.str_messages_my_sym, 4);
            adapterLikedMe = addTabSpec(1, "i_liked", R.id.i_liked, R.id.i_liked_container, R.string.str_messages_sym, 5);
            // Endless appending starts off for this tab; resetData later sets it from
            // manager.isNext().
            adapterLikedMe.setKeepOnAppending(false);
        } else {
            adapterMatches = addTabSpec(0, "both_like", R.id.both_like, R.id.both_like_container, R.string.str_messages_sym_mutual, 6);
            // With a single tab the strip would only show one title, so it is hidden.
            tabs.getTabWidget().setVisibility(View.GONE);
        }

        // if we are restoring state then restore previously active tab index
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
            tabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
        } else {
            tabs.setCurrentTab(0);
        }
        LPApplication.getInstance().setUpTabsStyle(tabs);

        // removing tab titles paddings and making them smaller
        int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
            tabs.getTabWidget().getChildAt(i).setPadding(padding, 0, padding, 0);
            TextView title = ((TextView) ((tabs.getTabWidget()).getChildAt(i)).findViewById(android.R.id.title));
            if (title != null) {
                // setTextSize(float) takes scaled pixels, so the titles are 10sp.
                title.setTextSize(10);
            }
        }

        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tab ids are the tags given to addTabSpec; any id other than the two checked,
                // "both_like" included, goes to the mutual adapter. Each switch reloads the chosen
                // tab from page 0.
                if ("i_liked".equals(tabId)) {
                    resetData(adapterLikedMe);
                } else if ("i_like".equals(tabId)) {
                    // Firebase analytics
                    LPApplication.sendFireBaseEvent("sympathy_show_ilike", null);

                    resetData(adapterILiked);
                } else {
                    // Firebase analytics
                    LPApplication.sendFireBaseEvent("sympathy_show_mutual", null);

                    resetData(adapterMatches);
                }

                LPApplication.getInstance().setUpTabsStyle(tabs);
                // Only the selected tab's swipe layout stays visible, so only its refresh gesture
                // is active.
                setSwipeViewVisibility();
            }
        });

        // The listener has not fired for the initial tab, so visibility is set here once.
        setSwipeViewVisibility();

        sympathyAbsentScreen = root.findViewById(R.id.sympathy_overlay_sympathy_absent);
        sympathyBlockScreen = root.findViewById(R.id.sympathy_block_container);
        sympathyTabs = root.findViewById(android.R.id.tabhost);


        View.OnClickListener playGameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared after adding DatingsFragment, so repeated taps add no more
                // fragments until it is set back.
                if (isAllowItemClick()) {
                    DatingsFragment datingsFragment = new DatingsFragment();
                    UserHomeActivity.addFragment(datingsFragment, "ru.zendavex.ui.DatingsFragment", false);
                    setAllowItemClick(false);
                }
            }
        };
        root.findViewById(R.id.play_game_btn).setOnClickListener(playGameClickListener);
        // The second button is looked up by tag inside the block container and shares the same
        // listener.
        View secondPlayGameBtn = sympathyBlockScreen.findViewWithTag("play_game_btn_2");
        secondPlayGameBtn.setOnClickListener(playGameClickListener);

        return root;
    }


    /**
     * Registers the tab with the list view as its content, then wires a new SeeManager of the
     * given seeType, an empty SympathyNewAdapter and the endless SympathyAdapter to that list. The
     * swipe layout is stored at idx, so idx has to match the tab's position.
     */
    private SympathyAdapter addTabSpec(final int idx, String tag, int listViewResId,
                                final int swipeViewResId, int titleResId, int seeType) {
        TabHost.TabSpec tabSpec = tabs.newTabSpec(tag);
        tabSpec.setContent(listViewResId);
        tabSpec.setIndicator(getActivity().getString(titleResId));

        tabs.addTab(tabSpec);

        SeeManager manager = new SeeManager(seeType);
        SympathyNewAdapter wrappedAdapter = new SympathyNewAdapter(getActivity(), new ArrayList<OtherUser>(), tag, this);

        final ListView listView = (ListView) root.findViewById(listViewResId);
        final SympathyAdapter adapterEndless = new SympathyAdapter(getActivity(), wrappedAdapter, manager, listView, tag);
        listView.setAdapter(adapterEndless);

        SwipeRefreshLayout swipeView = (SwipeRefreshLayout) root.findViewById(swipeViewResId);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                // Read back from the list so the refresh acts on this tab's adapter.
                SympathyAdapter adapter = (SympathyAdapter) listView.getAdapter();
                // Set before resetData so appendCachedData replaces the items instead of
                // appending, and getPendingView hides the loading row.
                adapter.fromPull.set(true);
                resetData(adapter);
            }
        });
        swipeViewsArray[idx] = swipeView;

        return adapterEndless;
    }

    private void setSwipeViewVisibility() {
        for (int i = 0; i < swipeViewsArray.length; i++) {
            if (swipeViewsArray[i] != null) {
                // Compares each slot index with the current tab, so slot order has to follow tab
                // order.
                swipeViewsArray[i].setVisibility((i == tabs.getCurrentTab()) ? View.VISIBLE : View.GONE);
            }
        }
    }


    /**
     * Endless adapter for one tab. A load fills data from the manager callback, and
     * appendCachedData then moves data into the wrapped adapter. is1stPage and the inherited
     * fromPull and is1stCall flags decide whether the shown items are replaced or extended.
     */
    public class SympathyAdapter extends LPEndlessAdapter {

        private SeeManager manager;
        private ListView view;
        private String tag;
        private List<OtherUser> data = new ArrayList<>();
        /**
         * Only ever added to, so after any load returns users, a later empty load no longer shows
         * the stub.
         */
        private int loadDataSize = 0;
        private AtomicBoolean is1stPage = new AtomicBoolean(true);

        public SympathyAdapter(Context ctxt, ListAdapter wrapped,
                           SeeManager manager, ListView view, String tag) {
            super(ctxt, wrapped, R.layout.list_loading);
            this.manager = manager;
            this.view = view;
            this.tag = tag;
        }

        public SeeManager getManager() {
            return manager;
        }

        public ListView getView() {
            return view;
        }

        @Override
        public SympathyNewAdapter getWrappedAdapter() {
            return (SympathyNewAdapter) super.getWrappedAdapter();
        }

        // скрываем крутилку
        @Override
        protected View getPendingView(ViewGroup parent) {
            // When the reload comes from a pull or from the top, the whole pending row is hidden
            // because the swipe spinner already shows progress; otherwise only the round progress
            // inside the row is hidden.
            View pendingView = super.getPendingView(parent);
            if (pendingView != null) {
                View progress = pendingView.findViewById(R.id.loading_round);

                if (fromPull.get() || getFromTop()) {
                    pendingView.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.GONE);
                }
            }
            return pendingView;
        }

        @Override
        public void prepareAppendTask() {
            // Marks the load as coming from the top; cleanUpAppendTask clears the mark, and
            // resetData calls it after appending.
            setFromTop(true);
        }

        @Override
        protected void cleanUpAppendTask() {
            setFromTop(false);
        }

        // load data to data field
        @Override
        public boolean cacheInBackground() {
            // Read before loadUsers, so it reflects the page that this load requests.
            is1stPage.set(manager.curPage == 0);
            manager.loadUsers(new IManagerUsersCallback() {

                @Override
                public int onFinish(List users) {
                    if (users != null) {
                        // A null result keeps the previous list, which appendCachedData has
                        // emptied after its last append.
                        data = users;
                    }
                    // For example, a first load of 0 users leaves the total at 0 and shows the
                    // stub; a later load of 3 users makes it 3 and hides the stub.
                    loadDataSize += data.size();
                    // The stub is left alone once the fragment has been detached.
                    if (getActivity() == null) {
                        return data.size();
                    }
                    if (loadDataSize == 0) {
                        // cacheInBackground runs from doInBackground, so view changes are posted
                        // to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The tag picks the empty-state message: "i_like", "i_liked" and
                                // "both_like" each have their own string; any other tag leaves the
                                // text unchanged.
                                if (tag.equals("i_like")) {
                                    firstMoveStub.setVisibility(View.VISIBLE);
                                    firstMoveMessage.setText(LPApplication.getInstance().getResources().getString(R.string.str_here_your_likes));
                                } else if (tag.equals("i_liked")){
                                    firstMoveStub.setVisibility(View.VISIBLE);
                                    firstMoveMessage.setText(LPApplication.getInstance().getResources().getString(R.string.str_here_you_will_see_who_liked_you));
                                } else if (tag.equals("both_like")){
                                    firstMoveStub.setVisibility(View.VISIBLE);
                                    firstMoveMessage.setText(LPApplication.getInstance().getResources().getString(R.string.str_here_you_will_see_your_crushes));
                                }

                            }
                        });
                    } else {
                        // скрываем заставку
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                firstMoveStub.setVisibility(View.GONE);
                            }
                        });
                    }

                    Log.e("SympathyFragment", "loadSympathy: " + (users != null ? users.size() : 0) + " persons");
                    return data.size();
                }

                @Override
                public void onException(LPResponse response) {
                    Log.e("SympathyFragment", "loadSympathy error: " + response.strErr);
                    // Nothing came to replace the items shown, so they stay.
                    is1stPage.set(false);
                    fromPull.set(false);
                }

            });
            // Records manager.curPage for this manager.type in the app-wide map after loadUsers
            // returns.
            LPApplication.chatSympathyPageMap.put(manager.type, manager.curPage);

            // The result tells the caller whether more pages can be loaded; resetData feeds it to
            // setKeepOnAppending.
            return manager.isNext();
        }

        @Override
        public void appendCachedData() {
            // если данные в обновленном пуле пустые, и это первая загрузка данных
            if (is1stCall.get() && data.size() == 0) {
                // An empty first load keeps whatever is shown and leaves is1stCall set, so the
                // next non-empty load still replaces the list.
                if (fromPull.get()) {
                    fromPull.set(false);
                }
                ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
                return;
            }
            // For example, a pull on a tab showing 20 users that returns 5 clears the list and
            // shows 5; a later page with no pull appends to the existing items.
            if (is1stCall.get() || is1stPage.get() || fromPull.get()) {
                getWrappedAdapter().getItems().clear();
            }
            is1stCall.set(false);
            // добавим полученные данные в окончательный список
            if (data.size() > 0) {
                getWrappedAdapter().addData(data);
                data.clear();
            }
            // Cleared so the next endless append does not clear the list.
            fromPull.set(false);
            ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
        }
    }

    /**
     * The page is reset to 0 even when no new task starts; if a reload for this adapter is still
     * running, the call does nothing else. Example: switching tabs during a pull leaves the
     * running task to finish and starts no second one.
     */
    public void resetData(SympathyAdapter adapterEndless) {
        Log.e("TEST", "GeoChatList about to update (reset) data " + adapterEndless);
        adapterEndless.getManager().curPage = 0;
        if (reloadDataTaskList.get(adapterEndless) == null || reloadDataTaskList.get(adapterEndless).getStatus() == AsyncTask.Status.FINISHED) {
            final SympathyAdapter finalAdapterEndless = adapterEndless;
            LPAsyncTask<Object, Void, Boolean> reloadDataTask = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {

                @Override
                protected void onPreExecute() {
                    // Both settings are made before super.onPreExecute() runs.
                    showDialog = false;
                    this.setCancelable(false);
                    super.onPreExecute();
                    // The stub is hidden while reloading; onFinish shows it again if the total is
                    // still 0.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            firstMoveStub.setVisibility(View.GONE);
                        }
                    });

                    // A pull has already started the spinner; tab switches start it here.
                    if (!((SwipeRefreshLayout) finalAdapterEndless.getView().getParent()).isRefreshing()) {
                        ((SwipeRefreshLayout) finalAdapterEndless.getView().getParent()).setRefreshing(true);
                    }
                }

                @Override
                protected Boolean doInBackground(Object... params) {
                    return finalAdapterEndless.cacheInBackground();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);


                    // Appending continues only while cacheInBackground reports more pages.
                    finalAdapterEndless.setKeepOnAppending(result);
                    finalAdapterEndless.appendCachedData();
                    finalAdapterEndless.cleanUpAppendTask();
                    // The steps replay an endless append by hand: set whether more pages exist,
                    // merge the data, clear the top flag, then report the data as ready.
                    finalAdapterEndless.onDataReady();
                }
            };
            reloadDataTask.executeInThreadPool();
            // Stored after starting, so later resetData calls see this task's status.
            reloadDataTaskList.put(adapterEndless, reloadDataTask);
        }
    }

    public View getRoot() {
        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // tabs is null until onCreateView has run, and then nothing is saved.
        if (tabs != null)
            // save currently selected tab index
            outState.putInt("selected_tab_index", tabs.getCurrentTab());
    }

    @Override
    public String getActionBarTitle() {
        // getString needs an attached activity; when detached the title is null.
        if (getActivity() != null) {
            if (mode == MODE_I_LIKED) {
                return getString(R.string.str_my_profile_messages_settings_sympathy_type);
            } else {
                return getString(R.string.str_notifications_new_crush);
            }
        }
        else {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    @Override
    public void onBackEvent() {
        setupActionBar();
    }

    /**
     * Restores the shared activity chrome that other fragments may change: back arrow, gradient
     * bar with white title, hidden bottom menu and crushes view. It runs from onResume and
     * onBackEvent.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);

        // Top padding is the action bar height plus, on API 19 and later, the status bar height.
        // For example, a 168 px bar and a 72 px status bar give 240 px.
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);

        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.action_bar_gradient));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null) UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        UserHomeActivity.getInstance().getSupportActionBar().show();

        // Rebuilds the options menu for the new action bar state.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Must be called before the view is created; MODE_I_LIKED gives two tabs, and any other value
     * gives the single mutual tab.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
