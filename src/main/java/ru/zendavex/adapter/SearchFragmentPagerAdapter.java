/*
 * Supplies the three fixed tabs of the search screen as fragments, each filled with the options of
 * one attribute from the user's "me" profile block. getItem first calls getDataForTab, which
 * stores the option map and attribute name in the fields values and profAttrName. It then passes
 * those fields to SearchTabPageFragment.newInstance, so the two steps must run in that order.
 * setPrimaryItem resizes a DynamicHeightViewPager to the page that becomes current.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.profile.ProfileAttrOptionFields;
import ru.zendavex.data.profile.ProfileAttrOptionSingle;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.ui.search.SearchTabPageFragment;
import ru.zendavex.utill.DynamicHeightViewPager;

/**
 * адаптер по формированию вкладок на на страниуе поиска
 *
 */
public class SearchFragmentPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 3;
    /**
     * Starts at -1, so the first page that becomes primary is always measured.
     */
    private int mCurrentPosition = -1;                      // позиция страницы, по которой последний раз пересчитывалась высота pager'а

    /**
     * Titles are read by position, so they must follow the tab order in getItem and hold
     * PAGE_COUNT entries.
     */
    private String[] tabTitles = new String[] {LPApplication.getInstance().getResources().getString(R.string.str_search_tab_appearance),
                                                LPApplication.getInstance().getResources().getString(R.string.str_search_tab_identity),
                                                LPApplication.getInstance().getResources().getString(R.string.str_search_tab_kids)};

    private User user;
    private Context context;
    private ArrayMap<String, String> values;        // набор данных по полю, с которым рабоатет слайд
    private String profAttrName;                    // имя поле в профиле пользователя

    public SearchFragmentPagerAdapter(FragmentManager fm, Context context, User user) {
        super(fm);
        this.context = context;
        this.user = user;
    }

    // при смене текущей страницы пересчитаем высоту pager'а по её view
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // mCurrentPosition changes only after a measure, so if the fragment's view does not exist
        // yet, the same position is tried again on the next call.
        if (position != mCurrentPosition) {
            if (!(container instanceof DynamicHeightViewPager))
                return;
            Fragment fragment = (Fragment) object;
            DynamicHeightViewPager pager = (DynamicHeightViewPager) container;

            if (fragment != null && fragment.getView() != null) {
                mCurrentPosition = position;
                pager.measureCurrentView(fragment.getView());
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0, 1 and 2 map to the attributes appear, identity and child; the fragment gets
        // page number position + 1, so 1 to 3.
        if (position == 0) {
            getDataForTab("me", "appear");
        } else if (position == 1) {
            getDataForTab("me", "identity");
        } else if (position == 2) {
            getDataForTab("me", "child");
        }
        // создадим фрагмент вкладки поиска
        return SearchTabPageFragment.newInstance(position + 1, values, profAttrName);
    }

    // This method returns the title of the tab according to the position.
    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    private void getDataForTab(String blockName, String profAttrName){
        ProfileBlock profileBlock;
        ProfileAttrOptionFields[] clist;
        ProfileAttrOptionSingle attrSingle;

        UserBlock userBlock = user.getBlocksMap().get(blockName);
        // profAttrName is set before the null check, but values is assigned only when a matching
        // attribute is found. Otherwise the map left by an earlier tab, or null before any match,
        // is passed on.
        this.profAttrName = profAttrName;

        if (userBlock == null)
            return;

        for (UserBlockAttr attr: userBlock.getListAttr()) {
            if (profAttrName.equals(attr.name)) {

                // Option definitions come from the ProfileManager block of the same name, and the
                // element is cast to ProfileAttrOptionSingle.
                profileBlock = ProfileManager.getBlocks().get(userBlock.name);
                attrSingle = (ProfileAttrOptionSingle) profileBlock.getElements().get(attr.name);

                clist = attrSingle.getElements();

                try {
                    values = new ArrayMap<>(clist.length);

                    boolean[] iselected = new boolean[clist.length];

                    String value = attr.getValue();
                    // An empty stored value is treated as "0".
                    if (value.length() == 0) value = "0";

                    for (int i = 0; i < clist.length; i++) {
                        // Options keyed "0" are left out of the map: for keys "0", "1" and "2",
                        // only "1" and "2" are kept with their labels.
                        if (!clist[i].key.equals("0")) {
                            iselected[i] = false;
                            if (clist[i].key.equals(value)) {
                                iselected[i] = true;
                            }
                            values.put(clist[i].key, clist[i].value);
                        }
                    }

                } catch (Exception ex) {
                    // An error here is printed and the loop moves on; values keeps the entries
                    // added before the error.
                    ex.printStackTrace();
                }
            }
        }
    }
}
