/*
 * Hosts the wallet screen and hands its pages and logic to WalletHelper. The mode, service name,
 * initial parameters and page are kept in fields. setWalletMode and switchWalletPage can therefore
 * be called before the view exists; their values are applied when onCreateView builds the helper,
 * and are forwarded at once when a helper already exists. A configuration change inflates a fresh
 * layout into the same fragment view and points the existing helper at it.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wonder.dating.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.WalletHelper;

public class WalletFragment extends BaseFragment {

    private static final String TAG = "WalletFragment";

    public WalletHelper walletHelper;

    /**
     * Defaults used when no setWalletMode or switchWalletPage call comes before onCreateView: mode
     * 0, no service name, no parameters and the payment method selection page.
     */
    private int walletMode = 0;
    private String serviceName;
    private ArrayList<NameValuePair> initParams;
    private int currentPageId = R.id.wallet_page_select_payment_method;

    public WalletFragment() {
        super();
        isRootFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LPApplication.sendGoogleAnalyticsScreenView("wallet_screen");

        root = inflater.inflate(R.layout.fragment_wallet, null);

        User user = LPApplication.getInstance().getAccountService().getUser();
        // A new helper is built on each view creation and given the stored mode and page before
        // the view is returned.
        walletHelper = new WalletHelper(getActivity(), root, user, null);
        walletHelper.setWalletMode(walletMode, serviceName, initParams);
        walletHelper.switchWalletPage(currentPageId);

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflates the layout again for the new configuration and swaps it in as the only child of
        // the fragment's view, so getView must already be non-null here.
        root = getActivity().getLayoutInflater().inflate(R.layout.fragment_wallet, null);
        ViewGroup contentView = (ViewGroup)getView();
        contentView.removeAllViews();
        contentView.addView(root);
        contentView.setPadding(0, 0, 0, 0);
        if (walletHelper == null) {
            walletHelper = new WalletHelper(getActivity(), root,
                LPApplication.getInstance().getAccountService().getUser(), null);
            walletHelper.setWalletMode(walletMode, serviceName, initParams);
            walletHelper.switchWalletPage(currentPageId);
        } else {
            // Keeps the existing helper and its state, redirecting it to the new root and
            // redrawing the page read from the helper's own currentPageId rather than from this
            // fragment's field.
            walletHelper.root = root;
            walletHelper.switchWalletPage(walletHelper.currentPageId);
        }
    }

    /**
     * Stores the values for a later onCreateView and forwards them at once if the helper already
     * exists; switchWalletPage does the same for the page id.
     */
    public void setWalletMode(int walletMode, String serviceName, ArrayList<NameValuePair> initParams) {
        this.walletMode = walletMode;
        this.serviceName = serviceName;
        this.initParams = initParams;

        if (walletHelper != null) {
            walletHelper.setWalletMode(walletMode, serviceName, initParams);
        }
    }

    public void switchWalletPage(int currentPageId) {
        this.currentPageId = currentPageId;
        if (walletHelper != null) {
            walletHelper.switchWalletPage(currentPageId);
        }
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
        // updateUI needs the helper, which stays null until onCreateView has run.
        if (walletHelper != null) {
            updateUI();
        }
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null) {
            return getString(R.string.str_wallet_title);
        } else {
            return null;
        }
    }

    /**
     * Same action bar setup as in ViewsFragment, but with the ic_back arrow, a solid pink
     * background and a black title; the top padding is again the action bar height plus the status
     * bar height on KitKat and up.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight()
                        + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0),
                0, 0);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(LPApplication.getInstance().getResources()
                        .getColor(R.color.pink_main_color)));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        // hide bottom menu panel
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        UserHomeActivity.getInstance().getSupportActionBar().show();
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackEvent() {
        setupActionBar();
    }

    @Override
    public void updateUI() {
        walletHelper.updateUI();
    }
}
