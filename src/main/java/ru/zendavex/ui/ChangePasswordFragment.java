/*
 * Lets the user set a new password from two TextInputLayout fields. The save item in the options
 * menu validates both fields with LPApplication.isValidPasswordForChange, copies their text into
 * fields, and runs an LPAsyncTask that sends them to the account service's newPassword. On success
 * it restarts through the splash intent, refreshes analytics user data, hides the keyboard, stores
 * the confirmation value through Settings.setLastUserLogin2 and shows a toast; on failure it shows
 * the server's error text.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

public class ChangePasswordFragment extends BaseFragment {

    /**
     * Used as the save item's id in onCreateOptionsMenu and matched again in
     * onOptionsItemSelected.
     */
    public static final int MENU_ID_SAVE_PROFILE = 1;
    private TextInputLayout newUserPassword;
    private TextInputLayout newUserPasswordConfirm;

    /**
     * Last submitted values, set just before changePassword; onPostExecute reads
     * passwordInputConfirm from this field, not from the method argument.
     */
    private String passwordInput;
    private String passwordInputConfirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_change_password, null);

        newUserPassword = (TextInputLayout) root.findViewById(R.id.new_user_password);
        newUserPasswordConfirm = (TextInputLayout) root.findViewById(R.id.new_user_password_again);

        return root;
    }

    private void changePassword(final String newPassword, final String newPasswordConfirm) {
        // Nothing is sent once the fragment is detached, because the task needs an Activity.
        if (getActivity() == null) return;

        new LPAsyncTask<String, Void, LPResponse>(getActivity()) {

            @Override
            protected LPResponse doInBackground(String... params) {
                // Uses the captured final arguments; the values passed to executeInThreadPool are
                // not read here.
                return LPApplication.getInstance().getAccountService().newPassword(newPassword, newPasswordConfirm);
            }

            @Override
            protected void onPostExecute(LPResponse lpResponse) {
                super.onPostExecute(lpResponse);
                // On success the splash intent is started before the keyboard is hidden and the
                // toast is shown.
                if (lpResponse.ok) {
                    Intent splashIntent = LPApplication.getInstance().getSplashIntent();
                    LPApplication.getInstance().setUserDataForAnalytics();
                    startActivity(splashIntent);

                    LPApplication.hideSoftKeyboard(getActivity(), 0);
                    Settings.setLastUserLogin2(passwordInputConfirm);
                    LPApplication.getInstance().showToast(R.string.str_password_successfully_changed, Toast.LENGTH_SHORT);
                } else {
                    LPApplication.getInstance().showToast(lpResponse.strErr.toString(), Toast.LENGTH_SHORT);
                }
            }
        }.executeInThreadPool(passwordInput, passwordInputConfirm);
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null) {
            return getString(R.string.str_settings_change_password);
        }
        return null;
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getActivity() != null) {
            // The icon-only item with an empty title is always shown as an action.
            menu.add(Menu.NONE, MENU_ID_SAVE_PROFILE, 1, "").setIcon(R.drawable.icon_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isAllowItemClick()) {
            return true;
        }

        // Once a click gets past the gate, it is closed with setAllowItemClick(false) before any
        // item is matched, including items other than save.
        setAllowItemClick(false);

        switch (item.getItemId()) {
            case MENU_ID_SAVE_PROFILE: {
                // When validation fails, nothing is sent, but true is still returned, so the event
                // is consumed.
                if (LPApplication.getInstance().isValidPasswordForChange(newUserPassword, newUserPasswordConfirm)) {
                    passwordInput = newUserPassword.getEditText().getText().toString();
                    passwordInputConfirm = newUserPasswordConfirm.getEditText().getText().toString();

                    changePassword(passwordInput, passwordInputConfirm);
                }
                return true;
            }
        }
        return false;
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

    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);

        // Top padding is the action bar height, plus the status bar height on API 19 and up.
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);

        LPApplication.getInstance().switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        UserHomeActivity.getInstance().getSupportActionBar().show();
        getActivity().supportInvalidateOptionsMenu();
    }
}
