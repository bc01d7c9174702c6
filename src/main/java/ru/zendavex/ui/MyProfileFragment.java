/*
 * Builds and drives the current user's editable profile screen. It shows the photos in a
 * three-column grid, plus name, status text, birthday, user.fulness as a percentage, orientation,
 * meeting purpose, relationship status, location and interest tags, and writes each edit straight
 * into the account service's User. Each edit also sets a change flag on the block or main block
 * and the application-wide profile-changed flag. refreshAndUpdateUi then saves pending edits
 * synchronously, reloads the user and main album, and redraws photos, name and status.
 * onCreateView binds views and wires the detail buttons at once, but defers the grid, birthday,
 * choice and location setup to a posted Runnable that ends by setting initReady and starting the
 * first refresh. The upload, delete and cancel paths share inUploadingState and the upload fields
 * of the base class, and each ends by redrawing the grid.
 */
package ru.zendavex.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import co.lokalise.android.sdk.LokaliseSDK;

import com.wonder.dating.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import ru.zendavex.adapter.WorldwideAutoCompleteAdapter;
import ru.zendavex.adapter.UserPhotoGridAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.Interest.Interest;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileAttrOptionFields;
import ru.zendavex.data.profile.ProfileAttrOptionSingle;
import ru.zendavex.data.profile.ProfileAttrString;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.view.DelayAutoCompleteTextView;
import ru.zendavex.view.TagGroup;

public class MyProfileFragment extends BaseUploadPhotoFragment {

    /**
     * Taken from the account service at view creation. Every editor below writes into this object
     * and sets its change flags, and the photo grid is built from its albums.
     */
    private User user;
    private View addUserInterest;

    private RecyclerView photosGridView;

    private UserPhotoGridAdapter photoAdapter;
    /**
     * hideInput resets this to 0 when it is positive; nothing else in this class changes it.
     */
    public int curMinHeight = 0;

    private DelayAutoCompleteTextView locationView;
    /**
     * city, region and country hold the last chosen location. The location field's focus listener
     * rebuilds its text from them whenever focus leaves.
     */
    private City city = null;
    private Country country = null;
    private Region region = null;


    private ToggleButton openToggle;
    private ToggleButton singleToggle;
    private ToggleButton inRelationshipToggle;

    /**
     * Set while switchButtons unchecks the other toggles, so their own change callbacks store
     * their state without calling switchButtons again.
     */
    private boolean inSwitchState;
    /** Set while setUserInfo shows the stored name, so the name watcher does not take it as an edit. */
    private boolean inSetUserInfo;

    /**
     * marr value read during setup: 5 single, 1 in a relationship, 3 open, 0 none.
     * changeRelationshipButtonState starts from it only for a button that is none of the three
     * toggles.
     */
    private int relationshipStatus = 0;


    private View bisexualOrientation;
    private View pansexualOrientation;
    private View lesbianOrientation;
    private View curiousOrientation;
    private int orientation;
    /**
     * Keyed by option position in the identity options, not by option key; each value is a
     * one-element list of label and description. getIdentityDesc fills it each time the identity
     * button is tapped, just before it is handed to UserIdentityFragment.
     */
    private ArrayMap<Integer, ArrayList<Pair<String, String>>> identityDescList = new ArrayMap<>();

    /**
     * Stays null until getIdentityDesc parses a numeric identity value; an empty or non-numeric
     * value leaves the previous one.
     */
    private Integer selectedUserIdentity;

    private View.OnClickListener orientationListener;

    private View relationship;
    private View newFriend;

    private View.OnClickListener purposeClickListener;
    private EditText userSelfwr;

    private TextView datePickerField;
    private int mYear, mMonth, mDay;
    private View datepickerTitle;

    private TagGroup mTagGroup;

    private View buttonEthnicType;
    private View buttonPhysicalAppearance;
    private View buttonIdentity;
    private View buttonAttitudeTowardsChildren;
    private TextView questionnaireLevel;
    /**
     * Percentage text with a leading space, e.g. fulness 45 gives " 45%".
     */
    private String fulness;

    /**
     * Interest names in list order, rebuilt by loadUserInterests and shown as tags; the interests
     * screen receives it too.
     */
    private List<String> myInterestList = new ArrayList<>();

    private boolean initReady = false;


    private WeakReference<Fragment> currentFragment = new WeakReference<Fragment>(this);

    /**
     * Only view binding, interest loading and the button listeners run here synchronously. The
     * grid, birthday picker, choice buttons, location and name setup wait in a posted Runnable,
     * which runs after this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LPApplication.sendGoogleAnalyticsScreenView("Profile");

        // No parent is passed, so layout attributes on the layout's root element are not applied;
        // the result goes into the base class field root that getRoot returns.
        root = inflater.inflate(R.layout.fragment_my_profile, null);

        lesbianOrientation = root.findViewById(R.id.orientation_lesbian);
        bisexualOrientation = root.findViewById(R.id.orientation_bisexual);
        curiousOrientation = root.findViewById(R.id.orientation_curious);
        pansexualOrientation = root.findViewById(R.id.orientation_pansexual);

        relationship = root.findViewById(R.id.relationship_button);
        newFriend = root.findViewById(R.id.new_friends_button);

        userSelfwr = (EditText) root.findViewById(R.id.status);

        singleToggle = (ToggleButton) root.findViewById(R.id.toggle_button_single);
        inRelationshipToggle = (ToggleButton) root.findViewById(R.id.toggle_button_in_relationship);
        openToggle = (ToggleButton) root.findViewById(R.id.toggle_button_open);
        singleToggle.setText(getText(R.string.str_status_single));
        inRelationshipToggle.setText(getText(R.string.str_status_in_relationship));
        openToggle.setText(getText(R.string.str_status_open));

        buttonEthnicType = root.findViewById(R.id.button_ethnic_type);
        buttonPhysicalAppearance = root.findViewById(R.id.button_physical_appearance);
        buttonIdentity = root.findViewById(R.id.button_identity);
        buttonAttitudeTowardsChildren = root.findViewById(R.id.button_attitude_towards_children);
        questionnaireLevel = (TextView) root.findViewById(R.id.questionnaire_level);

        context = getActivity();
        // Publishes this root through a static field of UserHomeActivity, replaced each time the
        // view is recreated.
        UserHomeActivity.currentInflatedRoot = root;

        user =  LPApplication.getInstance().getAccountService().getUser();

        // Started before mTagGroup is assigned further down; the task's result handler is what
        // reads mTagGroup.
        loadUserInterests();

        // A Handler created here posts to the main thread's queue, so the Runnable runs after
        // onCreateView has returned and the listeners below are already attached.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                photosGridView = (RecyclerView) getRoot().findViewById(R.id.gridview);
                photoAdapter = new UserPhotoGridAdapter(user, MyProfileFragment.this);
                photosGridView.setAdapter(photoAdapter);
                StaggeredGridLayoutManager layoutManager =
                        new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                photosGridView.setLayoutManager(layoutManager);

                // With no item animator, the full notifyDataSetChanged refreshes below redraw
                // cells without change animations.
                photosGridView.setItemAnimator(null);

                // Starting height fits three rows: with an item size of 100 px it is 300 plus the
                // two paddings. updatePhotoUI right after replaces it with a height based on the
                // real item count.
                photosGridView.getLayoutParams().height = photoAdapter.getItemSize() * 3 + photoAdapter.oneSidePadding
                        + photoAdapter.outerPadding;

                updatePhotoUI();

                setUserInfo();

                datePickerField = (TextView) root.findViewById(R.id.userBirthday);


                // The picker's default is today minus 18 years, used when no birthday is stored or
                // it does not split into three parts. This Calendar is afterwards only logged.
                final Calendar c = Calendar.getInstance();
                // Minus 18 years
                c.add(Calendar.YEAR, -18);
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);


                datepickerTitle = getActivity().getLayoutInflater().inflate(R.layout.view_custom_datepicker_title, null);

                // user.birth holds day.month.year with a 1-based month, so the month part is
                // lowered by one for Calendar: a month part 3 becomes index 2. Non-numeric parts
                // make parseInt throw.
                if (user.birth != null && !user.birth.isEmpty()) {
                    String[] date_arr = user.birth.split("\\.");
                    if (date_arr.length == 3) {
                        mYear = Integer.parseInt(date_arr[2]);
                        mMonth = Integer.parseInt(date_arr[1]) - 1;
                        mDay = Integer.parseInt(date_arr[0]);

                        java.text.DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                        Date curDate = new Date(mYear, mMonth, mDay);
                        String date = dateFormat.format(curDate);

                        datePickerField.setText(date);
                    }
                }

                // No OnDateSetListener is given. Date changes come from the OnDateChangedListener
                // installed by datePicker.init below, so each spin of the wheels updates the
                // profile while the dialog is open.
                final DatePickerDialog dpd = new DatePickerDialog(new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_Holo_Light_Dialog),
                        null, mYear, mMonth, mDay);
                dpd.setCustomTitle(datepickerTitle);
                // Cancel only redraws the field from mYear, mMonth and mDay. Because onDateChanged
                // already stored each change, those hold the last accepted date, not the date from
                // when the dialog opened.
                dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateDateFields(mYear, mMonth, mDay);
                    }
                });
                final DatePicker datePicker = dpd.getDatePicker();
                datePicker.setMinDate(-2145916800000l); // '1902-01-01'
                datePicker.setVisibility(View.VISIBLE);
                datePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(final DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        if (datePickerField == null) {
                            return;
                        }
                        Log.v("TEST", "1 mYear:" + mYear + " mMonth:" + mMonth + " mDay:" + mDay + " c:" + String.valueOf(c));
                        // Only a real change is handled. This also makes the delayed updateDate
                        // below harmless: by the time it fires, mYear, mMonth and mDay already
                        // equal the reverted values, so the callback it triggers does nothing.
                        if (mYear != year || mMonth != monthOfYear || mDay != dayOfMonth) {

                            Calendar cc = Calendar.getInstance();
                            // Minus 18 years
                            cc.add(Calendar.YEAR, -18);

                            // The cutoff and the picked date share the hour and minute taken from
                            // cc, so the comparison below mostly turns on the calendar day.
                            GregorianCalendar pickedDate = new GregorianCalendar(year,
                                    monthOfYear, dayOfMonth, cc.get(Calendar.HOUR), cc.get(Calendar.MINUTE));
                            if (datePickerField != null) {
                                // The field shows the picked date at once, even when the check
                                // below rejects it; the delayed task restores the stored date
                                // afterwards.
                                updateDateFields(year, monthOfYear, dayOfMonth);
                            }

                            // A picked date later than the cutoff means under 18. Each component
                            // that differs is replaced by the stored one, so all three end up
                            // equal to mYear, mMonth and mDay and are written back unchanged
                            // below.
                            if (pickedDate.getTimeInMillis() > cc.getTimeInMillis()) {
                                if (mYear != year) {
                                    year = mYear;
                                }
                                if (mMonth != monthOfYear) {
                                    monthOfYear = mMonth;
                                }
                                if (mDay != dayOfMonth) {
                                    dayOfMonth = mDay;
                                }
                                final int setYear = year;
                                final int setMonth = monthOfYear;
                                final int setDay = dayOfMonth;
                                // The rejected date stays visible for 1500 ms before the wheels
                                // and field jump back; the repeated birth write and flags restate
                                // the already stored date.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (datePickerField != null) {
                                            view.updateDate(setYear, setMonth, setDay);
                                            updateDateFields(setYear, setMonth, setDay);
                                        }
                                        mYear = setYear;
                                        mMonth = setMonth;
                                        mDay = setDay;
                                        user.birth = mDay + "." + (mMonth + 1) + "." + mYear;
                                        user.mainBlockIsChanged = true;
                                        LPApplication.getInstance().setProfileIsChanged(true);
                                    }
                                }, 1500);
                            }
                            // Stores the accepted date, or the unchanged one after a rejection, as
                            // day.month.year with a 1-based month, then marks the main block and
                            // profile changed. For example, month index 2 and day 7 give the
                            // prefix "7.3.".
                            mYear = year;
                            mMonth = monthOfYear;
                            mDay = dayOfMonth;
                            user.birth = mDay + "." + (mMonth + 1) + "." + mYear;
                            user.mainBlockIsChanged = true;
                            LPApplication.getInstance().setProfileIsChanged(true);
                        }
                    }
                });

                // Writes the field once in the long date format, replacing any short-format text
                // set above.
                updateDateFields(mYear, mMonth, mDay);

                datePickerField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap while the dialog is already showing does nothing; otherwise the
                        // field is redrawn from the stored date 300 ms after the dialog opens.
                        if (!dpd.isShowing())
                        {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateDateFields(mYear, mMonth, mDay);
                                }

                            }, 300);
                            dpd.show();
                        }
                    }
                });




                // Profile fulness
                if (user.fulness != 0) {
                    // Both branches give the same shape: 45 shows " 45%", and 0 shows " 0%".
                    fulness = " " + user.fulness;
                    fulness += "%";
                }
                else {
                    fulness = " 0%";
                }
                questionnaireLevel.setText(fulness);


                // Orientation

                orientation = Integer.parseInt(user.getBlocksMap().get("me") != null && user.getBlocksMap().get("me").getAttribut("orient") != null
                        && user.getBlocksMap().get("me").getAttribut("orient").getValue().length() != 0
                        ? user.getBlocksMap().get("me").getAttribut("orient").getValue() : String.valueOf(4));

                // orient is read from the 'me' block and falls back to 4 when the block or
                // attribute is missing or the value is empty. Codes 2, 3, 4 and 5 select the
                // bisexual, lesbian, curious and pansexual buttons. Any other number highlights
                // curious and leaves the stored value as it is.
                switch (orientation) {
                    case 2:
                        setSelectedOrientation(bisexualOrientation);
                        break;
                    case 3:
                        setSelectedOrientation(lesbianOrientation);
                        break;
                    case 4:
                        setSelectedOrientation(curiousOrientation);
                        break;
                    case 5:
                        setSelectedOrientation(pansexualOrientation);
                        break;
                    default:
                        setSelectedOrientation(curiousOrientation);
                        break;
                }

                // Requires the 'me' block and its orient attribute to exist. A click highlights
                // the view, stores its code as text and marks the block and profile changed.
                orientationListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (v.getId() == lesbianOrientation.getId()) {
                            setSelectedOrientation(lesbianOrientation);
                            user.getBlocksMap().get("me").getAttribut("orient").setValue(String.valueOf(3));
                        } else if (v.getId() == bisexualOrientation.getId()) {
                            setSelectedOrientation(bisexualOrientation);
                            user.getBlocksMap().get("me").getAttribut("orient").setValue(String.valueOf(2));
                        } else if (v.getId() == curiousOrientation.getId()) {
                            setSelectedOrientation(curiousOrientation);
                            user.getBlocksMap().get("me").getAttribut("orient").setValue(String.valueOf(4));
                        } else if (v.getId() == pansexualOrientation.getId()) {
                            setSelectedOrientation(pansexualOrientation);
                            user.getBlocksMap().get("me").getAttribut("orient").setValue(String.valueOf(5));
                        }

                        user.getBlocksMap().get("me").setChanged(true);
                        LPApplication.getInstance().setProfileIsChanged(true);

                    }
                };

                lesbianOrientation.setOnClickListener(orientationListener);
                bisexualOrientation.setOnClickListener(orientationListener);
                curiousOrientation.setOnClickListener(orientationListener);
                pansexualOrientation.setOnClickListener(orientationListener);


                // Purpose

                int purpose;
                // m_purp_new in the 'meet' block: 2 highlights the relationship button. A value of
                // 1, any other number, or a missing or empty value highlights the new-friends
                // button.
                purpose = user.getBlocksMap().get("meet") != null && user.getBlocksMap().get("meet").getAttribut("m_purp_new") != null &&
                        user.getBlocksMap().get("meet").getAttribut("m_purp_new").getValue().length() != 0
                        ? Integer.parseInt(user.getBlocksMap().get("meet").getAttribut("m_purp_new").getValue()) : 1;

                switch (purpose) {
                    case 1:
                        setSelectedInterests(newFriend);
                        break;
                    case 2:
                        setSelectedInterests(relationship);
                        break;
                    default:
                        setSelectedInterests(newFriend);
                        break;
                }

                purposeClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only this and the new-friends button use this listener, and any view
                        // other than relationship stores 1. Requires the 'meet' block and its
                        // m_purp_new attribute to exist.
                        if (v.getId() == relationship.getId()) {
                            setSelectedInterests(v);

                            user.getBlocksMap().get("meet").getAttribut("m_purp_new").setValue(String.valueOf(2));
                        } else {
                            setSelectedInterests(v);

                            user.getBlocksMap().get("meet").getAttribut("m_purp_new").setValue(String.valueOf(1));
                        }

                        user.getBlocksMap().get("meet").setChanged(true);
                        LPApplication.getInstance().setProfileIsChanged(true);

                    }
                };

                relationship.setOnClickListener(purposeClickListener);
                newFriend.setOnClickListener(purposeClickListener);



                // Relationship status

                relationshipStatus = user.getBlocksMap().get("me") != null && user.getBlocksMap().get("me").getAttribut("marr") != null &&
                        user.getBlocksMap().get("me").getAttribut("marr").getValue().length() != 0          ? Integer.parseInt(user.getBlocksMap().get("me").getAttribut("marr").getValue()) : 0;

                Log.d("TEST", "relationshipStatus = " + relationshipStatus);

                // marr comes from the 'me' block and is 0 when missing or empty. setToggleChecked
                // runs before the toggles get their listener, so restoring the stored state fires
                // no change callback.
                if (relationshipStatus != 0) {
                    setToggleChecked(relationshipStatus);
                }

                // Trace for checking single while open is checked. switchButtons unchecks open,
                // whose callback skips switchButtons because inSwitchState is set and writes
                // nothing because open is now unchecked. Then single's own call writes 5 to marr.
                // Unchecking the checked toggle leaves none checked and writes nothing.
                CompoundButton.OnCheckedChangeListener toggleListener =
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (!inSwitchState) {
                                    inSwitchState = true;
                                    switchButtons((ToggleButton) buttonView);
                                }
                                changeRelationshipButtonState((ToggleButton) buttonView);
                                inSwitchState = false;
                            }
                        };

                setUpToggleButton(singleToggle, toggleListener);
                setUpToggleButton(inRelationshipToggle, toggleListener);
                setUpToggleButton(openToggle, toggleListener);
                // Runs once per toggle after setup. The toggle checked from the stored status
                // writes the same marr value back and sets the 'me' block and profile changed
                // flags; unchecked toggles write nothing.
                changeRelationshipButtonState(singleToggle);
                changeRelationshipButtonState(inRelationshipToggle);
                changeRelationshipButtonState(openToggle);


                // Location

                final String userCityName = user.cityName;
                final String userRegionName = user.regionName;
                final String userCountryName = user.countryName;
                int cityId = user.cityId;
                int regionId = user.regionId;
                int countryId = user.countryId;

                // Built from the user's stored ids and names; the Location made from them gives
                // the field's initial text.
                city = new City(cityId, userCityName);
                region = new Region(regionId, userRegionName);
                country = new Country(countryId, userCountryName);

                locationView = (DelayAutoCompleteTextView) root.findViewById(R.id.location);
                Location preSetListElement = new Location(country, region, city);
                locationView.setText(preSetListElement.toString());

                locationView.setAdapter(new WorldwideAutoCompleteAdapter(getActivity(), 9));
                locationView.setLoadingIndicator((ProgressBar) root.findViewById(R.id.progress_bar));
                // Picking a suggestion copies its city, region and country into the fields above
                // and into the user's ids and names, then marks the main block and profile
                // changed.
                locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                        Location location = (Location) av.getItemAtPosition(position);
                        city = location.getCity();
                        region = location.getRegion();
                        country = location.getCountry();

                        // Closes the suggestion list. The text it leaves is rewritten by the focus
                        // listener once root takes focus below.
                        locationView.performCompletion();

                        LPApplication.getInstance().hideSoftKeyboard(getActivity(), 0);

                        user.cityId      = city.id;
                        user.regionId    = region.id;
                        user.countryId   = country.id;
                        user.cityName    = city.getName();
                        user.regionName  = region.getName();
                        user.countryName = country.getName();
                        LPApplication.getInstance().setProfileIsChanged(true);
                        user.mainBlockIsChanged = true;
                        // Moving focus to root makes locationView lose focus, so its focus
                        // listener rewrites the text from the new location.
                        root.requestFocus();
                    }
                });

                // Gaining focus clears the text so typing starts a fresh search. Losing focus
                // always shows the last chosen location again, so typed text that was not picked
                // from the list is discarded.
                locationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            Location preSetListElement = new Location(country, region, city);
                            locationView.setText(preSetListElement.toString());
                        } else {
                            locationView.setText("");
                        }
                    }
                });

                EditText userName = (EditText) root.findViewById(R.id.user_name);
                // Enter, on key down and key up alike, commits the text to user.name, clears
                // focus, hides the keyboard and consumes the key. Any other key only sets the
                // change flags and lets the field handle it.
                userName.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if(keyCode == KeyEvent.KEYCODE_ENTER) {
                            user.name = ((EditText)v).getText().toString();
                            LPApplication.getInstance().setProfileIsChanged(true);
                            user.mainBlockIsChanged = true;
                            v.clearFocus();
                            LPApplication.getInstance().hideSoftKeyboard(getActivity(), 0);
                            return true;
                        }
                        LPApplication.getInstance().setProfileIsChanged(true);
                        user.mainBlockIsChanged = true;
                        return false;
                    }
                });
                // Every text change copies the whole text into user.name and sets the change
                // flags, so the name is already stored before Enter is pressed.
                userName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (inSetUserInfo) {
                            return;
                        }
                        user.name = s.toString();
                        LPApplication.getInstance().setProfileIsChanged(true);
                        user.mainBlockIsChanged = true;
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // From here on, onResume reloads the user unless edits are pending. Before the
                // posted setup has run, onResume skips the reload.
                initReady = true;

                // Two reloads start here. refreshAndUpdateUi saves pending edits and reloads the
                // user and main album, while updateUser reloads the user and on success runs
                // refreshAndUpdateUi once more.
                refreshAndUpdateUi();
                updateUser();
            }

        });

        buttonEthnicType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAllowItemClick and setAllowItemClick come from the base class. Clearing the
                // flag after opening a detail screen stops a second tap from adding another one
                // until it is set back, as cancelPhotoUpload does.
                if (isAllowItemClick()) {
                    PersonalInfoFragment fragment = new PersonalInfoFragment();
                    LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupInformation = new LinkedHashMap<>();
                    // Collects only the colorscin option group from the 'me' block. With that
                    // block missing the map stays empty and the screen opens with no groups.
                    fillGroup("me", "colorscin", groupInformation, false);
                    fragment.setGroupInformation(groupInformation);
                    UserHomeActivity.addFragment(fragment, UserHomeActivity.PERSONAL_INF_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        buttonPhysicalAppearance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    PersonalInfoFragment fragment = new PersonalInfoFragment();
                    LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupInformation = new LinkedHashMap<>();
                    fillGroup("me", "appear", groupInformation, false);
                    fragment.setGroupInformation(groupInformation);
                    UserHomeActivity.addFragment(fragment, UserHomeActivity.PERSONAL_INF_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        buttonIdentity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    UserIdentityFragment fragment = new UserIdentityFragment();
                    LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupInformation = new LinkedHashMap<>();
                    fillGroup("me", "identity", groupInformation, false);
                    fragment.setGroupInformation(groupInformation);
                    // fillGroup on the identity attribute runs first because it refills
                    // identityDescList and selectedUserIdentity, which are passed on here.
                    fragment.setIdentityDescList(identityDescList);
                    fragment.setSelectedIdentity(selectedUserIdentity);
                    UserHomeActivity.addFragment(fragment, UserHomeActivity.PERSONAL_INF_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        buttonAttitudeTowardsChildren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    PersonalInfoFragment fragment = new PersonalInfoFragment();
                    LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupInformation = new LinkedHashMap<>();
                    fillGroup("me", "child", groupInformation, false);
                    fragment.setGroupInformation(groupInformation);
                    UserHomeActivity.addFragment(fragment, UserHomeActivity.PERSONAL_INF_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        addUserInterest = root.findViewById(R.id.add_user_interest);
        mTagGroup = (TagGroup) root.findViewById(R.id.tag_group);

        // Hands the user's interest list and the current name list to the interests screen; this
        // button has no click guard.
        addUserInterest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UserInterestsFragment userInterestFragment = new UserInterestsFragment();
                userInterestFragment.setInterestList(user.interestList);
                userInterestFragment.setInterestNameList(myInterestList);
                UserHomeActivity.addFragment(userInterestFragment, UserHomeActivity.USER_INTERESTS_TAG, false);
            }
        });

        /**
         * Lokalise SDK.
         */
        LokaliseSDK.updateTranslations();

        return root;
    }

    /**
     * Redraws the photo grid at once from the user's albums, then in the background saves pending
     * edits and reloads the user and main album, and finally redraws photos, name and status.
     * Without an activity it returns at once.
     */
    private void refreshAndUpdateUi() {
        if (getActivity() == null) {
            return;
        }
        // With no photos at all the immediate redraw is skipped, and the grid keeps its height
        // until the background result arrives.
        if (user != null && (user.mainAlbum.photos.size() > 0 || user.albums.size()>0)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePhotoUI();
                }
            });
        }

        new LPAsyncTask<Void, Void, LPResponse>(context) {

            @Override
            protected void onPreExecute()
            {
                showDialog = false;
                setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params)
            {
                // With albumToUpload set (a base-class field), nothing is saved or loaded and a
                // plain LPResponse is returned.
                if (albumToUpload == null)
                {
                    // The default result is an internet-failure error with code -1, returned as is
                    // when the user is not reloaded.
                    LPResponse lpResponse = new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");

                    // Pending edits are saved synchronously first. If the flag is still set
                    // afterwards, initUser is skipped and the error result above stops the redraw.
                    if (LPApplication.getInstance().isProfileChanged()) {
                        UserHomeActivity.getInstance().saveProfileSync();
                    }

                    if (!LPApplication.getInstance().isProfileChanged()) {
                        lpResponse = LPApplication.getInstance().getAccountService().initUser();
                    }


                    // The main album loads only after a successful initUser, and its response
                    // becomes the result.
                    if (lpResponse.ok) {
                        lpResponse = LPApplication.getInstance().getAccountService().loadUserMainAlbum();
                    }

                    return lpResponse;
                }
                return new LPResponse();
            }

            @Override
            protected void onPostExecute(LPResponse result)
            {
                super.onPostExecute(result);
                // isAdded skips the redraw when the fragment was detached while the task ran.
                if (result.ok && isAdded()) {
                    updatePhotoUI();

                    setUserInfo();
                }
            }
        }.executeInThreadPool();
    }


    /**
     * Rewrites the name and status fields from the user and sets the status listeners again; each
     * set call replaces the earlier listener, so repeated calls after reloads do not stack them.
     */
    private void setUserInfo() {
        // A null name shows a fixed placeholder text; otherwise the name is trimmed for display
        // only.
        String userName = user.name == null ? "имя неизвестно" : user.name.trim();
        inSetUserInfo = true;
        ((EditText) root.findViewById(R.id.user_name)).setText(userName);
        inSetUserInfo = false;

        // selfwr is read from the 'meet' block and is empty when the block, attribute or value is
        // missing. clearFocus afterwards keeps the field from holding focus after a redraw.
        String status = user.getBlocksMap().get("meet") != null && user.getBlocksMap().get("meet").getAttribut("selfwr") != null &&
                user.getBlocksMap().get("meet").getAttribut("selfwr").getValue().length() != 0
                ? user.getBlocksMap().get("meet").getAttribut("selfwr").getValue() : "";
        userSelfwr.setText(status);
        userSelfwr.clearFocus();

        // Leaving the field saves the trimmed text even when unchanged, so every focus loss marks
        // the profile changed and starts a refresh.
        userSelfwr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    saveUserSelfwr(userSelfwr.getText().toString().trim());
                }

            }
        });

        View userStatusContainer = root.findViewById(R.id.status_container);
        userStatusContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                userSelfwr.requestFocus();
                LPApplication.showSoftKeyboard(getActivity(), InputMethodManager.SHOW_IMPLICIT, 0);
                LPApplication.sendFireBaseEvent("myprofile_show_status", null);

            }
        });

    }

    /**
     * The chained lookups throw when the 'meet' block or selfwr attribute is missing, and the
     * catch then drops the edit with no flags and no refresh. On success, refreshAndUpdateUi saves
     * the edit synchronously and reloads.
     */
    private void saveUserSelfwr(String selfwr){
        try {
            user.getBlocksMap().get("meet").getAttribut("selfwr").setValue(selfwr);
            user.getBlocksMap().get("meet").setChanged(true);
            LPApplication.getInstance().setProfileIsChanged(true);
            refreshAndUpdateUi();
        }
        catch (Exception e){}

    }

    /**
     * The deprecated Date constructor counts years from 1900 and months from 0, hence year - 1900
     * with the 0-based month passed as is.
     */
    private void updateDateFields(int year, int monthOfYear, int dayOfMonth) {

        java.text.DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        Date curDate = new Date(year - 1900, monthOfYear, dayOfMonth);
        String date = dateFormat.format(curDate);

        datePickerField.setText(date);

    }

    /**
     * Recomputes the grid height from the adapter's current sizes after a configuration change;
     * nothing happens without an activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() == null || newConfig == null) {
            return;
        }
        updatePhotoUI();
    }

    /**
     * Main album photos come first, then each other album's photos in order. The grid is then
     * sized so every row is shown at full height.
     */
    public void updatePhotoUI() {
        synchronized (this) {
            ArrayList<Photo> list = new ArrayList<Photo>();
            list.addAll(user.mainAlbum.photos);
            for (Album a : user.albums) {
                list.addAll(a.photos);
            }

            photoAdapter.setPhotos(list);
            ViewGroup.LayoutParams params = photosGridView.getLayoutParams();
            // Rows are the item count divided by items per row, rounded up. For example, 7 items
            // at 3 per row give 3 rows, so the height is 3 item sizes plus the two paddings; with
            // 0 items only the paddings remain.
            params.height = (int) Math.ceil(photoAdapter.getItemCount() / (double) photoAdapter.currentNumbersInRow)
                    * photoAdapter.getItemSize() + photoAdapter.oneSidePadding
                    + photoAdapter.outerPadding;

            photoAdapter.notifyDataSetChanged();
        }
    }


    /**
     * inUploadingState is set and the adapter redrawn before the request, and both are reset when
     * it finishes, whatever the result. Only a successful delete while attached reloads the user.
     */
    public void deletePhoto(final Photo toDelete) {
        inUploadingState = true;
        photoAdapter.notifyDataSetChanged();

        new LPAsyncTask<Void, Void, LPResponse>(getActivity())
        {
            @Override
            protected void onPreExecute()
            {
                showDialog = false;
                setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params)
            {
                return LPApplication.getInstance().getAccountService().deletePhotoFromAlbum(user.mainAlbum, toDelete);
            }

            @Override
            protected void onPostExecute(LPResponse result)
            {
                super.onPostExecute(result);
                inUploadingState = false;
                photoAdapter.toDeletePhotoIndex = -1;
                photoAdapter.notifyDataSetChanged();
                if (isAdded() && result.ok) {
                    updateUser();
                }
            }
        }.executeInThreadPool();

    }


    /**
     * The cancel itself is posted to run later on this thread, and the toast appears only for a
     * cancelable task. The upload state, click guard and grid are reset in every case.
     */
    public void cancelPhotoUpload() {
        if (currentUploadingTask!=null && currentUploadingTask.isCancelable()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    currentUploadingTask.lpCancel();
                }
            });
            LPApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);
        }
        inUploadingState = false;
        setAllowItemClick(true);
        updatePhotoUI();
    }

    /**
     * Every item, including one not matched below, first sets the main album as the upload target;
     * only the gallery and camera items start a pick.
     */
    public void showUploadPhotoMenu(View v) {
        PopupMenu popup = new PopupMenu(context, v);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.message_attach_popup_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                preSelectedAlbumToUpload = user.mainAlbum;
                switch (item.getItemId()) {
                    case R.id.attach_select_from_gallery:
                        openGallery();
                        break;
                    case R.id.attach_take_camera_shot:
                        openCamera();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Reloads the user in the background and on success runs refreshAndUpdateUi, which saves
     * pending edits and reloads again. The task is given no context.
     */
    private void updateUser() {
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().initUser();
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                if (result.ok) {
                    refreshAndUpdateUi();
                }
            }
        }.executeInThreadPool();
    }

    public View getRoot() { return root; }

    @Override
    public void cleanUp() {

    }

    /**
     * The changed flag is read right away, while the refresh task started just before may still be
     * saving.
     */
    @Override
    public void onBackEvent() {
        setupActionBar();
        refreshAndUpdateUi();
        loadUserInterests();
        if (!LPApplication.getInstance().isProfileChanged()) {
            updateUser();
        }
    }

    /**
     * setupActionBar runs on every resume because the bar, toolbar and bottom menu belong to
     * UserHomeActivity and are shared.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        setupActionBar();

        if (initReady && !LPApplication.getInstance().isProfileChanged()) {
            updateUser();
        }
    }

    /**
     * The refresh runs its own background work, so the saveUser call here can run before that
     * refresh finishes.
     */
    @Override
    public void onPhotoUploadFinished(Photo p) {
        super.onPhotoUploadFinished(p);
        refreshAndUpdateUi();
        LPApplication.getInstance().getAccountService().getUser().saveUser();
    }

    @Override
    public void onPhotoUploadFailed() {
        super.onPhotoUploadFailed();
        refreshAndUpdateUi();
    }
    @Override
    public void onPhotoUploadStarted() {
        super.onPhotoUploadStarted();
        refreshAndUpdateUi();
    }

    /**
     * Finds blockName among the user's blocks and, for the matching attribute, adds its option
     * list to groupInformation, keyed by the schema attribute from ProfileManager. A missing block
     * adds nothing. addGroupTitle true adds only the block title entry, and every caller in this
     * class passes false.
     */
    private void fillGroup(String blockName, String attrName, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupInformation, boolean addGroupTitle) {
        UserBlock block = user.getBlocksMap().get(blockName);
        if (block == null) {
            return;
        }
        if (addGroupTitle) {
            addGroupName(blockName,  ProfileManager.getBlocks().get(block.name).getDescription(), groupInformation);
            return;
        }
        for (UserBlockAttr attr : block.getListAttr()) {

            if (!attrName.equals(attr.name)) {
                continue;
            }

            // Schema lookup by block and attribute name; only OPTION_SINGLE attributes produce
            // entries, and other types are skipped.
            ProfileAttrAbstract profileAttrAbstract = ProfileManager.getBlocks().get(block.name).getElements().get(attr.name);
            switch (profileAttrAbstract.getType()) {
                case OPTION_SINGLE:
                    ProfileAttrOptionSingle profileAttrStringOption = (ProfileAttrOptionSingle) profileAttrAbstract;
                    ProfileAttrOptionFields[] fields = profileAttrStringOption.getElements();
                    addSingleChoiceGroup(attr, profileAttrStringOption, fields, profileAttrStringOption.isOther(), groupInformation);
                    // The identity attribute also refreshes identityDescList and
                    // selectedUserIdentity for the identity button.
                    if (attrName.equals("identity")) {
                        getIdentityDesc(attr, profileAttrStringOption, fields, identityDescList);
                    }
                    break;
                default:
                    break;
            }


        }
    }

    /**
     * Only resets curMinHeight; nothing on the view changes.
     */
    public void hideInput() {
        if (root != null) {
            if (curMinHeight > 0) {
                curMinHeight = 0;
            }
        }
    }


    /**
     * Builds one (label, checked) pair per option in option order, checking the option whose key
     * equals the stored value. For example, keys "1", "2", "3" with value "2" give false, true,
     * false. Any exception, such as bad JSON, is printed and the group is left out.
     */
    private void addSingleChoiceGroup(UserBlockAttr attr, ProfileAttrAbstract profileAttrStringOption, ProfileAttrOptionFields[] fields, boolean containsOther, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupInformation) {
        try {
            ArrayList<Pair<String, Boolean>> list = new ArrayList<>(fields.length);
            boolean[] checked = new boolean[fields.length];
            String value = attr.getValue();
            // With an "other" option the stored value is JSON and the selected key sits in its
            // value field; optString gives an empty string when that field is absent.
            if (containsOther) {
                if (value.length() > 0) {
                    value = new JSONObject(value).optString("value");
                }
            }
            // An empty value becomes "0", so only an option whose key is "0" is checked; otherwise
            // none is.
            if (value.length() == 0) {
                value = "0";
            }
            for (int i = 0; i < fields.length; i++) {
                checked[i] = false;
                if (fields[i].key.equals(value)) {
                    checked[i] = true;
                }
                Pair<String, Boolean> p = new Pair<>(fields[i].value, checked[i]);
                list.add(p);
            }
            groupInformation.put(profileAttrStringOption, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the map by option position with each option's label and description, then parses the
     * stored value as the selected identity. An empty or non-numeric value throws after the loop,
     * so the descriptions are stored but selectedUserIdentity keeps its previous value.
     */
    private void getIdentityDesc(UserBlockAttr attr, ProfileAttrAbstract profileAttrStringOption, ProfileAttrOptionFields[] fields, ArrayMap<Integer, ArrayList<Pair<String, String>>> identityDescList) {
        try {
            for (int i = 0; i < fields.length; i++) {
                ArrayList<Pair<String, String>> desc = new ArrayList<>();
                Pair<String, String> p = new Pair<>(fields[i].value, fields[i].desc);
                desc.add(p);
                identityDescList.put(i, desc);
            }

            selectedUserIdentity = Integer.parseInt(attr.getValue());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * The title entry is keyed by a ProfileAttrString built here from the name, "block" and the
     * description, and holds a single pair of the block name and false.
     */
    private void addGroupName(String name, String description, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupInformation) {
        ArrayList<Pair<String, Boolean>> list = new ArrayList<>();
        Pair<String, Boolean> p = new Pair<>(name, false);
        list.add(p);
        groupInformation.put(new ProfileAttrString(name, "block", description, null, null), list);
    }

    /**
     * Reapplies the shared activity chrome for this screen: back arrow with the white icon, title
     * shown, bar background from pink_main_color, and frame padded by the bar height. The
     * crushesAndLightning view and the bottom menu are hidden, and the options menu is rebuilt.
     * Requires UserHomeActivity.getInstance() and getActivity() to be non-null.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight(), 0, 0);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        LPApplication.getInstance().switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null)
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        UserHomeActivity.getInstance().getSupportActionBar().show();
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Returns null once detached, because getString needs an attached fragment.
     */
    @Override
    public String getActionBarTitle() {
        if (getActivity() != null) {
            return getString(R.string.str_my_profile_edit);
        }
        return null;
    }

    /**
     * Every orientation button is reset to the gray outline first, so only the given view shows
     * the blue background; each view gets its own Drawable from ContextCompat.
     */
    private void setSelectedOrientation(View mView) {

        lesbianOrientation.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_white_button_with_gray_stroke));
        bisexualOrientation.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_white_button_with_gray_stroke));
        curiousOrientation.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_white_button_with_gray_stroke));
        pansexualOrientation.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_white_button_with_gray_stroke));
        mView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_blue_button));
    }

    /**
     * Same pattern as setSelectedOrientation, for the two purpose buttons.
     */
    private void setSelectedInterests(View mView) {
        relationship.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.rounded_white_button_with_gray_stroke));
        newFriend.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.rounded_white_button_with_gray_stroke));
        mView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_blue_button));
    }

    /**
     * Makes the three toggles mutually exclusive by unchecking all but the given one;
     * setChecked(false) on an already unchecked toggle fires no callback.
     */
    private void switchButtons(ToggleButton toggleButton) {
        if (toggleButton != singleToggle) {
            singleToggle.setChecked(false);
        }
        if (toggleButton != inRelationshipToggle) {
            inRelationshipToggle.setChecked(false);
        }
        if (toggleButton != openToggle) {
            openToggle.setChecked(false);
        }
    }

    /**
     * Maps the toggle to its marr code: single 5, in relationship 1, open 3. A checked toggle
     * writes its code and sets the 'me' block and profile changed flags, which requires the 'me'
     * block and marr attribute; an unchecked toggle gives 0 and writes nothing.
     */
    private void changeRelationshipButtonState(ToggleButton toggleButton) {
        int newState = relationshipStatus;
        if (toggleButton == singleToggle) {
            newState = 5;
        } else if (toggleButton == inRelationshipToggle) {
            newState = 1;
        } else if (toggleButton == openToggle) {
            newState = 3;
        }

        if (!toggleButton.isChecked()) {
            newState = 0;
        }

        if (newState != 0) {
            user.getBlocksMap().get("me").getAttribut("marr").setValue(String.valueOf(newState));
            user.getBlocksMap().get("me").setChanged(true);
            LPApplication.getInstance().setProfileIsChanged(true);
        }

    }

    /**
     * All three toggles share one listener and get the same background drawable here.
     */
    private void setUpToggleButton(final ToggleButton toggleButton, CompoundButton.OnCheckedChangeListener listener) {
        toggleButton.setOnCheckedChangeListener(listener);
        Drawable drawableChecked = getResources().getDrawable(R.drawable.rounded_gray_toggle_button);
        toggleButton.setBackgroundDrawable(drawableChecked);
    }

    /**
     * ToggleButton.setChecked swaps the text to its on or off label, so each branch sets the
     * custom label back. Codes other than 5, 1 and 3 check nothing.
     */
    private void setToggleChecked(int marr) {
        if (marr == 5) {
            singleToggle.setChecked(true);
            singleToggle.setText(getText(R.string.str_status_single));
        } else if (marr == 1) {
            inRelationshipToggle.setChecked(true);
            inRelationshipToggle.setText(getText(R.string.str_status_in_relationship));
        } else if (marr == 3) {
            openToggle.setChecked(true);
            openToggle.setText(getText(R.string.str_status_open));
        }
    }

    /**
     * Loads interests in the background with no context, then rebuilds myInterestList from the
     * names in user.interestList, skipping null entries.
     */
    private void loadUserInterests() {
        new LPAsyncTask<Void, Void, LPResponse>(null) {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().loadUserInterests(null);
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                if (result.ok) {
                    // The name list is cleared on every success, but the tags are rebuilt only
                    // when user.interestList is non-null; with a null list the tag views are not
                    // touched.
                    myInterestList.clear();
                    if (user.interestList != null) {
                        for (int i = 0; i < user.interestList.size(); i++) {
                            Interest inst = user.interestList.get(i);
                            if (inst != null) {
                                myInterestList.add(inst.getName());
                            }
                        }
                        // Old tag views are removed and the item height reset before the new names
                        // are set.
                        mTagGroup.removeAllViewsInLayout();
                        mTagGroup.setItemHeight(LPApplication.getInstance().getResources().getDimension(R.dimen.tag_group_item_height));
                        mTagGroup.setTags(myInterestList);
                    }
                }
            }
        }.executeInThreadPool();

    }
}
