/*
 * Shows and edits a user's search filters (age range, near-me or worldwide location, purpose,
 * orientation and tabbed premium filters) and stores them in the "searchData" shared preferences.
 * Each key is built as search prefix + "_" + user login + a suffix. onCreateView reads the stored
 * values through initSearchPreferences and loadLocationPreferences, builds a range seek bar and
 * wires the toggles and choice buttons, which change only fields. saveSearchPreferences writes
 * those fields back, marks profile blocks changed and makes the attached SearchManager reload; it
 * runs from the done menu item and from onSaveInstanceState. setSearchPrefix and
 * setModeFromMeeting must be called before the view is created, and onBackEvent refreshes the
 * location after the pushed worldwide picker is closed.
 */
package ru.zendavex.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.wonder.dating.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import ru.zendavex.adapter.SearchFragmentPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.search.SearchManager;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.DynamicHeightViewPager;
import ru.zendavex.view.DelayAutoCompleteTextView;
import ru.zendavex.view.RangeSeekBar;

/**
 * Relies on BaseFragment for the root field that receives the inflated layout and for the
 * item-click gate (isAllowItemClick and setAllowItemClick), which both the premium button and the
 * menu item use.
 */
public class SearchSettingsFragment extends BaseFragment {


	public static final int SEARCH_SEX_IGNORE = 0;
    public static final int SEARCH_SEX_MALE = 1;
    public static final int SEARCH_SEX_FEMALE = 2;
    public static final int SEARCH_SEX_BOTH = 3;

    /**
     * Item id of the done icon added in onCreateOptionsMenu; onOptionsItemSelected treats only
     * this id as save-and-close.
     */
    public static final int MENU_ID_SAVE_PROFILE = 1;
    private static final String TAG = "SearchSettingsFragment";

    /**
     * Location used for a worldwide search, rebuilt by loadLocationPreferences and
     * saveLocationPreferences; with worldwide on, these are stored as ids and names, or as 0 and
     * "" when null.
     */
    public City city = null;
    public Country country = null;
    public Region region = null;
	/**
	 * Display text for the chosen location, read from the "_locationText" key; checking near-me
	 * removes that key, and an empty value makes the picker show its placeholder image.
	 */
	public String locationText = null;
    /**
     * Read from preferences in initSearchPreferences; saveSearchPreferences does not write either
     * back, and meetingType only seeds the selection of MeetingsListAdapter.
     */
    public boolean hasMeeting = false;
    public int meetingType = 0;

    private SearchManager searchManager;
	private SharedPreferences preference;

	/**
	 * bage and tage hold the lower and upper ends of the age range; the seek bar listener keeps
	 * them and both age labels in step, and they are stored as ints under "_bage" and "_tage".
	 */
	private int bage;
	private int tage;
    
    private User user;
	/**
	 * First part of every preference key; if setSearchPrefix was never called, string
	 * concatenation puts the text "null" there, so keys still form but under a different name.
	 */
	private String searchPrefix;
	private SwitchCompat nearToggle;
	private SwitchCompat worldwideToggle;
	private DelayAutoCompleteTextView locationView;
	private ImageView placeholderImage;
	private TextView chooseLocationTextView;
    /**
     * nearMe decides only which toggle starts checked; isWorldwide follows the worldwide toggle,
     * while saving reads the two toggles themselves rather than these fields.
     */
    private boolean nearMe;
	private boolean isWorldwide;
    private View premiumFiltersContainer;
    private View premiumFilters;
    private RelativeLayout agePickerLayout;
	private Button activePremium;
	private TextView ageFromValue;
	private TextView ageToValue;
	private View chooseLocation;
	/**
	 * When true, onCreateView hides both premium filter views; the flag is read only at view
	 * creation, so later changes have no effect on a built view.
	 */
	private Boolean fromMeeting = false;
	/**
	 * Selected orientation and purpose codes, stored as "_orientation" and "_searchPurp"; the two
	 * tap listeners set and clear them, and 0 means nothing is chosen.
	 */
	private int orientation = 0;
	private int purpose = 0;
	private LinearLayout relationshipButton;
	private LinearLayout newFriendsButton;
	private LinearLayout lesbianOrientationButton;
	private LinearLayout bisexualOrientationButton;
	private LinearLayout pansexualOrientationButton;
	private LinearLayout inSearchOrientationButton;
	private View.OnClickListener interestListener;
	private View.OnClickListener orientationListener;
	/**
	 * Persisted as "_location_defined": true after near-me is checked or when stored text is
	 * shown, false when worldwide is on without a location or near-me is switched off.
	 */
	private boolean locationDefined = true;
	private boolean relationshipIsSelected = false;
	private boolean newFriendsIsSelected = false;
	private boolean lesbianOrientIsSelected = false;
	private boolean bisexualOrientIsSelected = false;
	private boolean pansexualOrientIsSelected = false;
	private boolean inSearchOrientatIsSelected = false;
	private NestedScrollView scrollContent;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        super.onCreateView(inflater, container, savedInstanceState);

		// The user must be loaded before anything else here, because every preference key includes
		// its login.
		user = LPApplication.getInstance().getAccountService().getUser();
		// Inflated without a parent, so layout parameters from the container are not applied; the
		// view goes into BaseFragment's root field and is returned at the end.
		root = inflater.inflate(R.layout.fragment_search_settings, null);
		relationshipButton = (LinearLayout) root.findViewById(R.id.relationship_button);
		newFriendsButton = (LinearLayout) root.findViewById(R.id.new_friends_button);
		ageFromValue = (TextView) root.findViewById(R.id.txt_age_from_value);
		ageToValue = (TextView) root.findViewById(R.id.txt_age_to_value);
		nearToggle = root.findViewById(R.id.toggle_nearme);
        worldwideToggle = root.findViewById(R.id.worldwide_toggle);
        chooseLocation = root.findViewById(R.id.choose_location_container);
        placeholderImage = root.findViewById(R.id.placeholder_image_view);
        chooseLocationTextView = root.findViewById(R.id.choose_location_text_view);
		activePremium = root.findViewById(R.id.active_premium_button);
        premiumFiltersContainer = root.findViewById(R.id.premium_filters_container);
        premiumFilters = root.findViewById(R.id.tabs_container);
        agePickerLayout = root.findViewById(R.id.age_pickers_layout);
        lesbianOrientationButton = (LinearLayout) root.findViewById(R.id.lesbian_orientation_button);
		bisexualOrientationButton = (LinearLayout) root.findViewById(R.id.bisexual_orientation_button);
		pansexualOrientationButton = (LinearLayout) root.findViewById(R.id.pansexual_orientation_button);
		inSearchOrientationButton = (LinearLayout) root.findViewById(R.id.in_search_orientation_button);
		scrollContent = root.findViewById(R.id.search_content_scroll);
	    // Depends on setModeFromMeeting having been called before this fragment's view is created.
	    if (fromMeeting) {
	        premiumFiltersContainer.setVisibility(View.GONE);
	        premiumFilters.setVisibility(View.GONE);
        }

        // The whole block shares one catch that only logs. If anything throws partway, for example
        // Integer.parseInt on a non-numeric m_tage, the rest of the block is skipped, the
        // listeners after that point stay unset, and purpose and orientation keep 0, yet the code
        // after the catch still runs.
        try {
			UserHomeActivity.currentInflatedRoot = root;
			UserHomeActivity.getInstance().recreateMenuIndicator();
			// preference must be assigned before initSearchPreferences, which reads every key from
			// it.
			preference = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE);
			// Loads all stored values into fields; the location part reads worldwideToggle before
			// the toggles are set below, so it sees the checked state the layout was inflated
			// with.
			initSearchPreferences();
			ageFromValue.setText(String.valueOf(bage));
			ageToValue.setText(String.valueOf(tage));

			// Spans 18 to 79, with the stored bage and tage as the selected thumbs; dragging to 25
			// and 40 sets bage to 25 and tage to 40 and updates both labels at once.
			RangeSeekBar<Integer> seekBar = new RangeSeekBar<>(18, 79,
                    getActivity(),
                    R.drawable.range_seekbar_thumb,
                    R.drawable.range_seekbar_thumb);

			// setMinimumHeight takes pixels, so the bar is at least 12 pixels high.
			int PAD = 12;
			seekBar.setMinimumHeight(PAD);
			seekBar.setSelectedMinValue(bage);
			seekBar.setSelectedMaxValue(tage);
			// The tint is set on the field directly, so invalidate is called to redraw the bar
			// with it.
			seekBar.tintColor = LPApplication.getInstance().getResources().getColor(R.color.pink_main_color);
			seekBar.invalidate();
			seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
				@Override
				public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
					bage = minValue;
					tage = maxValue;
					ageFromValue.setText(String.valueOf(bage));
					ageToValue.setText(String.valueOf(tage));
				}
			});

			agePickerLayout.addView(seekBar);
			// Exactly one toggle starts checked. Because no listener is attached yet, this fires
			// no handler and so does not remove the stored location text.
			if (nearMe) {
                nearToggle.setChecked(true);
            } else {
                worldwideToggle.setChecked(true);
            }
			// The two toggles act as a pair through each other's listeners. Tapping near-me on
			// calls worldwideToggle.setChecked(false); that listener hides the picker, clears
			// isWorldwide and calls nearToggle.setChecked(true). That call changes nothing because
			// near-me is already checked, so the chain stops there.
			nearToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
                        worldwideToggle.setChecked(false);
						chooseLocation.setVisibility(View.GONE);
						locationDefined = true;
                        // Committed at once, so after near-me is chosen a later onBackEvent or a
                        // new view finds no stored text and shows the placeholder.
                        SharedPreferences.Editor editor = preference.edit();
                        editor.remove(searchPrefix + "_" + user.login + "_" + "locationText");
                        editor.commit();

                    }
					else {
                        // Unchecking near-me turns worldwide on, and the location stays undefined
                        // until one is picked and stored.
                        worldwideToggle.setChecked(true);
						locationDefined = false;
					}
				}
			});

            // Picks one of three starting states: worldwide with stored text shows that text;
            // worldwide without text shows the placeholder and marks the location undefined;
            // near-me hides the picker. The single & evaluates both sides, and locationText is
            // never null here because getString defaults to "".
            if (locationText.length() > 0 && worldwideToggle.isChecked()) {
                placeholderImage.setVisibility(View.GONE);
                chooseLocationTextView.setText(locationText);
                chooseLocation.setVisibility(View.VISIBLE);
                locationDefined = true;
            } else if (worldwideToggle.isChecked() & locationText.length() <= 0) {
				chooseLocation.setVisibility(View.VISIBLE);
				placeholderImage.setVisibility(View.VISIBLE);
				chooseLocationTextView.setVisibility(View.VISIBLE);
				locationDefined = false;
			} else {
                chooseLocation.setVisibility(View.GONE);
            }

            // When worldwide is switched on, the picker row appears; when it is switched off, the
            // row hides and near-me is checked. The pairing ends the same way as described for
            // near-me.
            worldwideToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
                        chooseLocation.setVisibility(View.VISIBLE);
						isWorldwide = true;
						nearToggle.setChecked(false);
					}
					else{
                        chooseLocation.setVisibility(View.GONE);
						isWorldwide = false;
						nearToggle.setChecked(true);
					}
				}
			});

			// Pushes the worldwide picker with this screen's prefix; when it is popped,
			// onBackEvent re-reads the location keys and updates the row text.
			chooseLocation.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View control) {
		    		SearchWorldwideFragment fragment = new SearchWorldwideFragment();
		    		fragment.setSearchPrefix(searchPrefix);
                    UserHomeActivity.addFragment(fragment, UserHomeActivity.USER_WORLDWIDE_FRAGMENT, false);
		    	}
		    });

            // Users without the star flag get an upgrade button; for the others the button is
            // hidden and has no handler.
            if (!user.isStar) {
                activePremium.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One accepted tap sends the payment request, an analytics event and a
                        // server notice, then closes the item-click gate, so repeated taps send
                        // nothing more until the gate is opened again.
                        if (isAllowItemClick()) {
                            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", postParameters);
                            LPApplication.sendFireBaseEvent("search_settings_block", null);
                            LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "3");
                            setAllowItemClick(false);
                        }

                    }
                });
            } else {
                activePremium.setVisibility(View.GONE);
            }

			LPApplication.sendFireBaseEvent("search_change", null);
        }
		catch (Exception ex) {
			Log.e("ERROR", "ERROR!!!" + ex.toString());
			ex.printStackTrace();
		}

		// Purpose codes: 0 none, 1 new friends, 2 relationship. Only the highlight is restored
		// here; a tap tells selecting from clearing by the purpose code itself.
		switch (purpose) {
			case 1:
				setSelectedPurpose(newFriendsButton);
				break;
			case 2:
				setSelectedPurpose(relationshipButton);
				break;
			default:
				break;
		}

		// Compares the tapped view's id with the two purpose buttons. Tapping the active purpose
		// clears it to 0; tapping the other one selects it. For example, with purpose 1, a tap on
		// relationship moves the highlight and sets 2, and a second tap on it sets 0.
		interestListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int itemId = v.getId();
				if (itemId == relationshipButton.getId()) {
					if (purpose != 2) {
						setSelectedPurpose(relationshipButton);
						purpose = 2;
						relationshipIsSelected = true;
					} else {
						// Resetting just the tapped button is enough, because at most one purpose
						// button is highlighted at a time.
						unSelect(relationshipButton);
						purpose = 0;
						relationshipIsSelected = false;
					}
				} else if (itemId == newFriendsButton.getId()) {
					if (purpose != 1) {
						setSelectedPurpose(newFriendsButton);
						purpose = 1;
						newFriendsIsSelected = true;
					} else {
						unSelect(newFriendsButton);
						purpose = 0;
						newFriendsIsSelected = false;
					}
				}
			}
		};

		relationshipButton.setOnClickListener(interestListener);
		newFriendsButton.setOnClickListener(interestListener);

		// Orientation codes: 0 none, 2 bisexual, 3 lesbian, 4 in search, 5 pansexual. Any other
		// stored value leaves every button unhighlighted. A tap tells selecting from clearing by
		// the orientation code itself.
		switch (orientation) {
			case 2:
				setSelectedOrientation(bisexualOrientationButton);
				break;
			case 3:
				setSelectedOrientation(lesbianOrientationButton);
				break;
			case 4:
				setSelectedOrientation(inSearchOrientationButton);
				break;
			case 5:
				setSelectedOrientation(pansexualOrientationButton);
				break;
			default:
				break;
		}

		// Uses the same pattern for the four orientation buttons. For example, with orientation 3,
		// a tap on bisexual grays all four, highlights bisexual and sets 2; a second tap on
		// bisexual grays it and sets 0.
		orientationListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int itemId = v.getId();
				if (itemId == lesbianOrientationButton.getId()) {
					if (orientation != 3) {
						setSelectedOrientation(lesbianOrientationButton);
						orientation = 3;
						lesbianOrientIsSelected = true;
					} else {
						unSelect(lesbianOrientationButton);
						lesbianOrientIsSelected = false;
						orientation = 0;
					}
				} else if (itemId == bisexualOrientationButton.getId()) {
					if (orientation != 2) {
						setSelectedOrientation(bisexualOrientationButton);
						orientation = 2;
						bisexualOrientIsSelected = true;
					} else {
						unSelect(bisexualOrientationButton);
						orientation = 0;
						bisexualOrientIsSelected = false;
					}
				} else if (itemId == pansexualOrientationButton.getId()) {
					if (orientation != 5) {
						setSelectedOrientation(pansexualOrientationButton);
						orientation = 5;
						pansexualOrientIsSelected = true;
					} else {
						unSelect(pansexualOrientationButton);
						orientation = 0;
						pansexualOrientIsSelected = false;
					}
				} else if (itemId == inSearchOrientationButton.getId()) {
					if (orientation != 4) {
						setSelectedOrientation(inSearchOrientationButton);
						orientation = 4;
						inSearchOrientatIsSelected = true;
					} else {
						unSelect(inSearchOrientationButton);
						orientation = 0;
						inSearchOrientatIsSelected = false;
					}
				}
			}
		};

		lesbianOrientationButton.setOnClickListener(orientationListener);
		bisexualOrientationButton.setOnClickListener(orientationListener);
		pansexualOrientationButton.setOnClickListener(orientationListener);
		inSearchOrientationButton.setOnClickListener(orientationListener);

		// The pages are child fragments of this one, and an offscreen limit of 3 keeps up to three
		// pages on each side alive, so switching tabs does not rebuild them.
		DynamicHeightViewPager viewPager = (DynamicHeightViewPager) root.findViewById(R.id.viewpager);
		viewPager.setAdapter(new SearchFragmentPagerAdapter(getChildFragmentManager(), getContext(), user));
		viewPager.setOffscreenPageLimit(3);
		TabLayout tabLayout = (TabLayout) root.findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {

				// Posted to the view's message queue so the scroll runs after the current
				// tab-change handling, bringing the bottom of the content into view.
				scrollContent.post(new Runnable() {
					@Override
					public void run() {
						scrollContent.fullScroll(View.FOCUS_DOWN);
					}
				});
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

	    return root;
	}

	/**
	 * Makes the view visible and moves it from one view height below up to its place in 500 ms;
	 * fillAfter keeps it at the end position.
	 */
	public void slideUp(View view) {
		view.setVisibility(View.VISIBLE);
		TranslateAnimation animate = new TranslateAnimation(0,0,view.getHeight(),0);
		animate.setDuration(500);
		animate.setFillAfter(true);
		view.startAnimation(animate);
	}

	/**
	 * Tracks which slide onSlideViewButtonClick runs next; it starts false, so the first click
	 * slides up.
	 */
	boolean isUp = false;
	/**
	 * Moves the view down by its height and keeps it there without changing visibility, so it
	 * stays VISIBLE while shifted. A view that has not been laid out has height 0 and does not
	 * move.
	 */
	public void slideDown(View view){
		TranslateAnimation animate = new TranslateAnimation(0,0,0,view.getHeight());
		animate.setDuration(500);
		animate.setFillAfter(true);
		view.startAnimation(animate);
	}

	/**
	 * Alternates the two slides on each call and flips isUp after starting the animation.
	 */
	public void onSlideViewButtonClick(View view) {
		if (isUp) {
			slideDown(view);
		} else {
			slideUp(view);
		}
		isUp = !isUp;
	}

	/**
	 * Requires preference, user and searchPrefix to be set. Each value falls back to a default:
	 * bage 18, tage from the profile's meet block or 80, flags false, meetingType, orientation and
	 * purpose 0.
	 */
	public void initSearchPreferences(){
		if(user.getBlocksMap().get("meet") != null && user.getBlocksMap().get("meet").getAttribut("m_bage") != null
						&& user.getBlocksMap().get("meet").getAttribut("m_bage").getValue().length() != 0) {
			user.getBlocksMap().get("meet").getAttribut("m_bage").getValue();
		}
		else {
			String.valueOf(user.age);
		}

		// Replaced by the meet block's m_tage when that is present and non-empty; for example,
		// m_tage "45" with no stored "_tage" gives tage 45.
		String defaultAgeTo = String.valueOf(80);
		if(user.getBlocksMap().get("meet") != null && user.getBlocksMap().get("meet").getAttribut("m_tage") != null
						&& user.getBlocksMap().get("meet").getAttribut("m_tage").getValue().length() != 0) {
			defaultAgeTo = user.getBlocksMap().get("meet").getAttribut("m_tage").getValue();
		}

		String defaultSearchWho = String.valueOf(2);
		// The getInt defaults apply only when a key is missing; a stored value always wins over
		// the profile values.
		bage = preference.getInt(searchPrefix + "_" + user.login + "_bage", 18);
		tage = preference.getInt(searchPrefix + "_" + user.login + "_tage", Integer.parseInt(defaultAgeTo));
		preference.getInt(searchPrefix + "_" + user.login + "_searchWho", Integer.parseInt(defaultSearchWho));
		hasMeeting = preference.getBoolean(searchPrefix + "_" + user.login + "_meeting", false);
        meetingType = preference.getInt(searchPrefix + "_" + user.login + "_meetingType", 0);
        nearMe = preference.getBoolean(searchPrefix + "_" + user.login + "_searchNear", false);
        isWorldwide = preference.getBoolean(searchPrefix + "_" + user.login + "_worldwide", false);
        // Runs before locationText and locationDefined are read, and its result depends on the
        // current state of worldwideToggle.
        loadLocationPreferences();
		locationText = preference.getString(searchPrefix + "_" + user.login + "_locationText", "");
		locationDefined = preference.getBoolean(searchPrefix + "_" + user.login + "_location_defined", false);
		orientation = preference.getInt(searchPrefix + "_" + user.login + "_orientation", 0);
		purpose = preference.getInt(searchPrefix + "_" + user.login + "_searchPurp", 0);
	}

	/**
	 * Writes the toggles' checked states rather than the nearMe and isWorldwide fields. commit is
	 * synchronous, so the values are on disk before the block flags are set and the manager
	 * reloads below.
	 */
	public void saveSearchPreferences(){
		SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(searchPrefix + "_" + user.login + "_worldwide", worldwideToggle.isChecked());
        editor.putBoolean(searchPrefix + "_" + user.login + "_searchNear", nearToggle.isChecked());
		editor.putBoolean(searchPrefix + "_" + user.login + "_location_defined", locationDefined);
		// Writes the location into this same editor before commit, and also rebuilds the city,
		// region and country fields.
		saveLocationPreferences(editor);
		editor.putInt(searchPrefix + "_" + user.login + "_bage", bage);
		editor.putInt(searchPrefix + "_" + user.login + "_tage", tage);
		editor.putInt(searchPrefix + "_" + user.login + "_orientation", orientation);
		editor.putInt(searchPrefix + "_" + user.login + "_searchPurp", purpose);
		// "_searchWho" is always written as 2, whatever was stored before.
		editor.putInt(searchPrefix + "_" + user.login + "_searchWho", 2);
		editor.commit();

		// Any exception here is logged and skips the remaining flags, but the preferences above
		// are already committed.
		try {
            // Обновили флаги того, что изменились блоки анкеты
			user.getBlocksMap().get("meet").setChanged(true);
		    user.getBlocksMap().get("me").setChanged(true);
			LPApplication.getInstance().setProfileIsChanged(true);
		}
		catch (Exception ex) {
			Log.e("ERROR", SearchSettingsFragment.class.getCanonicalName() + " - " + ex.toString());
		}
		
		// The manager is refreshed only when one was attached through setSearchManager.
		if (searchManager != null) {
			searchManager.initSearchPreferences(false);
			searchManager.setSearchPrefix(searchPrefix);
		}
	}

    /**
     * In near-me mode, ids default to the profile ids, and when all three stored names are empty
     * the profile names are used. On first use this gives the profile's own city, region and
     * country. In worldwide mode, stored values are used as they are, which means profile ids with
     * empty names when nothing was stored.
     */
    private void loadLocationPreferences() {
		if (!worldwideToggle.isChecked()) { //по умолчанию из профиля
			int cityId = preference.getInt(searchPrefix + "_" + user.login + "_citiID", user.cityId);
			int regionId = preference.getInt(searchPrefix + "_" + user.login + "_regionID", user.regionId);
			int countryId = preference.getInt(searchPrefix + "_" + user.login + "_countryID", user.countryId);
			String cityName = preference.getString(searchPrefix + "_" + user.login + "_citiName", "");
			String regionName = preference.getString(searchPrefix + "_" + user.login + "_regionName", "");
			String countryName = preference.getString(searchPrefix + "_" + user.login + "_countryName", "");
			if (cityName.isEmpty() && regionName.isEmpty() && countryName.isEmpty()) {
				countryName = user.countryName;
				regionName = user.regionName;
				cityName = user.cityName;
				if (cityId == user.cityId) {
					cityName = user.cityName;
				} else if (regionId == user.regionId) {
					regionName = user.regionName;
				} else if (countryId == user.countryId) {
					countryName = user.countryName;
				}
			}
			city = new City(cityId, cityName);
			region = new Region(regionId, regionName);
			country = new Country(countryId, countryName);
		} else { // значения для worldwide
			int cityId = preference.getInt(searchPrefix + "_" + user.login + "_citiID", user.cityId);
			int regionId = preference.getInt(searchPrefix + "_" + user.login + "_regionID", user.regionId);
			int countryId = preference.getInt(searchPrefix + "_" + user.login + "_countryID", user.countryId);
			String cityName = preference.getString(searchPrefix + "_" + user.login + "_citiName", "");
			String regionName = preference.getString(searchPrefix + "_" + user.login + "_regionName", "");
			String countryName = preference.getString(searchPrefix + "_" + user.login + "_countryName", "");
			city = new City(cityId, cityName);
			region = new Region(regionId, regionName);
			country = new Country(countryId, countryName);
		}
	}

	/**
	 * Worldwide: stores the chosen city/region/country, using 0 and "" for any that is null.
	 * Otherwise it stores the profile's ids and names. It also replaces the city/region/country
	 * fields as a side effect, from the stored ids and names, or the profile's names when all
	 * three stored names are empty.
	 */
	private void saveLocationPreferences(SharedPreferences.Editor editor) {
		if (worldwideToggle.isChecked()) {
			editor.putInt(searchPrefix + "_" + user.login + "_citiID", city != null ? city.id : 0);
			editor.putInt(searchPrefix + "_" + user.login + "_regionID", region != null ? region.id : 0);
			editor.putInt(searchPrefix + "_" + user.login + "_countryID", country != null ? country.id : 0);
			editor.putString(searchPrefix + "_" + user.login + "_citiName", city != null ? city.getName() : "");
			editor.putString(searchPrefix + "_" + user.login + "_regionName", region != null ? region.getName() : "");
			editor.putString(searchPrefix + "_" + user.login + "_countryName", country != null ? country.getName() : "");
		} else {
            int cityId = preference.getInt(searchPrefix + "_" + user.login + "_citiID", user.cityId);
            int regionId = preference.getInt(searchPrefix + "_" + user.login + "_regionID", user.regionId);
            int countryId = preference.getInt(searchPrefix + "_" + user.login + "_countryID", user.countryId);
            String cityName = preference.getString(searchPrefix + "_" + user.login + "_citiName", "");
            String regionName = preference.getString(searchPrefix + "_" + user.login + "_regionName", "");
            String countryName = preference.getString(searchPrefix + "_" + user.login + "_countryName", "");
            if (cityName.isEmpty() && regionName.isEmpty() && countryName.isEmpty()) {
                countryName = user.countryName;
                regionName = user.regionName;
                cityName = user.cityName;
                if (cityId == user.cityId) {
                    cityName = user.cityName;
                } else if (regionId == user.regionId) {
                    regionName = user.regionName;
                } else if (countryId == user.countryId) {
                    countryName = user.countryName;
                }
            }
            city = new City(cityId, cityName);
            region = new Region(regionId, regionName);
            country = new Country(countryId, countryName);
			// The fields above come from the previously stored values, but the editor writes the
			// profile's values. For example, with a stored city 10 from a worldwide pick and
			// profile city 5, the field holds 10 while the key holds 5 after commit.
			editor.putInt(searchPrefix + "_" + user.login + "_citiID", user.cityId);
			editor.putInt(searchPrefix + "_" + user.login + "_regionID", user.regionId);
			editor.putInt(searchPrefix + "_" + user.login + "_countryID", user.countryId);
			editor.putString(searchPrefix + "_" + user.login + "_citiName", user.cityName);
			editor.putString(searchPrefix + "_" + user.login + "_regionName", user.regionName);
			editor.putString(searchPrefix + "_" + user.login + "_countryName", user.countryName);
		}
	}

    /**
     * Persists the current filters on every state save, even without the done button; the
     * manager's isSearchSettingsUpdated flag is not set on this path.
     */
    @Override
    public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		saveSearchPreferences();
	}

	/**
	 * Optional. Without a manager, saveSearchPreferences still writes preferences but triggers no
	 * reload, and the done item closes the screen without saving.
	 */
	public void setSearchManager(SearchManager searchManager){
		this.searchManager = searchManager;
	}

    /**
     * Must be called before onCreateView, because initSearchPreferences builds every key from this
     * prefix.
     */
    public void setSearchPrefix(String searchPrefix) {
        this.searchPrefix = searchPrefix;
    }

    public void setModeFromMeeting(boolean fromMeeting) {
        this.fromMeeting = fromMeeting;
    }

    /**
     * Returns null when the fragment is detached, because getString needs the activity's
     * resources.
     */
    @Override
    public String getActionBarTitle() {

        if (getActivity() != null) {
            return getString(R.string.str_search_settings);
        }
        else {
            return null;
        }
    }

    /**
     * Reapplies the action bar setup each time the screen resumes, since other screens may have
     * changed the shared bar.
     */
    @Override
    public void onResume() {

        super.onResume();

        setupActionBar();
    }

    /**
     * Adds the done icon with an empty title, always shown in the bar, and returns true so the
     * menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (getActivity() != null) {
            menu.add(0, SearchSettingsFragment.MENU_ID_SAVE_PROFILE, 1, "").setIcon(R.drawable.icon_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While the gate is closed, the tap is consumed and nothing else happens.
        if (!isAllowItemClick()) {
            return true;
        } else {
            // The gate closes for any item, including items that end in return false below.
            setAllowItemClick(false);
        }

        //Обработка нажатий на опции
        int itemId = item.getItemId();
        if (itemId == MENU_ID_SAVE_PROFILE) {
            /* Если поисковый тип менеджер инициализирован, сообщаем ему что параметры поиска изменены */
            if (searchManager != null) {
                searchManager.isSearchSettingsUpdated = true;
                saveSearchPreferences();
                LPApplication.sendFireBaseEvent("search_change_send", null);
            }

            getActivity().onBackPressed();

            return true;
        }

        return false;
    }

    @Override
    public void cleanUp() {}

	@Override
    public void onBackEvent() {

		super.onBackEvent();
        // Re-reads the stored location when this screen is shown again after a pushed screen, so a
        // location stored meanwhile appears as text. The other settings keep their edits.
        loadLocationPreferences();
        locationText = preference.getString(searchPrefix + "_" + user.login + "_locationText", "");
        locationDefined = preference.getBoolean(searchPrefix + "_" + user.login + "_location_defined", false);
		if (locationText.length() > 0) {
			placeholderImage.setVisibility(View.GONE);
			chooseLocationTextView.setText(locationText);
        }
        else {
			placeholderImage.setVisibility(View.VISIBLE);
        }
        setupActionBar();
    }

    /**
     * Настройка заголовка и фона Actionbar'а
     */
    private void setupActionBar() {

        UserHomeActivity.getInstance().getSupportActionBar().show();   //Показываем снова ActionBar
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);
        // The shared activity bar is restyled for this screen: the back arrow is shown, the extra
        // header views and the bottom menu are hidden, and the background is set to pink.
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));
        LPApplication.getInstance().switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        // Makes the activity rebuild its options menu, so onCreateOptionsMenu runs again and adds
        // the done icon.
        getActivity().supportInvalidateOptionsMenu();
    }

	/**
	 * Grays both purpose buttons and then highlights v, so only one stays pink. Below API 16 the
	 * older setBackgroundDrawable is used, because setBackground does not exist there.
	 */
	private void setSelectedPurpose(View v) {
		if(Build.VERSION.SDK_INT < 16)	{
			relationshipButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			newFriendsButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			v.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_pink_background));
		} else	{
			relationshipButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			newFriendsButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			v.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.circle_pink_background));
		}
	}

	/**
	 * Grays only the given button and leaves the others as they are.
	 */
	private void unSelect(View v) {
		if(Build.VERSION.SDK_INT < 16)	{
			v.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
		} else	{
			v.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
		}
	}

	/**
	 * Grays all four orientation buttons and then highlights v, so at most one orientation looks
	 * selected.
	 */
	private void setSelectedOrientation(View v) {
		if(Build.VERSION.SDK_INT < 16)	{
			lesbianOrientationButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			bisexualOrientationButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			pansexualOrientationButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			inSearchOrientationButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			v.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_pink_background));
		} else	{
			lesbianOrientationButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			bisexualOrientationButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			pansexualOrientationButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			inSearchOrientationButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_light_gray_background));
			v.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.circle_pink_background));
		}
	}

    /**
     * Lists the meeting types from the meeting_data string array, one row each, with one row
     * highlighted as the current choice.
     */
    private class MeetingsListAdapter extends RecyclerView.Adapter<MeetingsListAdapter.ViewHolder> {

        private final LayoutInflater mInflater;
        private String[] meetingTypeList;

        /**
         * Initialized from the outer meetingType when the adapter is constructed; later changes to
         * meetingType do not reach it.
         */
        public int currentSelected = meetingType;

        public MeetingsListAdapter() {

            // Needs an attached activity, because both the string array and the inflater come from
            // it.
            meetingTypeList = getResources().getStringArray(R.array.meeting_data);
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public String[] getItems() {
            return meetingTypeList;
        }

        @Override
        public int getItemCount() {

            return meetingTypeList.length;
        }

        /**
         * Returns null for an empty list or an index at or past the end; for example, with 3
         * items, index 3 gives null.
         */
        public String getItem(int location) {
            if (getItemCount() == 0) {
                return null;
            }
            return location < getItemCount() ? meetingTypeList[location] : null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i1) {
            View view = mInflater.inflate(R.layout.view_row_search_settings_meeting_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Looks up the icon by name, meeting_icon_ followed by the position, in the package
            // named by package_name_for_resources; getIdentifier returns 0 when no such drawable
            // exists.
            holder.icon.setImageResource(getActivity().getResources().getIdentifier("meeting_icon_" + position, "drawable", getActivity().getResources().getString(R.string.package_name_for_resources)));
            holder.label.setText(getItem(position));
            // The selected row's color depends on whether the user is of the romantic type; all
            // other rows get a white background with a stroke.
            holder.btn.setBackgroundResource(position == currentSelected ? (LPApplication.getInstance().isUserRomanticType() ? R.drawable.circle_blue_background_with_shadow : R.drawable.circle_red_background_with_shadow) : R.drawable.circle_white_background_with_stroke);
            holder.icon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Records the tapped position and rebinds every row, so the previously
                    // selected row loses its highlight.
                    currentSelected = position;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        /**
         * Holds the button background, icon and label of one row, found once when the row is
         * created.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            View btn;
            ImageView icon;
            TextView label;

            public ViewHolder(View row) {
                super(row);
                btn = row.findViewById(R.id.meeting_btn);
                icon = (ImageView) row.findViewById(R.id.meeting_icon);
                label = (TextView) row.findViewById(R.id.meeting_label);
            }
        }
    }
}
