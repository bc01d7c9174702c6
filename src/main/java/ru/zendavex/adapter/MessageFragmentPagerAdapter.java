/*
 * Feeds three message tabs to a ViewPager. Each position creates a new MessagesTabFragment with a
 * type code and hands it the owning MessagesFragment, while the page titles come from string
 * resources.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.messages.MessagesFragment;
import ru.zendavex.ui.messages.MessagesTabFragment;

public class MessageFragmentPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 3;

    private List<OtherUser> data;

    private MessagesFragment parentFragment;
    private Context context;

    /**
     * Titles are read from application resources when the adapter is built and are indexed by page
     * position, so a position of 3 or more would throw.
     */
    private String tabTitles[] = new String[] {
            LPApplication.getInstance().getResources().getString(R.string.str_messages_all),
            LPApplication.getInstance().getResources().getString(R.string.str_messages_new),
            LPApplication.getInstance().getResources().getString(R.string.str_messages_selected)
    };

    public MessageFragmentPagerAdapter(FragmentManager fm, Activity activity, MessagesFragment parentFragment) {
        super(fm);
        data = new ArrayList<>();
        this.context = activity;
        this.parentFragment = parentFragment;
    }

    @Override
    public Fragment getItem(int position) {
        MessagesTabFragment tab = null;
        // Maps positions to tab type codes: 0 to 0, 1 to 2, 2 to 3; type 1 is never used here, and
        // any other position returns null.
        if (position == 0) {
            tab = new MessagesTabFragment();
            tab.setType(0);
        } else if (position == 1) {
            tab = new MessagesTabFragment();
            tab.setType(2);
        } else if (position == 2) {
            tab = new MessagesTabFragment();
            tab.setType(3);
        }

        if (tab != null) {
            tab.setParentFragment(parentFragment);
        }
        return tab;
    }

    @Override
    public CharSequence getPageTitle(int position) {
       return tabTitles[position];
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop every page and ask getItem again after
        // notifyDataSetChanged.
        return POSITION_NONE;
    }
}
