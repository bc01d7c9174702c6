/*
 * Shows the current user's premium expiry and a button that cancels the subscription. The user is
 * read from the account service when the view is created. Tapping unsubscribe runs the request on
 * a background thread through LPAsyncTask. On success it clears the stored service type, saves the
 * user, shows a toast and navigates back 1500 ms later. On failure it shows the error text. The
 * action bar is reconfigured on every resume and back event: up arrow, pink background, bottom
 * menu hidden, and the content frame padded to sit below the bar.
 */
package ru.zendavex.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wonder.dating.R;

import java.text.DateFormat;
import java.util.Calendar;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;

@SuppressWarnings("ALL")
public class SubscriptionManagementFragment extends BaseFragment {

    private TextView activeUpTo;

    private User user;

	@Override
	public void cleanUp() {
		
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_subscription_management, null);

        // getUser() must return a user here, because its fields are read below without a check.
        user = LPApplication.getInstance().getAccountService().getUser();

        activeUpTo = root.findViewById(R.id.active_up_to);

        Calendar calendar = Calendar.getInstance(LPApplication.currentLocale);
        // The stored value is in seconds; multiplying by 1000L keeps the arithmetic in long, so
        // for example 3,000,000 s gives 3,000,000,000 ms without int overflow.
        calendar.setTimeInMillis(user.unsubscribeStartDate * 1000L);

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, LPApplication.currentLocale);

        Log.d("TEST", "user.getPremiumExpireDate() = " + user.getPremiumExpireDate());

        activeUpTo.setText(LPApplication.getInstance().getString(
                R.string.str_feed_premium_access, user.getPremiumExpireDate()));

        root.findViewById(R.id.user_unsubscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LPAsyncTask<String, Void, LPResponse>(null) {
                    @Override
                    protected LPResponse doInBackground(String... params) {
                        // Runs off the main thread and uses the service type stored on the user.
                        return LPApplication.getInstance().getAccountService().unsubscribePremium(user.unsubscribeServiceType);
                    }

                    @Override
                    protected void onPostExecute(LPResponse response) {
                        super.onPostExecute(response);

                        if (response.ok) {
                            // Clearing the type and saving means the persisted user no longer
                            // carries the service type.
                            user.unsubscribeServiceType = "";
                            user.saveUser();
                            LPApplication.getInstance().showToast(R.string.str_settings_unsubscribe_success, 1);

                            // onPostExecute runs on the main thread, so this Handler posts the
                            // back navigation to that thread, 1500 ms after the toast.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    UserHomeActivity.getInstance().onBackPressed();
                                }
                            }, 1500);
                        } else {
                            LPApplication.getInstance().showToast(response.strErr.toString(), 1);
                        }
                    }
                }.executeInThreadPool();
            }
        });

		return root;
	}
	
	private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);

        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);

        // Top padding is the action bar height plus, on KitKat and later, the status bar height;
        // for example 56 + 24 = 80 px, or just 56 on older versions.
        UserHomeActivity.getInstance().frame.setPadding(0,
            LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);

        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));

        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);

        LPApplication.switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        UserHomeActivity.getInstance().getSupportActionBar().show();

        // Asks the activity to rebuild its options menu for this screen.
        getActivity().supportInvalidateOptionsMenu();
    }

	@Override
	public String getActionBarTitle() {
		if (getActivity() != null) {
			return getString(R.string.str_settings_subscription_management);
		}

		return null;
	}

    /**
     * Reapplies the action bar setup when a back event reaches this fragment, as onResume does.
     */
    @Override
    public void onBackEvent() {
        setupActionBar();
    }

    @Override
	public void onResume() {
		super.onResume();
		setupActionBar();
	}
}
