/*
 * Shows a screen of notification switches, each tied to one bit of the current user's
 * pushNotifyFlags. onCreateView inflates the layout and sets each switch's checked state from its
 * bit. It then attaches a listener to each switch that sets or clears that bit on the cached User
 * and marks both the application profile and the user's settings block as changed. onResume and
 * onBackEvent both call setupActionBar to restyle the host activity's action bar, hide its bottom
 * menu and rebuild the options menu.
 */
package ru.zendavex.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;

public class NotificationSettingsFragment extends BaseFragment {
	/**
	 * Each public mask is a distinct power of two, so one flag word holds all of them
	 * independently; e.g. flags 37 = 32 + 4 + 1 means meetings, looks and messages are on and
	 * sympathy (2) is off.
	 */
	public static final int NOTICE_MESSAGES_MASK = 1;
	public static final int NOTICE_SYMPATHY_MASK = 2;
	public static final int NOTICE_LOOKS_MASK = 4;
	public static final int NOTICE_NEW_GEO_CHAT_MASK = 8;
	public static final int NOTICE_NEW_GEO_CHAT_MSG_MASK = 16;
	public static final int NOTICE_NEW_MEETING_MASK = 32;
	public static final int NOTICE_NEW_STREAM_MASK = 64;

	/**
	 * These reuse the values 1 and 2, so they cannot share a flag word with the public masks
	 * without colliding.
	 */
	private final int NOTICE_NEW_FACES_MASK = 1;
	private final int NOTICE_NEWS_MASK = 2;

	private FragmentActivity mActivity;

	private SwitchCompat notifyMessagesToggle;
	private SwitchCompat notifySympathyToggle;
	private SwitchCompat notifyMeetsToggle;
	private SwitchCompat notifyViewsToggle;
	private TimePicker timePickerFrom;
	private TimePicker timePickerTo;
	private SwitchCompat notifyNewGeoChatToggle;
	private SwitchCompat notifyGeoChatMessageToggle;

	private User user;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflating with a null parent means the root's layout_* attributes from the XML are not
        // applied here.
        root = inflater.inflate(R.layout.fragment_notification_settings, null);

        mActivity = getActivity();

	    // Tapping empty background clears focus from the focused descendant, because a ViewGroup's
	    // clearFocus passes the call down to its focused child.
	    root.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    view.clearFocus();
		    }
	    });

	    UserHomeActivity.currentInflatedRoot = root;
	    UserHomeActivity.getInstance().recreateMenuIndicator();

	    // The listeners below write to this cached reference, while the initial switch states are
	    // read through a fresh getUser() call each time.
	    user = LPApplication.getInstance().getAccountService().getUser();

	    notifyMessagesToggle = (SwitchCompat) root.findViewById(R.id.toggle_messages_notification);
	    notifySympathyToggle = (SwitchCompat) root.findViewById(R.id.toggle_sympathy_notification);
	    notifyViewsToggle = (SwitchCompat) root.findViewById(R.id.toggle_views_notification);
	    notifyMeetsToggle = (SwitchCompat) root.findViewById(R.id.toggle_meets_notification);
	    notifyNewGeoChatToggle = (SwitchCompat) root.findViewById(R.id.toggle_new_geo_chat_notification);
	    notifyGeoChatMessageToggle = (SwitchCompat) root.findViewById(R.id.toggle_geo_chat_message_notification);

	    // The state is set before the listener is attached, so this initial setChecked writes
	    // nothing and marks nothing as changed. The bit test works like this: with flags 5 (4 |
	    // 1), 5 & 1 == 1 turns this switch on.
	    notifyMessagesToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_MESSAGES_MASK) == NOTICE_MESSAGES_MASK);
	    notifyMessagesToggle.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Turning on ORs the bit in and turning off masks it out; e.g. flags 5 switched
				// off gives 5 & ~1 = 4, and switching on again gives 4 | 1 = 5. Repeating the same
				// state leaves the flags unchanged.
				user.pushNotifyFlags = b ? user.pushNotifyFlags | NOTICE_MESSAGES_MASK : user.pushNotifyFlags & ~NOTICE_MESSAGES_MASK;
				// Two change markers are raised: one on the application and one on the user's
				// settings block.
				LPApplication.getInstance().setProfileIsChanged(true);
				user.settingsBlockIsChanged = true;
			}
		});

	    notifySympathyToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_SYMPATHY_MASK) == NOTICE_SYMPATHY_MASK);
	    notifySympathyToggle.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				user.pushNotifyFlags = b ? user.pushNotifyFlags | NOTICE_SYMPATHY_MASK : user.pushNotifyFlags & ~NOTICE_SYMPATHY_MASK;
				LPApplication.getInstance().setProfileIsChanged(true);
				user.settingsBlockIsChanged = true;
		    }
	    });

	    notifyViewsToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_LOOKS_MASK) == NOTICE_LOOKS_MASK);
	    notifyViewsToggle.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				user.pushNotifyFlags = b ? user.pushNotifyFlags | NOTICE_LOOKS_MASK : user.pushNotifyFlags & ~NOTICE_LOOKS_MASK;
				LPApplication.getInstance().setProfileIsChanged(true);
				user.settingsBlockIsChanged = true;
		    }
	    });

		notifyMeetsToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_NEW_MEETING_MASK) == NOTICE_NEW_MEETING_MASK);
		notifyMeetsToggle.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				user.pushNotifyFlags = b ? user.pushNotifyFlags | NOTICE_NEW_MEETING_MASK : user.pushNotifyFlags & ~NOTICE_NEW_MEETING_MASK;
				LPApplication.getInstance().setProfileIsChanged(true);
				user.settingsBlockIsChanged = true;
			}
		});

	    notifyNewGeoChatToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_NEW_GEO_CHAT_MASK) == NOTICE_NEW_GEO_CHAT_MASK);
	    notifyNewGeoChatToggle.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			    user.pushNotifyFlags = b ? user.pushNotifyFlags | NOTICE_NEW_GEO_CHAT_MASK : user.pushNotifyFlags & ~NOTICE_NEW_GEO_CHAT_MASK;
			    LPApplication.getInstance().setProfileIsChanged(true);
				user.settingsBlockIsChanged = true;
		    }
	    });

		notifyGeoChatMessageToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_NEW_GEO_CHAT_MSG_MASK) == NOTICE_NEW_GEO_CHAT_MSG_MASK);
		notifyGeoChatMessageToggle.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				user.pushNotifyFlags = b ? user.pushNotifyFlags | NOTICE_NEW_GEO_CHAT_MSG_MASK : user.pushNotifyFlags & ~NOTICE_NEW_GEO_CHAT_MSG_MASK;
				LPApplication.getInstance().setProfileIsChanged(true);
				user.settingsBlockIsChanged = true;
			}
		});

	    // Reports the screen view under the name "edit_settings" each time the view is created.
	    LPApplication.sendGoogleAnalyticsScreenView("edit_settings");

	    return root;
    }

	/**
	 * Returns null until onCreateView has assigned root.
	 */
	public View getRoot() {
		return root;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

	/**
	 * Restyles the shared activity's action bar for this screen: a back arrow, a visible title, a
	 * pink background and white title text.
	 */
	private void setupActionBar() {
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);

		// The content frame is padded by the action bar height, plus the status bar height on
		// KitKat and later; e.g. a 56 px bar and a 24 px status bar give 80 px of top padding.
		UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));
		UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));

		UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);

		LPApplication.getInstance().switchTitleBar(getActivity(), false);

		// скрыть BottomMenu, если он есть
		if (UserHomeActivity.getInstance().bottomMenuView != null) {
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		}

		UserHomeActivity.getInstance().getSupportActionBar().show();
		// Invalidating forces the activity to rebuild its options menu for this screen.
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * getString needs an attached context, so null is returned while the fragment is detached.
	 */
	public String getActionBarTitle() {
		if (getActivity() != null) {
			return getString(R.string.str_settings_notification);
		}
		else {
			return null;
		}
	}

	/**
	 * Reapplies the action bar styling when the user navigates back to this screen.
	 */
	public void onBackEvent() {
        setupActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the styling returns after another screen has changed the shared
        // action bar.
        setupActionBar();
    }

	@Override
	public void cleanUp() {
	}
}
