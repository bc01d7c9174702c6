/*
 * Lets the user pick one identity from a list handed in by the caller, with a search field that
 * narrows the rows, and writes the pick into the user profile when the save icon is tapped.
 * setIdentityDescList and setSelectedIdentity must be called before the view is created, because
 * onCreateView binds the adapter to the map held at that time and reads the current pick once. The
 * adapter shares that map and clears and refills it while searching, so a separate copy of every
 * entry is kept to restore the full list. Tapping a row records its key and shows the row in the
 * saved-identity panel. The save menu item then copies that key into the profile, marks the
 * profile changed and goes back.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.user.User;

/**
 * Shows identity options as title/description rows, filters them by search text, and on save
 * writes the tapped row's key (its position in the full list) into the "identity" attribute of the "me" block.
 */
public class UserIdentityFragment extends BaseFragment {

    /**
     * Block and attribute names used to find, in the user's blocks map, the profile value that the
     * save overwrites.
     */
    private static final String BLOCK_NAME = "me";
    private static final String NAME_ATTR = "identity";

    private User user;
    private RecyclerView userIdentityList;
    public static final int MENU_ID_SAVE_PROFILE = Menu.FIRST;
    private ItemListAdapter itemListAdapter;
    /**
     * Index of the current pick in the stored list, not a key. It is read only once, in
     * onCreateView, through valueAt, and null hides the saved panel.
     */
    private Integer selectedUserIdentity;
    /**
     * Key of the row tapped during this visit. It stays null until a tap, and in that case the
     * save leaves the attribute as it was.
     */
    private Integer newValue;

    private LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> mGroups;

    /**
     * Map the adapter is built on. setIdentityDescList replaces it with the caller's map, which
     * the search then clears and refills in place.
     */
    private ArrayMap<Integer, ArrayList<Pair<String, String>>> identityDescList = new ArrayMap<>();
    /**
     * Copy of every entry taken in setIdentityDescList. This class never clears it, so it is the
     * source both for searching and for restoring the full list.
     */
    private ArrayMap<Integer, ArrayList<Pair<String, String>>> StoredIdentityDescList = new ArrayMap<>();
    /**
     * Scratch map for matches, keyed by each match's index in the stored copy and rebuilt on each
     * search of two or more characters.
     */
    private ArrayMap<Integer, ArrayList<Pair<String, String>>> filteredIdentityDescList = new ArrayMap<>();
    private TextInputLayout desiredIdentity;

    private TextView savedIdentityTitle, savedIdentityDescription;
    private View savedIdentityContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_user_idertity, null);
        userIdentityList = root.findViewById(R.id.user_identity_list);
        desiredIdentity = root.findViewById(R.id.search_text_input);
        savedIdentityTitle = root.findViewById(R.id.identity_title);
        savedIdentityDescription = root.findViewById(R.id.identity_description);
        savedIdentityContainer = root.findViewById(R.id.saved_main_container);

        user = LPApplication.getInstance().getAccountService().getUser();

        // The adapter keeps this exact map object, so setIdentityDescList must run before this
        // point or the list starts empty.
        itemListAdapter = new ItemListAdapter(identityDescList);
        userIdentityList.setAdapter(itemListAdapter);
        userIdentityList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        userIdentityList.setLayoutManager(layoutManager);

        // valueAt treats the stored pick as a position in the stored copy. That entry's first pair
        // gives the title and description shown in the panel.
        if (selectedUserIdentity != null) {
            savedIdentityContainer.setVisibility(View.VISIBLE);
            String title = StoredIdentityDescList.valueAt(selectedUserIdentity).get(0).first;
            String description = StoredIdentityDescList.valueAt(selectedUserIdentity).get(0).second;
            savedIdentityTitle.setText(title);
            savedIdentityDescription.setText(description);
        } else savedIdentityContainer.setVisibility(View.GONE);

        TextWatcher searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit reruns the filter on the whole current text.
                findIdentity(editable);
            }
        };

        desiredIdentity.getEditText().addTextChangedListener(searchTextWatcher);
        return root;
    }

    /**
     * Filters on the title only, ignoring case, once the text has at least two characters; shorter
     * text restores every stored row. For example, typing "an" keeps the rows whose titles contain
     * "an" or "AN" and drops the rest. When nothing matches, the adapter is left as it was, so the
     * previous rows stay on screen.
     */
    private void findIdentity(CharSequence editable) {
        String characterSequence = editable.toString();
        if (characterSequence.length() > 1) {
            if (!filteredIdentityDescList.isEmpty()) filteredIdentityDescList.clear();
            for (int i = 0; i < StoredIdentityDescList.size(); i++) {
                if ((StoredIdentityDescList.valueAt(i).get(0).first).toLowerCase().contains(characterSequence.toLowerCase())) {
                    ArrayList<Pair<String, String>> descriptions = new ArrayList<>();
                    String title = StoredIdentityDescList.valueAt(i).get(0).first;
                    String description = StoredIdentityDescList.valueAt(i).get(0).second;
                    descriptions.add(new Pair<>(title, description));
                    // Keyed by index i in the stored copy, which is the value a tap on a filtered
                    // row later records as the new pick.
                    filteredIdentityDescList.put(i, descriptions);
                }
            }
            if (filteredIdentityDescList.size() > 0 && !filteredIdentityDescList.isEmpty()) {
                // Clearing the adapter's map also clears the map passed to setIdentityDescList,
                // since they are the same object. The stored copy is untouched.
                itemListAdapter.data.clear();
                itemListAdapter.data.putAll((Map<Integer, ArrayList<Pair<String, String>>>) filteredIdentityDescList);
                itemListAdapter.notifyDataSetChanged();
            }
        } else {
            // Text of zero or one character brings back all stored rows.
            itemListAdapter.data.clear();
            itemListAdapter.data.putAll((Map<Integer, ArrayList<Pair<String, String>>>) StoredIdentityDescList);
            itemListAdapter.notifyDataSetChanged();
        }
    }

    public void setGroupInformation(LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groups) {
        mGroups = groups;
    }

    /**
     * Keeps the caller's map as the adapter source and copies its entries into the stored map.
     * Entries from earlier calls remain in the stored map.
     */
    public void setIdentityDescList(ArrayMap<Integer, ArrayList<Pair<String, String>>> identityDescList) {
        this.identityDescList = identityDescList;
        StoredIdentityDescList.putAll((Map<Integer, ArrayList<Pair<String, String>>>) identityDescList);
    }

    /**
     * Expects a position in the stored list, and takes effect only if set before onCreateView.
     */
    public void setSelectedIdentity(Integer selectedIdentity) {
        this.selectedUserIdentity = selectedIdentity;
    }

    @Override
    public void onBackEvent() {
        setupActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    /**
     * Runs on resume and on back events. It shows the action bar with a title and no home button,
     * and pads the content frame by the action bar height so the frame sits below the bar. It also
     * hides the bottom menu when present and invalidates the options menu so onCreateOptionsMenu
     * adds the save icon again.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight(), 0, 0);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.action_bar_gradient));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        LPApplication.getInstance().switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        UserHomeActivity.getInstance().getSupportActionBar().show();
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The save item has an empty title and is always shown as the done icon.
        if (getActivity() != null) {
            menu.add(Menu.NONE, MENU_ID_SAVE_PROFILE, 1, "").setIcon(R.drawable.icon_done).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu taps are gated by a shared flag. The flag is cleared before the switch, so further
        // taps are ignored while it stays false.
        if (!isAllowItemClick()) {
            return true;
        }
        setAllowItemClick(false);

        switch (item.getItemId()) {

            case MENU_ID_SAVE_PROFILE:
                // With no tapped row the attribute keeps its value, yet the block and the profile
                // are still marked changed before returning to the previous screen.
                if (newValue != null) {
                    user.getBlocksMap().get(BLOCK_NAME).getAttribut(NAME_ATTR).setValue(String.valueOf(newValue));
                }
                user.getBlocksMap().get(BLOCK_NAME).setChanged(true);
                LPApplication.getInstance().setProfileIsChanged(true);
                UserHomeActivity.getInstance().onBackPressed();
                return true;
        }

        return false;
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null) {
            return getString(R.string.str_search_tab_identity);
        }
        return null;
    }

    @Override
    public void cleanUp() {

    }

    private class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {

        private ArrayMap<Integer, ArrayList<Pair<String, String>>> data;
        private final LayoutInflater mInflater;
        private boolean showDescription = false;

        public ItemListAdapter(ArrayMap<Integer, ArrayList<Pair<String, String>>> valuesMap) {
            data = valuesMap;
            mInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            private TextView identityTitle;
            private TextView identityDescription;
            private View mainContainer;

            private ViewHolder(View view) {
                super(view);

                identityTitle = view.findViewById(R.id.identity_title);
                identityDescription = view.findViewById(R.id.identity_description);
                mainContainer = view.findViewById(R.id.identity_main_container);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = mInflater.inflate(R.layout.user_identity_item_view, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Rows are read by position, and each value list supplies its first pair as the title
            // and description.
            String title = data.valueAt(position).get(0).first;
            String description = data.valueAt(position).get(0).second;

            holder.identityTitle.setText(title);
            holder.identityDescription.setText(description);
            holder.mainContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    savedIdentityContainer.setVisibility(View.VISIBLE);
                    savedIdentityTitle.setText(holder.identityTitle.getText());
                    savedIdentityDescription.setText(holder.identityDescription.getText());
                    // Stores the row's position in the full list (its key), also when a search
                    // shows only some rows; that is what the save writes.
                    newValue = data.keyAt(position);
                }
            });
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }
}
