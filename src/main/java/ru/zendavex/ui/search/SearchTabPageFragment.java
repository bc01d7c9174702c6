/*
 * Shows one page of search filter options as toggle buttons in a flow layout, one button per entry
 * of a key-to-label map, and keeps the selected keys per user in shared preferences as a string
 * like "3;7;". The attribute name (appear, identity or child) picks both the preference key,
 * "dating_<login>_<attr>", and the in-memory list that onCreateView loads from it. setChecked then
 * marks each button from that list. For a user with isStar set, a click flips the key in the
 * stored string through checkForAvailability, which calls saveSearchItem or removeSearchItem; for
 * other users a click starts a payment request instead.
 */
package ru.zendavex.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.collection.ArrayMap;

import com.nex3z.flowlayout.FlowLayout;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.utill.Settings;

public class SearchTabPageFragment extends BaseFragment {

    public static final String ARG_PAGE = "ARG_PAGE";
    private static final String ARG_ATTR = "ARG_ATTR";
    private static final String ARG_DATA = "ARG_DATA";
    public static final String APPEAR = "appear";
    public static final String IDENTITY = "identity";
    public static final String CHILD = "child";
    private static final String PREFIX_DATING = "dating";

    /**
     * Name of the preference file shared by all three attributes; the attributes differ only by
     * the key inside it.
     */
    private static final String PREF_SEARCH_TAB_DATA = "searchTabData_2";
    private static final String PREF_SEARCH_APPEAR = "appear";
    private static final String PREF_SEARCH_IDENTITY = "identity";
    private static final String PREF_SEARCH_CHILD = "child";

    private FlowLayout flowLayout;
    /**
     * Each stored key is followed by this separator, so a stored string always ends with it;
     * extractDigits splits on the same ";" literal.
     */
    private String separator = ";"; // separator search data in preference
    private int newValue;
    private String warningString;

    /**
     * Option key to button label; keys must be numeric strings because setChecked parses them with
     * Integer.valueOf, and the map's index order is the button order.
     */
    private ArrayMap<String, String> mData;
    private SharedPreferences preference;
    private SharedPreferences.Editor editor;

    /**
     * Only the list that matches nameAttr is filled in onCreateView; it holds Integer keys so that
     * contains() matches the Integer.valueOf lookups in setChecked.
     */
    private ArrayList appear = new ArrayList();
    private ArrayList identity = new ArrayList();
    private ArrayList child = new ArrayList();
    private User user;
    private String nameAttr;

    /**
     * The group map and the attribute name are kept in plain fields, set here before the view is
     * created; they go into the arguments Bundle too, with the page number, for a fragment that
     * the system recreates.
     */
    public static SearchTabPageFragment newInstance(
            int page,
            ArrayMap<String, String> groupInformation,
            String attrName) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putString(ARG_ATTR, attrName);
        // A HashMap copy is stored because the Bundle needs a Serializable value; a null map stays
        // null and the page then gets no buttons.
        args.putSerializable(ARG_DATA, groupInformation == null ? null : new HashMap<String, String>(groupInformation));
        SearchTabPageFragment searchTabPageFragment = new SearchTabPageFragment();
        // Filling the fields directly lets the first onCreateView skip the Bundle path, which is
        // only read when nameAttr is still null.
        searchTabPageFragment.setGroupInformation(groupInformation);
        searchTabPageFragment.setAttrName(attrName);
        searchTabPageFragment.setArguments(args);
        return searchTabPageFragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(
                R.layout.search_tabs_view, null);

        user = LPApplication.getInstance().getAccountService().getUser();
        warningString = LPApplication.getInstance().getResources().getString(R.string.str_search_warning);

        preference = LPApplication.getInstance().getSharedPreferences(
                PREF_SEARCH_TAB_DATA, Context.MODE_PRIVATE);

        // One editor is kept for the fragment's life and reused by saveSearchItem and
        // removeSearchItem.
        editor = preference.edit();

        // Recreated by the system: only the arguments survived.
        if (nameAttr == null) {
            nameAttr = getArguments().getString(ARG_ATTR);
            Map<String, String> saved = (Map<String, String>) getArguments().getSerializable(ARG_DATA);
            if (saved != null) {
                mData = new ArrayMap<String, String>();
                mData.putAll(saved);
            }
        }

        // init prefs
        if (nameAttr.equals(APPEAR)) {
            // With no stored value the default "" gives an empty list, so every button starts
            // unchecked.
            appear = extractDigits(preference.getString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_APPEAR,
                    ""));
        } else if (nameAttr.equals(IDENTITY)) {
            identity = extractDigits(preference.getString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_IDENTITY,
                    ""));
        } else if (nameAttr.equals(CHILD)) {
            child = extractDigits(preference.getString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_CHILD,
                    ""));
        }

        Log.d("TEST", SearchTabPageFragment.class.getSimpleName() + PREF_SEARCH_IDENTITY + " onCreateView = " + identity);

        flowLayout = (FlowLayout) root.findViewById(R.id.flowLayout);

        if (mData != null) {

            for (int i = 0; i < mData.size(); i++) {

                final ToggleButton button =
                        (ToggleButton) inflater.inflate(R.layout.item_flow, null);
                button.setText(mData.valueAt(i));
                // The initial state is set before the checked-change listener is attached, so
                // building the page does not bump the click counter or show the warning.
                setChecked(mData, i, button);

                // The index is copied into a final variable so the click listener can look up this
                // button's key later.
                final int finalI = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For non-star users the stored selection is never changed; the click only
                        // leads to a purchase request.
                        if (!user.isStar) {
                            // The elite branch clears the flag afterward, so later clicks skip
                            // this block until the flag is set again elsewhere.
                            if (isAllowItemClick()) {
                                if (LPApplication.getInstance().getAccountService().getUser().isTrialSubscribeEnabled) {

                                    final ArrayList statParams = new ArrayList();
                                    statParams.add(new BasicNameValuePair("origin", "view user profile"));
                                    statParams.add(new BasicNameValuePair("event", "purchase"));

                                    // The payment request is posted to the current thread's
                                    // looper, so it runs after this click handler has returned.
                                    Handler handler = new Handler();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite_trial", statParams);
                                        }
                                    });

                                    LPApplication.sendGoogleAnalyticsEvent("event", "promo", "elite_trial", null);
                                    LPApplication.sendFireBaseEvent("trial_premium_promo", null);
                                } else {

                                    final ArrayList statParams = new ArrayList();

                                    Handler handler = new Handler();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", statParams);
                                        }
                                    });
                                    LPApplication.sendFireBaseEvent("search_settings_block", null);
                                    LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "3");
                                    setAllowItemClick(false);
                                }
                            }
                        } else {
                            // The ToggleButton flips its own checked state on click, and this call
                            // flips the key in storage to match; for example, a stored "3;" with
                            // key "7" becomes "3;7;".
                            checkForAvailability(nameAttr, mData.keyAt(finalI));
                        }
                    }
                });

                // change button in dependency off state
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (user.isStar) {
                            if (isChecked) {
                                // The counter rises and falls with each check and uncheck. The
                                // toast shows only when it reaches exactly 4, so going from 3 to 4
                                // shows it, while 4 to 5 does not.
                                Settings.addSearchButtonClickCounter();
                                if (Settings.getSearchButtonClickCounter() == 4) {
                                    LPApplication.getInstance().showToast(warningString, Toast.LENGTH_LONG);
                                }
                                // The same blue and gray drawables as setChecked, so the look
                                // stays in step with the checked state.
                                button.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.rounded_blue_button_radius_10));
                            } else {
                                Settings.removeSearchButtonClickCounter();
                                button.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.rounded_gray_button_with_radius_10));
                            }
                            Log.d("TEST", "getSearchButtonClickCounter() = " + Settings.getSearchButtonClickCounter());
                        }
                    }
                });
                flowLayout.addView(button);
            }
        }

        return root;
    }

    @Override
    public void cleanUp() {
    }

    /**
     * This only replaces the field and does not touch the arguments Bundle, so it changes the
     * buttons only if it is called before onCreateView.
     */
    public void setGroupInformation(ArrayMap<String, String> data) {
        this.mData = data;
    }

    private void setAttrName(String nameAttr) {
        this.nameAttr = nameAttr;
    }

    /**
     * The current stored string for the attribute decides the action: the key is added if it is
     * absent and removed if it is present.
     */
    private void checkForAvailability(String nameAttr, String key) {

        String historyData = "";

        if (nameAttr.equals(APPEAR)) {
            historyData = preference.getString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_APPEAR,
                    "");
        } else if (nameAttr.equals(IDENTITY)) {
            historyData = preference.getString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_IDENTITY,
                    "");
        } else if (nameAttr.equals(CHILD)) {
            historyData = preference.getString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_CHILD,
                    "");
        }

        // A per-token lookup: "11;" does not hold the key "1".
        if (!(separator + historyData).contains(separator + key + separator)) {
            saveSearchItem(key, historyData);
        } else {
            removeSearchItem(key, historyData);
        }
    }

    private void saveSearchItem(String key, String historyData) {

        // For example, "3;" with key "7" becomes "3;7;"; an empty history with key "5" becomes
        // "5;".
        historyData += key + separator;

        Log.d("TEST", SearchTabPageFragment.class.getSimpleName() + PREF_SEARCH_IDENTITY + " saveSearchItem = " + historyData);

        if (this.nameAttr.equals(APPEAR)) {
            editor.putString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_APPEAR, historyData);
        } else if (this.nameAttr.equals(IDENTITY)) {
            editor.putString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_IDENTITY, historyData);
        } else if (this.nameAttr.equals(CHILD)) {
            editor.putString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_CHILD, historyData);
        }

        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    private void removeSearchItem(String key, String historyData) {

        // Removes the token "key;". For example, "3;7;" with key "7" becomes "3;", and "11;1;" with
        // key "1" becomes "11;".
        historyData = (separator + historyData).replace(separator + key + separator, separator).substring(1);

        Log.d("TEST", SearchTabPageFragment.class.getSimpleName() + PREF_SEARCH_IDENTITY + " removeSearchItem = " + historyData);
        if (this.nameAttr.equals(APPEAR)) {
            editor.putString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_APPEAR, historyData);
        } else if (this.nameAttr.equals(IDENTITY)) {
            editor.putString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_IDENTITY, historyData);
        } else if (this.nameAttr.equals(CHILD)) {
            editor.putString(
                    PREFIX_DATING + "_" + user.login + "_" + PREF_SEARCH_CHILD, historyData);
        }
        editor.commit();

    }

    /**
     * Parses a stored string into Integer keys. For example, "3;7;" gives [3, 7], and "" gives an
     * empty list. StringTokenizer skips empty tokens, while a token that is not a number throws
     * NumberFormatException.
     */
    private ArrayList<Integer> extractDigits(String string) {

        StringTokenizer stringTokenizer = new StringTokenizer(string, ";");
        ArrayList array = new ArrayList();

        if (string.length() > 0) {
            while (stringTokenizer.hasMoreTokens()) {
                array.add(Integer.valueOf(stringTokenizer.nextToken()));
            }
        }
        return array;
    }

    /**
     * Looks the button's key up, parsed as an Integer, in the list for the current attribute. The
     * button is set checked with a blue background if the key is found, and unchecked with a gray
     * one if not.
     */
    private void setChecked(
            ArrayMap<String, String> data, int position, ToggleButton button) {

        if (nameAttr.equals(APPEAR)) {
            if (appear.contains(Integer.valueOf(data.keyAt(position)))) {
                button.setChecked(true);
                button.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.rounded_blue_button_radius_10));
            } else {
                button.setChecked(false);
                button.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.rounded_gray_button_with_radius_10));
            }
        } else if (nameAttr.equals(IDENTITY)) {

            // This result is only logged; the branch below evaluates the same lookup again.
            boolean contains = identity.contains(Integer.valueOf(data.keyAt(position)));
            Log.d("TEST", "identity contains = " + Arrays.toString(identity.toArray()) + " / data.keyAt(position) = " + data.keyAt(position) + " / contains = " + contains);

            if (identity.contains(Integer.valueOf(data.keyAt(position)))) {
                button.setChecked(true);
                button.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.rounded_blue_button_radius_10));
            } else {
                button.setChecked(false);
                button.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.rounded_gray_button_with_radius_10));
            }
        } else if (nameAttr.equals(CHILD)) {

            if (child.contains(Integer.valueOf(data.keyAt(position)))) {
                button.setChecked(true);
                button.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.rounded_blue_button_radius_10));
            } else {
                button.setChecked(false);
                button.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.rounded_gray_button_with_radius_10));
            }
        }
    }

}
