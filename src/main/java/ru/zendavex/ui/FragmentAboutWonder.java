/*
 * Shows the about screen with the formatted app version and two rows that open the user agreement
 * and the privacy policy in a browser. setupActionBar restyles the shared home activity's toolbar,
 * frame padding and menus for this screen. It runs in onResume and when onBackEvent is delivered,
 * so the styling is applied again whenever the fragment comes back into view.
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
import android.widget.TextView;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;

public class FragmentAboutWonder extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_about_wonder, null);
        // The str_app_version format receives LPApplication.APP_VERSION as its single argument.
        String version = String.format(LPApplication.getInstance().getResources().getString(R.string.str_app_version), LPApplication.APP_VERSION);
        ((TextView)root.findViewById(R.id.version_string)).setText(version);

        root.findViewById(R.id.terms_of_use_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each link is opened with an ACTION_VIEW intent for the parsed link, started
                // through the home activity instance rather than this fragment.
                Uri url = Uri.parse(LPApplication.getInstance().getString(R.string.str_user_agreement_link));
                Intent browser = new Intent(Intent.ACTION_VIEW, url);
                UserHomeActivity.getInstance().startActivity(browser);
            }
        });

        root.findViewById(R.id.privacy_policy_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri url = Uri.parse(LPApplication.getInstance().getString(R.string.str_user_confidential_agreement_link));
                Intent browser = new Intent(Intent.ACTION_VIEW, url);
                UserHomeActivity.getInstance().startActivity(browser);
            }
        });

        return root;
    }

    private void setupActionBar(){
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);

        // The top padding is the action bar height plus, on API 19 and above, the status bar
        // height: with a 56 px bar and a 24 px status bar that gives 80 px, and on older versions
        // just 56.
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);

        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        // bottomMenuView can be null, so it is hidden only when present.
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        UserHomeActivity.getInstance().getSupportActionBar().show();
        // Invalidating the options menu makes the activity rebuild it for this screen.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public String getActionBarTitle() {
        // Returns null when detached, since getString needs an attached context.
        if (getActivity() != null){
            return getString(R.string.str_settings_about_wonder);
        }
        else{
            return null;
        }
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
}
