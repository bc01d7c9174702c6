/*
 * Fills one page of the messages pager with a paged list of chat users for a single type. Call
 * setType and setParentFragment before the view is created: the type picks the shared list in
 * LPApplication.chatUsersListMap and the ChatUsersListManager, and the parent goes to the adapter
 * for clicks. Pages are loaded on a plain thread by the manager; endless scrolling appends the
 * next batch, and pull-to-refresh or a back event resets the offset and reloads from the start.
 * Results reach the adapter through runOnUiThread only while the fragment has an activity.
 */
package ru.zendavex.ui.messages;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.adapter.MessagesListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.chat.ChatUsersListManager;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.utill.EndlessScrollListener;
import ru.zendavex.view.FlingTouchInterceptView;

public class MessagesTabFragment extends BaseFragment
{
    public static final String ARG_PAGE = "ARG_MSG_PAGE";


    private RecyclerView messageRecyclerView;
    private MessagesListAdapter messagesListAdapter;
    private ArrayList<OtherUser> arrayAll;
    /**
     * Handed to the adapter so row actions can reach the messages screen.
     */
    private MessagesFragment parentFragment;
    private SwipeRefreshLayout pullToRefresh;
    private EndlessScrollListener scrollListener;

    /**
     * Set while a load runs; only the pull-to-refresh listener checks it before starting a reload.
     */
    private boolean isLoading = false;
    /**
     * Holds the most recent non-null batch from the manager; loadNextPage empties it after
     * copying.
     */
    private List<OtherUser> data;
    private int firstVisibleItemPosition;
    private int lastVisibleItemPosition;
    private int currentType;
    /**
     * Defaults to 0 unless setType is called; it is the key into chatUsersListMap and the
     * manager's list type.
     */
    private int type;
    private LinearLayoutManager linearLayoutManager;
    private ChatUsersListManager messagesManager;
    private FlingTouchInterceptView interceptTouchView;

    public MessagesTabFragment()
    {
        currentType = 0;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.message_recycler_view, null);

        messageRecyclerView = root.findViewById(R.id.messages_rv);
        pullToRefresh = (SwipeRefreshLayout) root.findViewById(R.id.messages_container);
        interceptTouchView = root.findViewById(R.id.touch_interceptor);

        messageRecyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getContext());
        messageRecyclerView.setLayoutManager(linearLayoutManager);

        // The list is shared through the map under this type, so MessagesFragment.openChat can
        // zero its counters.
        arrayAll = LPApplication.chatUsersListMap.get(type);

        if(arrayAll == null)
        {
            arrayAll = new ArrayList<OtherUser>();
            LPApplication.chatUsersListMap.put(type, arrayAll);
        }
        // The rows kept from an earlier view are dropped before the load below refills the list.
        arrayAll.clear();

        messagesListAdapter = new MessagesListAdapter(LPApplication.getInstance(), arrayAll, parentFragment, interceptTouchView, type);
        messageRecyclerView.setAdapter(messagesListAdapter);

        messageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // After each scroll state change, the interceptor gets the current first and last
                // visible rows.
                visibleItemPosition(messageRecyclerView);
            }
        });

        // Created before updateUI, which starts the first load with it.
        this.messagesManager = new ChatUsersListManager(type);

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                // A pull during a running load is ignored.
                if (isLoading)
                    return;

                resetData();
            }
        });

        updateUI();
        return root;
    }

    private void clearTouchListener(int type)
    {
        if(currentType != type)
        {
            interceptTouchView.clearTouchListenerList();
            currentType = type;
        }
    }

    @Override
    public void cleanUp()
    {}


    /**
     * Reads the range from the linear layout manager, for example rows 3 to 9 on screen, and
     * passes it to the touch interceptor.
     */
    private void visibleItemPosition(RecyclerView messageRecyclerView)
    {
        LinearLayoutManager layoutManager = ((LinearLayoutManager)messageRecyclerView.getLayoutManager());
        firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        interceptTouchView.setRVVisibleItemPosition(firstVisibleItemPosition, lastVisibleItemPosition);
    }


    /**
     * Does nothing before the view exists. It attaches the endless scroll listener and starts the
     * first page load.
     */
    @Override
    public void updateUI() {
        if (messageRecyclerView != null)
        {
            isLoading = false;

            // When the scroll nears the end of linearLayoutManager's items, this listener asks for
            // the next page.
            scrollListener = new EndlessScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    loadNextPage();
                }
            };

            messageRecyclerView.addOnScrollListener(scrollListener);

            if (pullToRefresh != null)
                loadNextPage();
        }
    }

    /**
     * Appends the manager's next batch. For example, a result of 20 users is copied into page,
     * reported as chat_number 20, cleared from data, and added to the adapter on the UI thread.
     */
    private void loadNextPage()
    {
        isLoading = true;

        // loadUsers runs on a plain thread. The rows, the refresh and the spinner stop are posted
        // to the UI thread only if the fragment is still attached.
        new Thread(new Runnable() {
            @Override
            public void run() {
                messagesManager.loadUsers(new IManagerUsersCallback() {
                    @Override
                    public int onFinish(List result) {
                        isLoading = false;
                        // A null result keeps the previous batch. The batch is copied for the UI
                        // thread and cleared so it is not added again.
                        if (result != null) {
                            data = result;
                        }
                        Log.e("BaseFragment", "loadContacts: " + (result != null ? result.size() : 0) + " persons");
                        // The copy is what the UI thread uses, so the later data.clear() cannot
                        // empty it first.
                        final List<OtherUser> page = new ArrayList<OtherUser>();

                        if (data != null && data.size() > 0)
                        {
                            page.addAll(data);
                            data.clear();
                            Bundle bundle = new Bundle();
                            bundle.putInt("chat_number", page.size());
                            LPApplication.sendFireBaseEvent("Personal_message_Open_contact_list ", bundle);
                            bundle.clear();
                        }

                        Log.d("BaseFragment", "getActivity = " + getActivity());

                        // With no activity, the batch is dropped and the spinner is left as it
                        // was.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("BaseFragment", "messagesManager.offset = " + messagesManager.offset);
                                    messagesListAdapter.addData(page);
                                    messagesListAdapter.notifyDataSetChanged();
                                    pullToRefresh.setRefreshing(false);
                                }
                            });
                        }

                        return data != null ? data.size() : 0;
                    }

                    @Override
                    public void onException(LPResponse response) {
                        Log.e("TEST", "loadContacts error: " + response.strErr);
                        stopLoading();
                    }
                });
            }
        }).start();
    }

    /**
     * Used by the pull listener and by onBackEvent; the spinner turns on even when no pull started
     * it.
     */
    public void resetData()
    {
        if (pullToRefresh != null)
        {
            reloadData();
            pullToRefresh.setRefreshing(true);
        }
    }

    /**
     * Restarts paging: the manager offset goes back to 0 and the adapter is emptied before the
     * first batch is loaded again.
     */
    private void reloadData()
    {
        isLoading = true;

        messagesManager.offset = 0;
        // Emptied first, so the reloaded rows replace the old ones instead of adding to them.
        messagesListAdapter.clearData();

        new Thread(new Runnable() {
            @Override
            public void run() {
                messagesManager.loadUsers(new IManagerUsersCallback() {
                    @Override
                    public int onFinish(List result) {
                        isLoading = false;
                        if (result != null) {
                            data = result;
                        }

                        // Copies data without clearing it; with a null first result it falls back
                        // to an empty page.
                        final List<OtherUser> page = data != null ? new ArrayList<OtherUser>(data) : new ArrayList<OtherUser>();

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    messagesListAdapter.addData(page);
                                    messagesListAdapter.notifyDataSetChanged();
                                    pullToRefresh.setRefreshing(false);
                                }
                            });
                        }

                        // Returns the number of users added, for example 20 for a 20-user batch.
                        return page.size();
                    }

                    @Override
                    public void onException(LPResponse response) {
                        Log.e("TEST", "loadContacts error: " + response.strErr);
                        stopLoading();
                    }
                });
            }
        }).start();
    }

    /**
     * Ends a failed load: later loads and pulls may start again, and the spinner stops.
     */
    private void stopLoading()
    {
        isLoading = false;
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pullToRefresh.setRefreshing(false);
                }
            });
    }


    public void setParentFragment(MessagesFragment parentFragment)
    {
        this.parentFragment = parentFragment;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Returning to this page reloads the list from offset 0.
     */
    @Override
    public void onBackEvent()
    {
        super.onBackEvent();

        resetData();
    }

    /**
     * Touch listeners registered with the interceptor are dropped when the configuration changes,
     * such as on rotation.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.v("TEST", "clear onConfigurationChanged");
        interceptTouchView.clearTouchListenerList();
    }
}
