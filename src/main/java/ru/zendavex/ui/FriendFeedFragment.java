/*
 * Builds a screen with a pager of feed cards above a pull-to-refresh list of friend-feed entries.
 * onCreateView reads the account user, fills the pager through setData, wires the list through
 * addTabSpec, and starts a background load of mutual sympathies that appends up to three cards. A
 * reload goes through resetData: cacheInBackground runs off the UI thread and leaves results in
 * the inner adapter's data and is1stPage fields, then appendCachedData, cleanUpAppendTask and
 * onDataReady run on the UI thread in that order. Dot indicators appear only after
 * setUiPageViewController has run; setActivePageViewButton then moves the highlight.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.adapter.FeedPagerAdapter;
import ru.zendavex.adapter.FriendFeedNewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.FriendFeed;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.FriendFeedManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

/**
 * Root fragment holding both the card pager and the friend-feed list; the user field must be set
 * before setData reads its subscription flags.
 */
public class FriendFeedFragment extends BaseFragment {

    public static final String TAG = FriendFeedFragment.class.getSimpleName();

    private FriendFeedNewAdapter adapter;

    private ViewPager viewPager;
    /**
     * Set in onCreateView to the list's endless adapter, so it stays null until the view is
     * created.
     */
    public FriendFeedAdapter monthListAdapterEndless;

    /**
     * Null until setUiPageViewController builds one dot per pager page.
     */
    private LinearLayout[] mDots;
    private int mDotCount = 0;

    private LinearLayout indicator;

    private PagerAdapter pagerAdapter;
    private FeedPagerAdapter feedPagerAdapter;

    private User user;

    /**
     * Endless wrapper around FriendFeedNewAdapter; each load replaces the wrapped items instead of
     * adding a page below them.
     */
    public class FriendFeedAdapter extends LPEndlessAdapter {
        /**
         * Filled by the manager callback during cacheInBackground and emptied in appendCachedData
         * once its items are copied into the wrapped adapter.
         */
        private List<FriendFeed> data = new ArrayList<FriendFeed>();
        private FriendFeedManager manager;
        private ListView view;

        /**
         * Remembers whether the running load started from page 0, which resetData forces before
         * every reload.
         */
        private AtomicBoolean is1stPage = new AtomicBoolean(true);

        public FriendFeedAdapter(Context context, ListAdapter wrapped, FriendFeedManager manager, ListView view) {
            super(context, wrapped, R.layout.list_loading);
            this.manager = manager;
            this.view = view;
        }

        public FriendFeedManager getManager() {
            return manager;
        }

        public ListView getView() {
            return view;
        }

        @Override
        public FriendFeedNewAdapter getWrappedAdapter() {
            return (FriendFeedNewAdapter) super.getWrappedAdapter();
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // During a pull or a top reload the swipe spinner already shows progress, so the whole
            // pending row is hidden; otherwise only its round progress view is hidden.
            View v = super.getPendingView(parent);

            if (v != null) {
                final View progress = v.findViewById(R.id.loading_round);
                if (fromPull.get() || getFromTop()) {
                    v.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.GONE);
                }
            }

            return v;
        }

        @Override
        public void prepareAppendTask() {
            // Paired with cleanUpAppendTask, which resetData calls after each append to clear the
            // flag again.
            this.setFromTop(true);
        }

        @Override
        protected void cleanUpAppendTask() {
            this.setFromTop(false);
        }

        @Override
        public boolean cacheInBackground() {
            // True right after resetData sets curPage to 0.
            is1stPage.set(manager.curPage == 0);

            manager.loadFeed(new IManagerUsersCallback() {
                @Override
                public int onFinish(List users) {
                    if (users != null) {
                        // The manager's list replaces data instead of being added to it; a null
                        // result keeps the previous contents.
                        data = users;
                    }

                    Log.e(TAG, "load FriendFeedList: " + (users != null ? users.size() : 0) + " persons");
                    return data.size();
                }

                @Override
                public void onException(LPResponse response) {
                    Log.e(TAG, "load FriendFeedList error: " + response.strErr);
                    // Nothing came to replace the items shown, so they stay.
                    is1stPage.set(false);
                }
            });
            // This value becomes the keep-appending flag in resetData.onPostExecute.
            return manager.isNext();
        }

        @Override
        public void appendCachedData() {
            // Only the first call returns early on an empty result: the spinner stops and the
            // shown items, possibly from the shared cache, stay untouched.
            if (is1stCall.get()) {
                is1stCall.set(false);
                if (data.size() == 0) {
                    if(fromPull.get()) {
                        fromPull.set(false);
                    }
                    ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
                    return;
                }
            }

            if (is1stPage.get()) {
                getWrappedAdapter().getItems().clear();
            }

            // Old items are dropped before adding, so the list shows only the latest result; for
            // example, 10 cached entries followed by a 4-entry load leave 4 rows.
            if (data.size() > 0) {
                getWrappedAdapter().getItems().clear();
                getWrappedAdapter().addData(data);
                // Emptied so a later append without a fresh load adds nothing twice.
                data.clear();
            }

            // Both paths end the pull state and stop the swipe spinner, whether or not data
            // arrived.
            if (fromPull.get()) {
                fromPull.set(false);
            }
            ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
        }
    }

    /**
     * At most one reload task per endless adapter; resetData starts a new one only when none
     * exists or the last has finished.
     */
    private HashMap<FriendFeedAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<FriendFeedAdapter, LPAsyncTask>();

    public FriendFeedFragment() {
        isRootFragment = true;
    }

    @Override
    public String getActionBarTitle() {
        return "";
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent; the fragment returns it from this method.
        root = inflater.inflate(R.layout.fragment_friend_feed, null);

        // Must come before setData, which reads the user's star and trial fields.
        user = LPApplication.getInstance().getAccountService().getUser();

        indicator = (LinearLayout) root.findViewById(R.id.indicators);

        viewPager = (ViewPager) root.findViewById(R.id.feed_view_pager);

        // viewPager has to be found first, since setData attaches the adapter to it.
        setData();

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                setActivePageViewButton(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // нам надо сбросить
        UserHomeActivity.newviews = 0;
        // Publishes this view as the activity's current root.
        UserHomeActivity.currentInflatedRoot = root;


        // Wires the list and its swipe layout; the adapter is kept in monthListAdapterEndless.
        monthListAdapterEndless = addTabSpec(R.id.action_event_list_month, R.id.action_event_list_container);

        // получаем взаимку
        LPAsyncTask<Void, Void, ArrayList<OtherUser>> task = new LPAsyncTask<Void, Void, ArrayList<OtherUser>>(getContext()) {
            @Override
            protected void onPreExecute() {
                // No blocking dialog for this load; the cards just appear when it finishes.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected ArrayList<OtherUser> doInBackground(Void... params) {
                return loadMutual();
            }

            @Override
            protected void onPostExecute(ArrayList<OtherUser> users) {
                super.onPostExecute(users);

                if (users != null) {
                    // Adds at most three cards: with two users the loop breaks at i = 2, with five
                    // it stops after index 2.
                    for (int i = 0; i <= 2; i++) {
                        Log.d(TAG,"addItem LPAsyncTask = " + users.size());
                        if (users.size() <= i) {
                            break;
                        }
                        OtherUser user = users.get(i);

                        feedPagerAdapter.addItem(3, user);
                        Log.d(TAG,"addItem LPAsyncTask = " + user.name);
                    }
                    // Notified once after all additions, not per card.
                    feedPagerAdapter.notifyDataSetChanged();
                }
            }
        };
        task.executeInThreadPool();

        return root;
    }

    /**
     * Card choice: type 1 for a non-star user with trial enabled, type 2 when a meeting id is
     * stored (zero or above), type 4 for a star with a positive elite expiry; 1 and 4 therefore
     * never appear together.
     */
    private void setData() {
        feedPagerAdapter = new FeedPagerAdapter(getChildFragmentManager(), getContext(), this);

        int meetid = Settings.getCurrentMeetingId();

        if (!user.isStar && user.isTrialSubscribeEnabled) {
            feedPagerAdapter.addItem(1, null);
            Log.d(TAG,"addItem FEED_TRIAL");
        }

        if (meetid >= 0) {
            feedPagerAdapter.addItem(2, null);
            Log.d(TAG,"addItem FEED_RAISE_PROFILE");
        }

        if (user.isStar && user.eliteExpireTime > 0) {
            feedPagerAdapter.addItem(4, null);
            Log.d(TAG,"addItem FEED_PREMIUM_ACCESS");
        }

        viewPager.setAdapter(feedPagerAdapter);
        // Opens on the first card whichever cards were added.
        viewPager.setCurrentItem(0);
    }

    private FriendFeedAdapter addTabSpec(int listId, int refreshLayoutId) {
        final FriendFeedManager manager = new FriendFeedManager();
        // The list lives in an application-wide map under key 3, so a new instance of this
        // fragment starts with the same entries; it is created and stored on first use.
        ArrayList<FriendFeed> cacheList = LPApplication.chatFriendFeedMap.get(3);
        if (cacheList == null) {
            cacheList = new ArrayList<FriendFeed>();
            LPApplication.chatFriendFeedMap.put(3, cacheList);
        }

        this.adapter = new FriendFeedNewAdapter(this.getActivity(), cacheList, this);

        final ListView listView = (ListView) root.findViewById(listId);

        final FriendFeedAdapter endlessAdapter = new FriendFeedAdapter(this.getActivity(), adapter, manager, listView);

        listView.setAdapter(endlessAdapter);

        Log.e(TAG, "endlessAdapter.getAdapter().getCount() = " + endlessAdapter.getAdapter().getCount());

        // A reload starts at once only when cached entries are already shown.
        if (endlessAdapter.getAdapter().getCount() > 0) {
            resetData(endlessAdapter);
        }

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) root.findViewById(refreshLayoutId);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                // The list's current adapter is read and cast on each pull, then reloaded from
                // page 0.
                FriendFeedAdapter endlessAdapter = (FriendFeedAdapter) listView.getAdapter();
                resetData(endlessAdapter);
            }
        });

        return endlessAdapter;
    }

    public void resetData(final FriendFeedAdapter friendFeedAdapterEndless) {
        Log.e("TEST", "about to update (reset) data " + friendFeedAdapterEndless);
        // Reset even when a reload is already running, so the next cacheInBackground call starts
        // from the first page.
        friendFeedAdapterEndless.getManager().curPage = 0;

        if (reloadDataTaskList.get(friendFeedAdapterEndless) == null
                || reloadDataTaskList.get(friendFeedAdapterEndless).getStatus() == AsyncTask.Status.FINISHED) {

            LPAsyncTask task = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
                @Override
                protected void onPreExecute() {
                    showDialog = false;
                    // The load cannot be cancelled.
                    setCancelable(false);
                    super.onPreExecute();

                    SwipeRefreshLayout refreshLayout = ((SwipeRefreshLayout) friendFeedAdapterEndless.getView().getParent());
                    // A pull already shows the spinner; a reload started in code turns it on here.
                    if (!refreshLayout.isRefreshing()) {
                        ((SwipeRefreshLayout) friendFeedAdapterEndless.getView().getParent()).setRefreshing(true);
                    }
                }

                @Override
                protected Boolean doInBackground(Object... params) {
                    return friendFeedAdapterEndless.cacheInBackground();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Whether the manager reports more pages decides whether the list keeps asking
                    // for more.
                    friendFeedAdapterEndless.setKeepOnAppending(result);
                    // Same order the endless adapter expects: append results, clear the from-top
                    // flag, then signal that data is ready.
                    friendFeedAdapterEndless.appendCachedData();
                    friendFeedAdapterEndless.cleanUpAppendTask();
                    friendFeedAdapterEndless.onDataReady();
                }
            };

            task.executeInThreadPool();
            // Stored so a second reset for this adapter is skipped until this task finishes.
            reloadDataTaskList.put(friendFeedAdapterEndless, task);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the toolbar and frame layout each time the fragment becomes visible again.
        setupActionBar();
    }

    @Override
    public void onBackEvent() {
        // Going back to this fragment restores its action bar the same way as resuming.
        setupActionBar();
    }

    /**
     * Runs on a background thread and returns an empty list, never null, on a nonzero errno or a
     * missing data array.
     */
    private ArrayList<OtherUser> loadMutual() {
        ArrayList<OtherUser> usersList = new ArrayList<>();

        AccountService accountService = LPApplication.getInstance().getAccountService();

        LPResponse respUserNew = accountService.loadSympathy(6, 0);

        int errno = respUserNew.jsResponse.optInt("errno");
        if (errno != 0) {
            return usersList;
        }

        JSONArray datas = respUserNew.jsResponse.optJSONArray("data");
        if (datas == null) {
            return usersList;
        }

        int len = datas.length();
        for (int i = 0; i < len; i++) {
            OtherUser other = new OtherUser();

            JSONObject json = datas.optJSONObject(i);
            // Entries that are not JSON objects are skipped instead of aborting the whole list.
            if (json == null) {
                continue;
            }

            // Only users that parse successfully and are not deleted are kept.
            LPResponse response = other.updateUserData(json);
            if (response.ok) {
                if (!other.isDeleted()) {
                    usersList.add(other);
                }
            }
        }
        return usersList;
    }


    public void setActivePageViewButton(int position) {
        // Re-read each time so the count matches the adapter's current pages.
        mDotCount = feedPagerAdapter.getCount();

        // the dot indicators exist only after setUiPageViewController()
        if (mDotCount > 0 && mDots != null) {
            for (int i = 0; i < mDotCount; i++) {
                mDots[i].setBackgroundResource(R.drawable.feed_nonselected_item);
            }
            // Clears every dot first, so exactly one ends up highlighted.
            mDots[position].setBackgroundResource(R.drawable.feed_selected_item);
        }
    }

    /**
     * Builds one dot per pager page, adds them to the indicator row, and highlights the first.
     */
    public void setUiPageViewController() {
        this.mDotCount = feedPagerAdapter.getCount();

        Log.d(TAG,"setUiPageViewController mDotCount = " + mDotCount);

        // With zero pages no array is created. mDots then stays null, and setActivePageViewButton
        // does nothing.
        if (this.mDotCount > 0) {
            mDots = new LinearLayout[mDotCount];
        }

        if (this.mDotCount == 0) {
            return;
        } else {
            for (int i = 0; i < mDotCount; i++) {
                mDots[i] = new LinearLayout(LPApplication.getInstance());
                mDots[i].setBackgroundResource(R.drawable.feed_nonselected_item);

                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Margins are in pixels, leaving a 4-pixel gap on each side of every dot.
                params.setMargins(4, 0, 4, 0);

                indicator.addView(mDots[i], params);

                // Re-applied on every pass; the end state is the first dot highlighted and the
                // rest plain.
                mDots[0].setBackgroundResource(R.drawable.feed_selected_item);

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores this fragment's toolbar, colors, top padding and bottom menu; it does nothing when
     * the activity instance is gone.
     */
    private void setupActionBar() {
        if (UserHomeActivity.getInstance() == null) {
            return;
        }

        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);

        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);

        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));

        UserHomeActivity.getInstance().getSupportActionBar().show();

        // Top padding is the action bar height, plus the status bar height on KitKat and later, so
        // the content frame starts below both bars.
        int paddingTop = LPApplication.getInstance().getActionBarHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            paddingTop += LPApplication.getStatusBarHeight(UserHomeActivity.getInstance());
        }

        UserHomeActivity.getInstance().frame.setPadding(0, paddingTop, 0, 0);
        LPApplication.getInstance().switchTitleBar(getActivity(), false);
        // bottom menu
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
        }
        // Makes the activity rebuild its options menu for this screen.
        getActivity().supportInvalidateOptionsMenu();
    }
}
