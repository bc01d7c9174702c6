/*
 * Supplies the feed pager's pages from two parallel lists, item ids and users, indexed by page
 * position. getItem builds a new FeedPageFragment for each request. notifyDataSetChanged also asks
 * the parent fragment, if it still exists, to refresh its page controller. Because every page
 * reports POSITION_NONE, each notify makes the pager drop its pages and create them again.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.FeedPageFragment;
import ru.zendavex.ui.FriendFeedFragment;

public class FeedPagerAdapter extends FragmentStatePagerAdapter {

    private final static String TAG = FeedPagerAdapter.class.getSimpleName();
    /**
     * Kept the same length as itemList by addItem, the only method that appends to either list.
     */
    private ArrayList<OtherUser> loadedUserList = new ArrayList<>();
    private ArrayList<Integer> itemList = new ArrayList<>();
    /**
     * Held weakly so the adapter doesn't keep the fragment alive; get() can return null once it is
     * gone.
     */
    private WeakReference<FriendFeedFragment> parentFragment = new WeakReference<>(null);
    private Context context;

    public FeedPagerAdapter(FragmentManager fragmentManager, Context context,
                            FriendFeedFragment parentFragment) {
        super(fragmentManager);
        this.context = context;
        this.parentFragment = new WeakReference<>(parentFragment);
    }

    public void addItem(int itemId, OtherUser user) {
        itemList.add(itemId);
        loadedUserList.add(user);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (parentFragment.get()!=null) {
            parentFragment.get().setUiPageViewController();
        }
    }

    @Override
    public Fragment getItem(int pos) {
        // Both lists are read at the same index, so pos must be below getCount().
        Integer item = itemList.get(pos);
        Log.d(TAG, "itemList.size getItem = " + itemList.size());
        OtherUser otherUser = loadedUserList.get(pos);
        FeedPageFragment feedPageFragment = new FeedPageFragment();
        feedPageFragment.setDetail(item, otherUser);
        return feedPageFragment;
    }

    @Override
    public int getCount() {
        if (itemList != null) {
            Log.d(TAG, "itemList.size = " + itemList.size());
            return itemList.size();
        }
        return 0;
    }

    public void setParentFragment(WeakReference<FriendFeedFragment> parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so existing fragments are rebuilt through getItem with the
        // current lists.
        return POSITION_NONE;
    }

}
