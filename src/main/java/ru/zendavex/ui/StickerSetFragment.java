/*
 * Shows sticker sets in two tabs: sets the user does not own, and the user's own sets. Each tab is
 * a DragListView backed by its own StickerSetListAdapter, created by addTabSpec. updateUI reloads
 * both lists from the local database on every resume and after onBackEvent's background sync.
 * Owned sets are ordered by sortPosition, which the drag listener rewrites after a reorder. The
 * selected tab index is saved in the instance state and restored when the view is created again.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.sebbia.query.Select;
import com.wonder.dating.R;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.adapter.StickerSetListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.utill.LPAsyncTask;

public class StickerSetFragment extends BaseFragment {
    private static final String TAG = "StickerSetFragment";

    /**
     * Both adapters are null until onCreateView builds them, which is why updateUI checks each
     * one.
     */
    public StickerSetListAdapter myStickerSetAdapter;
    public StickerSetListAdapter stickerSetAdapter;

    private TabHost tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_sticker_set_list, null);
        UserHomeActivity.currentInflatedRoot = root;

        tabs = (TabHost) root.findViewById(android.R.id.tabhost);
        // setup must be called before tabs are added to a TabHost found in a layout.
        tabs.setup();

        int index = 0;
        // The "all" tab sits at position 0 and "my" at 1; the saved tab index refers to this
        // order.
        stickerSetAdapter = addTabSpec(index++, "sticker_set_list", R.id.sticker_set_list, R.string.str_sticker_set_list_all, StickerSetListAdapter.MODE_STICKER_SET_LIST);
        myStickerSetAdapter = addTabSpec(index++, "my_sticker_set_list", R.id.my_sticker_set_list, R.string.str_sticker_set_list_my, StickerSetListAdapter.MODE_MY_STICKER_SET_LIST);

        // Restores the tab chosen before recreation, falling back to the first tab.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
            tabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
        } else {
            tabs.setCurrentTab(0);
        }

        LPApplication.getInstance().setUpTabsStyle(tabs);

        // Each tab indicator gets tiny_margin horizontal padding; its title, when the indicator
        // has one, is set to 10 sp.
        int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
            tabs.getTabWidget().getChildAt(i).setPadding(padding, 0, padding, 0);
            TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if (tv != null) {
                tv.setTextSize(10.0f);
            }
        }



        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            public void onTabChanged(String tabId) {

                // The tab style is reapplied on every switch so that it follows the newly selected
                // tab.
                LPApplication.getInstance().setUpTabsStyle(tabs);

            }
        });


        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Adds a tab whose content is the view with the given id, builds an adapter in the given mode,
     * and binds it to that DragListView with vertical-only dragging. It returns the adapter so the
     * caller can keep it in a field.
     */
    private StickerSetListAdapter addTabSpec(int index, String tag, int id, int title, int dragMode) {
        TabHost.TabSpec tabSpec = tabs.newTabSpec(tag);
        tabSpec.setContent(id);
        tabSpec.setIndicator(getActivity().getString(title));
        tabs.addTab(tabSpec);

        StickerSetListAdapter adapter = new StickerSetListAdapter(getActivity(), dragMode, this);
        DragListView stickerSetList = (DragListView) root.findViewById(id);

        stickerSetList.getRecyclerView().setVerticalScrollBarEnabled(true);
        stickerSetList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // After a drop that moved an item, every set in the owned adapter's list is
                // renumbered 0, 1, 2, and so on in the order that list holds, and each is saved.
                // For example, a list [C, A, B] gets C=0, A=1, B=2, which matches the sortPosition
                // ordering in updateUI.
                if (fromPosition != toPosition) {
                    //set new position for all sticker sets
                    List<StickerSet> stickerSets = myStickerSetAdapter.getItemList();
                    int pos = 0;
                    for (StickerSet stickerSet : stickerSets) {
                        stickerSet.sortPosition = pos;
                        stickerSet.save();
                        ++pos;
                    }
                }
            }
        });
        stickerSetList.setLayoutManager(new LinearLayoutManager(getContext()));
        stickerSetList.setAdapter(adapter, true);
        stickerSetList.setCanDragHorizontally(false);

        return adapter;
    }

    @Override
    public void onBackEvent() {

        // Syncs the profile in the background, then refreshes both lists on the main thread.
        new LPAsyncTask<Void, Void, LPResponse>(LPApplication.getInstance()) {

            @Override
            protected void onPreExecute() {

                // Set before super.onPreExecute so the base task reads it when it starts.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {

                // This error response (errno -1, internet failure message) is returned unless
                // initUser runs.
                LPResponse response = new LPResponse(
                        -1,
                        LPApplication.getInstance().getString(R.string.err_internet_failed),
                        "");

                if (LPApplication.getInstance().isProfileChanged()) {
                    UserHomeActivity.getInstance().saveProfileSync();
                }

                // Checked again after the save: initUser runs only when the flag is now clear;
                // otherwise the error response stands.
                if (!LPApplication.getInstance().isProfileChanged()) {
                    response = LPApplication.getInstance().getAccountService().initUser();
                }

                return response;
            }

            @Override
            protected void onPostExecute(LPResponse response) {

                super.onPostExecute(response);

                updateUI();
            }
        }.executeInThreadPool();
    }

    @Override
    public void updateUI() {
        Boolean isOwned = true;
        List<StickerSet> models;
        if (stickerSetAdapter != null) {
            // Loads the sets not owned by the user; the list is emptied unless the current
            // locale's language is "ru", so that tab shows nothing in other languages.
            models = new Select().from(StickerSet.class).where("isOwned != ?", isOwned).execute();
            Log.v("TEST", "locale:" + LPApplication.currentLocale.getLanguage());
            //if it is not russian language, reset items list
            if (!"ru".equals(LPApplication.currentLocale.getLanguage())) {
                models.clear();
            }
            // Each adapter receives its own copy of the query result.
            stickerSetAdapter.setItemList(new ArrayList<StickerSet>(models));
            stickerSetAdapter.notifyDataSetChanged();
        }
        if (myStickerSetAdapter != null) {
            // Owned sets come back in sortPosition order, the order the drag listener writes.
            models = new Select().from(StickerSet.class).where("isOwned = ?", isOwned).orderBy("sortPosition ASC").execute();
            myStickerSetAdapter.setItemList(new ArrayList<StickerSet>(models));
            myStickerSetAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // tabs is null before onCreateView, and in that case no index is saved.
        if (tabs != null) {
            savedInstanceState.putInt("selected_tab_index", tabs.getCurrentTab());
        }
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public String getActionBarTitle() {
        // getString needs an attached activity, so a detached fragment returns null.
        if (getActivity() != null)
            return getString(R.string.str_sticker_set_list_title);
        return null;
    }


}
