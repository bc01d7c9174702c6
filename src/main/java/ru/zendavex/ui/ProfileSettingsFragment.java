/*
 * Builds the account settings screen and wires each of its rows. onCreateView inflates the layout
 * and reads the current user once from the account service. It fills in the email and premium
 * state, then sets click handlers that push another fragment through UserHomeActivity.addFragment,
 * open an email chooser for support, or start a payment request. The user field set there is read
 * again by showSubscriptionManagement whenever onBackEvent runs. setupActionBar runs on every
 * onResume and back event to show the action bar with a back arrow and hide the bottom menu.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.wonder.dating.R;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;

public class ProfileSettingsFragment extends BaseFragment {

    /**
     * These views are looked up once from the inflated root in onCreateView and filled from the
     * user field there.
     */
    private TextView userEmail;
    private TextView premiumEndTime;
    private Button activePremiumBtn;

    private FragmentActivity mActivity;
    /**
     * Set in onCreateView from the account service and read again by showSubscriptionManagement on
     * back events, so it must be assigned before that method runs.
     */
    private User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with a null parent, so the container's layout params are not applied; the
        // result goes into the inherited root field that getRoot returns and
        // showSubscriptionManagement searches.
        root = inflater.inflate(R.layout.fragment_edit_profile, null);
        activePremiumBtn = root.findViewById(R.id.activate_premium_button);
        premiumEndTime = root.findViewById(R.id.premium_end_time);

        userEmail = root.findViewById(R.id.user_email);


        user = LPApplication.getInstance().getAccountService().getUser();
        mActivity = getActivity();

        root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.clearFocus();
            }
        });

        // Registers this root as the host activity's current inflated view, then asks the activity
        // to rebuild its menu indicator.
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

        // A null user leaves the email field with its layout default.
        if (user != null)
            userEmail.setText(user.email);


        root.findViewById(R.id.show_notification_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserHomeActivity.addFragment(new NotificationSettingsFragment(), NotificationSettingsFragment.class.getCanonicalName(), false);
            }
        });

        root.findViewById(R.id.write_to_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login is fetched from the account service at click time rather than taken
                // from the user field captured in onCreateView.
                String userLogin = LPApplication.getInstance().getAccountService().getUser().login;
                // The diagnostics body has one "Key:value" line each for OS release, app name,
                // login, locale, app version, device brand and model.
                String mailBody = "Os version:Android " + Build.VERSION.RELEASE + "\n";
                mailBody += "App name:" +LPApplication.getInstance().getString(R.string.app_name)+"\n";
                mailBody += "Login:" +userLogin+"\n";
                mailBody += "Locale:" +LPApplication.currentLocale.toString()+"\n";
                mailBody += "App version:" +LPApplication.APP_VERSION+"\n";
                mailBody += "Device brand:" +Build.BRAND+"\n";
                mailBody += "Device model:" +Build.MODEL+"\n";

                // ACTION_SENDTO with a mailto URI restricts handlers to mail apps; the subject is
                // formatted from a string resource with the login and app name as arguments.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                emailIntent.setData(Uri.parse("mailto:"+LPApplication.getInstance().getString(R.string.str_write_to_support_email))); // only email apps should handle this
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, LPApplication.getInstance().getString(R.string.str_write_to_support_subject,userLogin,LPApplication.getInstance().getString(R.string.app_name)));
                // The diagnostics go below three blank lines and a dashed separator, leaving room
                // at the top for the user's own message.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n------------------------------------------\n"+ mailBody);

                // The chooser is started through the activity singleton rather than this fragment.
                UserHomeActivity.getInstance().startActivity(Intent.createChooser(emailIntent, LPApplication.getInstance().getString(R.string.str_write_to_support_title)));

            }
        });

        root.findViewById(R.id.show_wallet).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A raw list of name/value pairs tags the request with origin "wallet"; it is
                // handed to setWalletMode together with mode 0 and "elite".
                ArrayList walletTags = new ArrayList<>();
                walletTags.add(new BasicNameValuePair("origin", "wallet"));
                WalletFragment wallet = new WalletFragment();
                wallet.setWalletMode(0, "elite", walletTags);
                // Each navigation row pushes a new fragment instance, uses the class's canonical
                // name as the tag, and passes false as the third argument.
                UserHomeActivity.addFragment(wallet, WalletFragment.class.getCanonicalName(), false);
            }
        });

        root.findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserHomeActivity.addFragment(new ChangePasswordFragment(), ChangePasswordFragment.class.getCanonicalName(), false);
            }
        });

        root.findViewById(R.id.manage_profile).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserHomeActivity.addFragment(new ManageProfileFragment(), ManageProfileFragment.class.getCanonicalName(), false);
            }
        });

        // Must run after user is assigned, because it dereferences user without a null check.
        showSubscriptionManagement();


        root.findViewById(R.id.about_wonder).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserHomeActivity.addFragment(new FragmentAboutWonder(), FragmentAboutWonder.class.getCanonicalName(), false);
            }
        });

        root.findViewById(R.id.blocked_user).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserHomeActivity.addFragment(new BlockedUserFragment(), BlockedUserFragment.class.getCanonicalName(), false);
            }
        });

        // Non-star users see the activate button and no end time; star users get the button hidden
        // and the end time shown, formatted with getPremiumExpireDate.
        if (!user.isStar) {
            activePremiumBtn.setVisibility(View.VISIBLE);
            premiumEndTime.setVisibility(View.GONE);
        } else {
            activePremiumBtn.setVisibility(View.GONE);
            premiumEndTime.setText(LPApplication.getInstance().getString(R.string.str_feed_premium_access, user.getPremiumExpireDate()));
            premiumEndTime.setVisibility(View.VISIBLE);
        }

        // The listener is attached whatever the button's visibility; it starts a payment request
        // for "elite" tagged with origin "likeslist" and event "purchase", passing null as the
        // first argument.
        activePremiumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList externalTags = new ArrayList<>();
                externalTags.add(new BasicNameValuePair("origin","likeslist"));
                externalTags.add(new BasicNameValuePair("event","purchase"));
                LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite",externalTags);
            }
        });
        // A screen view named "edit_settings" is reported every time the view is created.
        LPApplication.sendGoogleAnalyticsScreenView("edit_settings");
        return root;
    }

    /**
     * Hides the subscription container when unsubscribeServiceType is null or empty. Otherwise it
     * shows the container and sets a listener that pushes SubscriptionManagementFragment. It runs
     * at creation and on each back event, so visibility follows the user field's value at that
     * moment, and each later call replaces the earlier listener.
     */
    private void showSubscriptionManagement() {
        if (user.unsubscribeServiceType == null || user.unsubscribeServiceType.isEmpty()) {
            root.findViewById(R.id.subscription_management_container).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.subscription_management_container).setVisibility(View.VISIBLE);
            root.findViewById(R.id.subscription_management_container).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UserHomeActivity.addFragment(new SubscriptionManagementFragment(), SubscriptionManagementFragment.class.getCanonicalName(), false);
                }
            });
        }
    }

    /**
     * Nothing to release for this screen.
     */
    @Override
    public void cleanUp() {

    }

    /**
     * Returns null until onCreateView has run.
     */
    public View getRoot() {
        return root;
    }

    /**
     * Only delegates to the superclass; this fragment stores no state of its own.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Configures the host's support action bar for this screen: a white back arrow, a visible
     * title, a pink background and white title text. It offsets the frame by the action bar height
     * and hides the crushesAndLightning view and the bottom menu. It calls getActivity and
     * getResources, so the fragment must be attached.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);

        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);

        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight(), 0, 0);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        // The bottom menu view may be null, so it is only hidden when present.
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE); // Forcely hide bottom menu bar
        }

        UserHomeActivity.getInstance().getSupportActionBar().show(); // Forcely show action bar

        // Invalidating makes the activity rebuild its options menu for this screen.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * getString needs an attached activity, so a detached fragment returns null.
     */
    @Override
    public String getActionBarTitle() {
        if (getActivity() != null)
            return getString(R.string.str_settings);
        return null;
    }

    /**
     * When the user comes back to this fragment, the action bar setup is reapplied and the
     * subscription row's visibility is recomputed.
     */
    @Override
    public void onBackEvent() {
        setupActionBar();
        showSubscriptionManagement();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }
}
