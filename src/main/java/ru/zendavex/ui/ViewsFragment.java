/*
 * Shows a pull-to-refresh, endlessly paged list of users loaded through SeeManager. onCreateView
 * builds one list through addTabSpec. addTabSpec keeps the loaded users and the page number in
 * LPApplication maps keyed by the list type, so a recreated fragment reuses them. resetData runs
 * at most one background reload per adapter: ViewsAdapter.cacheInBackground asks the manager for
 * users, then appendCachedData replaces or extends the wrapped adapter's items and stops the
 * refresh spinner. When a load returns no users, the first-move stub is shown instead.
 */
package ru.zendavex.ui;

import android.content.Context;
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

import ru.zendavex.adapter.ViewsNewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.SeeManager;
import ru.zendavex.utill.LPAsyncTask;

public class ViewsFragment extends BaseFragment {
    private static final String TAG = "ViewsFragment";

    /**
     * The adapter set on the single list built in onCreateView; it is public, so code outside the
     * fragment can reach it.
     */
    public ViewsAdapter monthListAdapterEndless;

    /**
     * Shown when a load returns no users and hidden otherwise; it is toggled from the load
     * callback in cacheInBackground.
     */
    private View firstMoveStub;

        /**
         * Last reload task started for each adapter, so resetData does not start a second one
         * while the recorded one has not finished.
         */
        HashMap<ViewsAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<ViewsAdapter, LPAsyncTask>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LPApplication.sendGoogleAnalyticsScreenView("Looks");
        root = inflater.inflate(R.layout.fragment_views, null);

        firstMoveStub = root.findViewById(R.id.first_move_stub);

        // reset the new views counter
        UserHomeActivity.newviews = 0;

        // Set current layout
        UserHomeActivity.currentInflatedRoot = root;
        
        //TabSpec: Month
        monthListAdapterEndless = addTabSpec(R.id.views_month, R.id.views_month_container, 3);
        
        return root;
    }

    /**
     * Wires one list: it restores or creates the cached users for the type, wraps them in
     * ViewsNewAdapter and then in the endless ViewsAdapter, and hooks up pull-to-refresh. The
     * list's direct parent must be a SwipeRefreshLayout, because the loading code casts the list's
     * parent to that class.
     */
    @SuppressWarnings("unchecked")
    private ViewsAdapter addTabSpec(int listId, int loaderId, int type) {
        final SeeManager manager = new SeeManager(type);
        ArrayList<OtherUser> views = LPApplication.chatViewsMap.get(type);
        // First visit for this type: an empty list and page 0 are stored, so later visits take the
        // else branch.
        if(views == null) {
            views = new ArrayList<OtherUser>();

            //Saving!
            LPApplication.chatViewsMap.put(type, views);
            LPApplication.chatViewsPageMap.put(type, 0);
        }
        else
        {
            // Returning visit: the manager starts from the page saved by the last
            // cacheInBackground instead of the one it was built with.
            Integer savedPage = LPApplication.chatViewsPageMap.get(type);
            if (savedPage != null) {
              manager.curPage = savedPage;
            } else {
              Log.e(TAG,"Views fragment: no saved page number for type " + type);
            }
        }
        final ViewsNewAdapter adapter = new ViewsNewAdapter(getActivity(), views, this);
        final ListView listView = (ListView) root.findViewById(listId);
        final ViewsAdapter viewsAdapterEndless = new ViewsAdapter(getActivity(), adapter, manager, listView);
        listView.setAdapter(viewsAdapterEndless);

        /**
        * Pull to refresh goes here
        */
        if (viewsAdapterEndless.getAdapter().getCount() > 0) {
            // Cached users are already on screen, so a reload from page 0 starts at once to
            // replace them; an empty cache skips this.
            resetData(viewsAdapterEndless);
        }

        SwipeRefreshLayout refreshlayout = (SwipeRefreshLayout) root.findViewById(loaderId);
        refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                // The adapter is read back from the list rather than taken from the enclosing
                // method, so the refresh acts on whatever adapter the list holds at pull time.
                ViewsAdapter viewsAdapterEndless = (ViewsAdapter) listView.getAdapter();
                resetData(viewsAdapterEndless);
            }
        });

        return viewsAdapterEndless;
    }

    /**
     * Restarts loading from page 0 for the given adapter. curPage is reset on every call. A new
     * task starts only if none is recorded for this adapter or the recorded one has finished, and
     * the new task is then recorded.
     */
    public void resetData(final ViewsAdapter viewsAdapterEndless) {
        Log.e("TEST", "about to update (reset) data " + viewsAdapterEndless);
        viewsAdapterEndless.getManager().curPage = 0;
        if(reloadDataTaskList.get(viewsAdapterEndless) == null
                || reloadDataTaskList.get(viewsAdapterEndless).getStatus() == AsyncTask.Status.FINISHED
                ) {

            LPAsyncTask task = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
                @Override
                protected void onPreExecute() {
                    // No progress dialog is shown; the pull spinner of the list's
                    // SwipeRefreshLayout serves as the indicator instead.
                    showDialog = false;
                    setCancelable(false);
                    super.onPreExecute();
                    // The spinner is switched on only if a pull has not already done so, which
                    // covers the automatic reload from addTabSpec.
                    if (!((SwipeRefreshLayout) viewsAdapterEndless.getView().getParent()).isRefreshing()) {
                        ((SwipeRefreshLayout) viewsAdapterEndless.getView().getParent()).setRefreshing(true);
                    }
                }

                @Override
                protected Boolean doInBackground(Object... arg) {
                    // Runs off the UI thread; the result is manager.isNext(), telling whether more
                    // pages follow.
                    return viewsAdapterEndless.cacheInBackground();
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    // Records whether more pages follow, moves the loaded users into the wrapped
                    // adapter, clears the from-top flag and then calls onDataReady.
                    super.onPostExecute(result);
                    viewsAdapterEndless.setKeepOnAppending(result);
                    viewsAdapterEndless.appendCachedData();
                    viewsAdapterEndless.cleanUpAppendTask();
                    viewsAdapterEndless.onDataReady();
                }
            };
            task.executeInThreadPool();
            reloadDataTaskList.put(viewsAdapterEndless, task);
        }
    }

    /**
     * Endless adapter that loads users through its SeeManager and hands each loaded batch to the
     * wrapped ViewsNewAdapter; data holds one batch between cacheInBackground and
     * appendCachedData.
     */
    public class ViewsAdapter extends LPEndlessAdapter {
        private SeeManager manager;
        private ListView view;

        private List<OtherUser> data = new ArrayList<OtherUser>();
        /**
         * True when the current load began at page 0, which makes appendCachedData replace the
         * shown items instead of appending.
         */
        private AtomicBoolean is1stPage = new AtomicBoolean(true);// 1st or subsequent pages

        public ViewsAdapter(Context context, ListAdapter wrap, SeeManager manager, ListView view) {
            super(context, wrap, R.layout.list_loading);
            this.manager = manager;
            this.view = view;
        }

        public SeeManager getManager() {
            return manager;
        }

        public ListView getView() {
            return view;
        }

        @Override
        public ViewsNewAdapter getWrappedAdapter() {
            return (ViewsNewAdapter) super.getWrappedAdapter();
        }

        /**
         * For a load that is neither from a pull nor from the top, the loading row stays but its
         * round spinner is hidden; otherwise the whole loading row is hidden.
         */
        @Override
        protected View getPendingView(ViewGroup parent) {
            View pendingView = super.getPendingView(parent);

            // customize pendingView, if desired
            if (pendingView != null) {
                View progressSpin = pendingView.findViewById(R.id.loading_round);
                if (!fromPull.get() && !getFromTop()) {
                    progressSpin.setVisibility(View.GONE);
                } else {
                    pendingView.setVisibility(View.GONE);
                }
            }

            return pendingView;
        }

        /**
         * Sets the from-top flag while an append task is prepared; cleanUpAppendTask clears it,
         * and getPendingView reads it.
         */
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

            // Decided before loading. For example, after resetData curPage is 0, so the flag is
            // true; a later load at page 2 sets it false.
            is1stPage.set(manager.curPage == 0);

            manager.loadUsers(new IManagerUsersCallback() {
                @Override
                public int onFinish(final List users) {
                    // A null result keeps the previous data list instead of replacing it with
                    // null.
                    if (users != null) {
                        data = users;
                    }
                    // The empty-state stub is a view, so it is toggled on the UI thread from this
                    // callback, unless the fragment has been detached meanwhile.
                    if (getActivity() == null) {
                        return data.size();
                    }
                    if (data.size() == 0) {
                        ViewsFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                firstMoveStub.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        ViewsFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                firstMoveStub.setVisibility(View.GONE);
                            }
                        });
                    }

                    Log.e(TAG, "loadViews: " + (users != null ? users.size() : 0) + " persons");

                    return data.size();
                }

                @Override
                public void onException(LPResponse response) {
                    Log.e(TAG, "loadViews error: " + response.strErr);
                    // Nothing came to replace the items shown, so they stay.
                    is1stPage.set(false);
                }
            });

            // Saved after loadUsers, so whatever page loadUsers leaves in curPage is what
            // addTabSpec restores next time.
            LPApplication.chatViewsPageMap.put(manager.type, manager.curPage);

            return manager.isNext();
        }

        /**
         * Moves the loaded batch into the wrapped adapter. Both exit paths clear fromPull and stop
         * the refresh spinner.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void appendCachedData() {


            // Only on the first append: an empty result leaves the list untouched and returns
            // before the clearing below.
            if(is1stCall.get()) {
                is1stCall.set(false);
                if (data.size() == 0) {
                    // No data at all
                    if (fromPull.get()) {
                        fromPull.set(false);
                    }

                    ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
                    return;
                }
            }

            // A page-0 load replaces the items; for example, a pull returning 5 users empties the
            // list and adds those 5, while a page-2 load adds its users after the existing ones.
            if(is1stPage.get()) {getWrappedAdapter().getItems().clear();}

            if(data.size() > 0) {
              // data is emptied after handing it over, so the next append adds only what the next
              // load returns.
              getWrappedAdapter().addData(data);
              // Clear - to keep memory
              data.clear();
            }

            if (fromPull.get()) {
                fromPull.set(false);
            }
            ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void cleanUp() {
    }



    /**
     * Returns null when the fragment is detached, because getString needs an attached context.
     */
    @Override
    public String getActionBarTitle() {
        if (getActivity() != null) {
            return getString(R.string.str_views);
        } else {
            return null;
        }
    }

    /**
     * Reapplies this screen's action bar setup on each resume and on back events.
     */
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
     * Styles the activity's shared action bar for this screen: back arrow, gradient background and
     * white title, with the bottom menu hidden. The content frame's top padding is the action bar
     * height plus the status bar height on API 19 and up; with a 56 px bar and a 24 px status bar
     * that is 80 px, and just 56 px below API 19.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight()
            + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0),
                0, 0);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(
                LPApplication.getInstance().getResources()
                        .getDrawable(R.drawable.action_bar_gradient));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        // hide bottom menu panel
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        UserHomeActivity.getInstance().getSupportActionBar().show();

        getActivity().supportInvalidateOptionsMenu();
    }
}
