/*
 * Shows a pull-to-refresh list of users loaded by a ChatUsersListManager of type 5, inside a
 * BlockedUserAdapter wrapped by the endless ViewsAdapter. A refresh sets the manager offset to 0
 * and runs an LPAsyncTask: ViewsAdapter.cacheInBackground fetches a page on a worker thread, then
 * on the UI thread appendCachedData replaces or extends the wrapped items and stops the refresh
 * spinner. The flags is1stPage, is1stCall and fromPull pass state between those steps. One reload
 * task is tracked per adapter, so a pull made while a reload is still running starts nothing new.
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
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zendavex.adapter.BlockedUserAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.chat.ChatUsersListManager;
import ru.zendavex.utill.LPAsyncTask;

public class BlockedUserFragment extends BaseFragment {

    private final static String TAG = BlockedUserFragment.class.getSimpleName();
    /**
     * Set once in onCreateView and kept public so other code can reach the list's adapter.
     */
    public ViewsAdapter monthListAdapterEndless;
    /**
     * Holds the last reload task per adapter, so resetData can tell whether that adapter's reload
     * is still running.
     */
    HashMap<ViewsAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<ViewsAdapter, LPAsyncTask>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LPApplication.sendGoogleAnalyticsScreenView("block users");
        root = inflater.inflate(R.layout.fragment_views, null);
        // Opening the screen zeroes UserHomeActivity.newviews and publishes this root as
        // UserHomeActivity.currentInflatedRoot.
        UserHomeActivity.newviews = 0;
        UserHomeActivity.currentInflatedRoot = root;

        monthListAdapterEndless = addTabSpec(R.id.views_month, R.id.views_month_container, 5);

        return root;
    }

    /**
     * Wires one ListView and the SwipeRefreshLayout that holds it to a new manager and adapter;
     * the list's parent must be that SwipeRefreshLayout, since later code casts getParent() to it.
     */
    private ViewsAdapter addTabSpec(int listViewId, int refreshLayoutId, int type) {
        final ChatUsersListManager manager = new ChatUsersListManager(type);
        BlockedUserAdapter blockedUserAdapter = new BlockedUserAdapter(getActivity(), new ArrayList<OtherUser>(), this);

        final ListView listView = (ListView) root.findViewById(listViewId);
        final ViewsAdapter viewsAdapterEndless = new ViewsAdapter(getActivity(), blockedUserAdapter, manager, listView);

        listView.setAdapter(viewsAdapterEndless);

        // A reset runs here only if the adapter already reports items when it is created.
        if (viewsAdapterEndless.getAdapter().getCount() > 0) {
            resetData(viewsAdapterEndless);
        }

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(refreshLayoutId);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");

                // Reads the adapter back from the ListView, so the refresh acts on whatever
                // ViewsAdapter the list holds at that moment.
                ViewsAdapter currentViewsAdapterEndless = (ViewsAdapter) listView.getAdapter();

                resetData(currentViewsAdapterEndless);
            }
        });

        return viewsAdapterEndless;
    }

    /**
     * Offset 0 makes cacheInBackground mark the result as page one, so appendCachedData clears the
     * old items before adding the new ones.
     */
    public void resetData(final ViewsAdapter viewsAdapterEndless) {
        Log.e("TEST", "about to update (reset) data " + viewsAdapterEndless);
        viewsAdapterEndless.getManager().offset = 0;
        // A new task starts only when this adapter has no recorded task or its last one has
        // FINISHED; a pull during a running reload changes the offset but starts nothing.
        if (reloadDataTaskList.get(viewsAdapterEndless) == null || reloadDataTaskList.get(viewsAdapterEndless).getStatus() == AsyncTask.Status.FINISHED) {
            LPAsyncTask<Object, Void, Boolean> reloadTask = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
                @Override
                protected void onPreExecute() {
                    // The loading dialog is turned off, so the SwipeRefreshLayout spinner is the
                    // only progress shown.
                    showDialog = false;
                    setCancelable(false);
                    super.onPreExecute();
                    if (!((SwipeRefreshLayout)viewsAdapterEndless.getView().getParent()).isRefreshing()) {
                        ((SwipeRefreshLayout)viewsAdapterEndless.getView().getParent()).setRefreshing(true);
                    }

                }

                @Override
                protected Boolean doInBackground(Object... params) {
                    // Runs off the UI thread; its result is manager.isNext(), which tells whether
                    // more pages can be appended.
                    return viewsAdapterEndless.cacheInBackground();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // The order matters: keep-on-appending is set from isNext, the fetched page is
                    // merged, fromTop is cleared, and then onDataReady is called.
                    viewsAdapterEndless.setKeepOnAppending(result);
                    viewsAdapterEndless.appendCachedData();
                    viewsAdapterEndless.cleanUpAppendTask();
                    viewsAdapterEndless.onDataReady();
                }
            };

            reloadTask.executeInThreadPool();
            // The task is recorded only after it starts, so the check above sees it as RUNNING or
            // PENDING until it ends.
            reloadDataTaskList.put(viewsAdapterEndless, reloadTask);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null) {
            return getString(R.string.str_reminder_blocked);
        }
        return null;
    }

    @Override
    public void cleanUp() {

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
     * Shows the action bar with a white back arrow on the pink background, and hides the bottom
     * menu and crushesAndLightning.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);

        // Top padding is the action bar height, plus the status bar height on API 19 and up; for
        // example, 56 + 24 gives 80 px of padding.
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        LPApplication.getInstance().switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        UserHomeActivity.getInstance().getSupportActionBar().show();
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * The endless adapter that fills the BlockedUserAdapter: cacheInBackground stores a page in
     * data, and appendCachedData moves it into the wrapped adapter.
     */
    public class ViewsAdapter extends LPEndlessAdapter {

        /**
         * Holds the most recent page from loadUsers until appendCachedData moves it into the
         * wrapped adapter.
         */
        private List<OtherUser> data = new ArrayList<>();
        private ChatUsersListManager manager;
        private ListView view;
        /**
         * True when the current load started at offset 0, which means the shown items must be
         * replaced rather than extended.
         */
        private AtomicBoolean is1stPage = new AtomicBoolean(true);

        public ViewsAdapter(Context context, ListAdapter wrapper, ChatUsersListManager manager, ListView view) {
            super(context, wrapper, R.layout.list_loading);
            this.manager = manager;
            this.view = view;
        }

        public ChatUsersListManager getManager() {
            return manager;
        }

        public ListView getView() {
            return view;
        }

        @Override
        public BlockedUserAdapter getWrappedAdapter() {
            return (BlockedUserAdapter) super.getWrappedAdapter();
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View pending = super.getPendingView(parent);
            if (pending != null) {
                View progress = pending.findViewById(R.id.loading_round);
                if (fromPull.get() || getFromTop()) {
                    pending.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.GONE);
                }
            }
            return pending;
        }

        @Override
        public void prepareAppendTask() {
            setFromTop(true);
        }

        @Override
        protected void cleanUpAppendTask() {
            setFromTop(false);
        }

        @Override
        public boolean cacheInBackground() {
            // Decided before loading starts: offset 0 means page one.
            is1stPage.set(manager.offset == 0);
            manager.loadUsers(new IManagerUsersCallback() {
                @Override
                public int onFinish(List users) {
                    if (users != null) {
                        // A null result keeps the previous data, and onFinish then reports that
                        // list's size.
                        data = users;
                    }
                    Log.e(TAG, "loadViews: " + (users != null ? users.size() : 0) + " persons");

                    return data.size();
                }

                @Override
                public void onException(LPResponse errMsg) {
                    Log.e(TAG, "loadViews error: " + errMsg.strErr);
                    // Nothing came to replace the items shown, so they stay.
                    is1stPage.set(false);
                }
            });
            return manager.isNext();
        }

        /**
         * Runs on the UI thread after cacheInBackground, and always stops the refresh spinner.
         */
        @Override
        public void appendCachedData() {
            // On the adapter's first call an empty page only stops the spinner and returns, so no
            // clearing or adding happens.
            if (is1stCall.get()) {
                is1stCall.set(false);
                if (data.size() == 0) {
                    if (fromPull.get()) {
                        fromPull.set(false);
                    }
                    ((SwipeRefreshLayout)view.getParent()).setRefreshing(false);
                    return;
                }
            }
            // For example, with offset 0 and three users loaded, the old items are cleared, the
            // three are added, and data is emptied.
            if (is1stPage.get()) {
                getWrappedAdapter().getItems().clear();
            }
            // Emptying data after the merge keeps the next call from adding the same users twice.
            if (data.size() > 0) {
                getWrappedAdapter().addData(data);
                data.clear();
            }
            if (fromPull.get()) {
                fromPull.set(false);
            }
            ((SwipeRefreshLayout)view.getParent()).setRefreshing(false);
        }
    }

}
