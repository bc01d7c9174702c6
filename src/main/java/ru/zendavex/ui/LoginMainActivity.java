/*
 * Shows the password sign-in screen, prefilled with the last saved login and password, and signs
 * the user in through the account service on a background task. A successful sign-in (ok or errno
 * 4) leads to goOnLoggedIn. So does one of the two social result codes from
 * LoginSocialAuthorizationActivity, started with request code CHILD. goOnLoggedIn opens the splash
 * intent and finishes with RESULT_OK; otherwise the screen ends with RESULT_CANCELED. Cookies are
 * cleared on resume and before each password attempt. The forgot-password link either opens the
 * reminder screens or, when isFromSocial is true, asks the server for a reminder with the typed
 * login.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wonder.dating.R;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.ui.passwordReminder.PasswordReminderMainActivity;
import ru.zendavex.ui.passwordReminder.PasswordReminderNextActivity;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.SoftKeyboardUtil;

@SuppressWarnings("ALL")
public class LoginMainActivity extends BaseActivity implements SoftKeyboardUtil.OnSoftKeyBoardHideListener {

    private static final String TAG = "LoginMainActivity";
    private EditText userLoginView;
    private EditText userPasswordView;
    private Activity mContext;
    /**
     * Request code for LoginSocialAuthorizationActivity; onActivityResult reacts only to that
     * screen's result codes and does not check this value.
     */
    public static final int CHILD = 1;
    /**
     * Chooses the forgot-password branch: true sends the reminder request directly with the typed
     * login, false opens PasswordReminderMainActivity.
     */
    private boolean isFromSocial;
    private TextView forgotPassword;

    /**
     * Wires the fields, the sign-in, back, social and forgot-password actions; the result defaults
     * to RESULT_CANCELED until goOnLoggedIn replaces it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        // Set before anything else so that leaving by back or by an early finish reports a cancel
        // to the caller.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_login);
        mContext = this;
        // Registers this activity as the listener, so onSoftKeyBoardVisibilityChanged below
        // receives keyboard height changes.
        SoftKeyboardUtil.observeSoftKeyBoard(this, this);

        userLoginView = (EditText) findViewById(R.id.user_login);
        userPasswordView = (EditText) findViewById(R.id.user_password);
        forgotPassword = (TextView) findViewById(R.id.forgot_password);
        String lastLogin = Settings.getLastUserLogin();
        userLoginView.setText(lastLogin);
        // Puts the cursor after the prefilled login so typing continues the saved text instead of
        // inserting at the start.
        userLoginView.setSelection(userLoginView.length());
        // Restores the password that send stored under the second last-login setting, so both
        // fields come back filled.
        String lastPassword = Settings.getLastUserLogin2();
        userPasswordView.setText(lastPassword);

        userPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    send();
                }
                // Returning false lets the IME go on with its default handling of the action after
                // send has been started.
                return false;
            }
        });

        findViewById(R.id.login_auth_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Builds one equal-width button per listed network at run time; each index selects the
        // matching entry in SOCIAL_LIST and RES_SOCIAL_ICONS.
        ViewGroup socialButtons = (ViewGroup) findViewById(R.id.login_social_buttons);
        // only the networks whose sign-in page LoginSocialAuthorizationActivity opens: FB and Google need their SDKs' token
        for (final int social : new int[] {LoginSocialAuthorizationActivity.VK_SOCIAL,
                LoginSocialAuthorizationActivity.MAILRU_SOCIAL, LoginSocialAuthorizationActivity.ODNOCLASSNIKI_SOCIAL}) {
            TextView button = new TextView(this);
            button.setText(LoginSocialAuthorizationActivity.SOCIAL_LIST[social]);
            button.setCompoundDrawablesWithIntrinsicBounds(0, LoginSocialAuthorizationActivity.RES_SOCIAL_ICONS[social], 0, 0);
            button.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 splits the row evenly, e.g. three buttons each take a third of
            // the container's width.
            button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // no network's app or SDK hands over a token here: the network's sign-in page does the work
                    Intent intent = new Intent(mContext, LoginSocialAuthorizationActivity.class);
                    intent.putExtra(LoginSocialAuthorizationActivity.PARAM_SOCIAL, social);
                    // With this flag the social screen takes its WebView path instead of expecting
                    // a token in the extras.
                    intent.putExtra(LoginSocialAuthorizationActivity.EXP_USE_OLD_WEB_AUTH, true);
                    startActivityForResult(intent, CHILD);
                }
            });
            socialButtons.addView(button);
        }

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared after one accepted tap, which keeps a quick second tap from
                // starting a second reminder request or screen.
                if (isAllowItemClick()) {
                    if (isFromSocial) {
                        // Stops here when the account service reports it is offline; the true
                        // argument is passed through to isOnline unchanged.
                        if (!LPApplication.getInstance().getAccountService().isOnline(true)) {
                            return;
                        }
                        // здесь нужно дернуть напоминние пароля с логином
                        final String login = userLoginView.getText().toString();
                        LPAsyncTask<String, Void, LPResponse> task =
                                new LPAsyncTask<String, Void, LPResponse>(mContext) {
                                    @Override
                                    protected LPResponse doInBackground(String... params) {
                                        return LPApplication.getInstance().getAccountService().remindPassword(params[0]);
                                    }

                                    @Override
                                    protected void onPostExecute(LPResponse lpResponse) {
                                        super.onPostExecute(lpResponse);
                                        // On success the reply must parse as JSON; a "login" field
                                        // is taken and the social sign-in data is cleared, and
                                        // without that field the next screen still opens, with a
                                        // null login extra.
                                        if (lpResponse.ok) {
                                            String serverResponse = lpResponse.strServerResponse;
                                            String receivedLogin = null;
                                            try {
                                                JSONObject jsonObject = new JSONObject(serverResponse);
                                                if (jsonObject.has("login")) {
                                                    receivedLogin = jsonObject.getString("login");
                                                    LPApplication.getInstance().clearSocialAuthData();
                                                }
                                            } catch (JSONException e) {
                                                // A reply that is not valid JSON keeps the user on
                                                // this screen with an error toast instead of opening
                                                // the next step.
                                                Log.v(TAG, e.toString());
                                                LPApplication.getInstance().showToast(R.string.err_pass_remind_error,
                                                        Toast.LENGTH_SHORT);
                                                LPApplication.hideSoftKeyboard(mContext, 0);
                                                return;
                                            }

                                            Intent intent = new Intent(mContext,
                                                    PasswordReminderNextActivity.class);
                                            intent.putExtra("login", receivedLogin);
                                            startActivity(intent);
                                            LPApplication.hideSoftKeyboard(mContext, 0);
                                            // This screen is closed only on the direct-reminder
                                            // success path; the PasswordReminderMainActivity path
                                            // leaves it on the back stack.
                                            mContext.finish();
                                        } else {
                                            LPApplication.getInstance().showToast(lpResponse.strErr.toString(),
                                                    Toast.LENGTH_LONG);
                                        }
                                    }
                                };
                        task.executeInThreadPool(new String[] {login});
                    } else {
                        Intent intent = new Intent(mContext, PasswordReminderMainActivity.class);
                        startActivity(intent);
                        LPApplication.hideSoftKeyboard(mContext, 0);
                    }
                    // Logged for both branches once the tap is accepted, even before the direct
                    // reminder request has finished.
                    LPApplication.sendFireBaseEvent("start_password_recovery", null);
                    setAllowItemClick(false);
                }
            }
        });
    }

    /**
     * Signs in with the typed credentials: clears cookies, stores both fields, validates them and
     * runs authUser on a background task whose outcome either leads to goOnLoggedIn or shows the
     * server's error text.
     */
    private void send() {
        // Drops any stored session first so the auth request is made without a cookie from an
        // earlier account.
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        final String login = ((EditText) findViewById(R.id.user_login)).getText().toString().trim();
        final String password = ((EditText) findViewById(R.id.user_password)).getText().toString().trim();

        // Both values are saved before validation, so even an empty field is what onCreate
        // restores next time.
        Settings.setLastUserLogin(login);
        Settings.setLastUserLogin2(password);

        // Each value comes from trim(), so a field holding only spaces counts as empty and shows
        // the error toast without any request.
        if (login == null || login.length() == 0 || password == null || password.length() == 0) {
            Toast.makeText(LPApplication.getInstance(), R.string.err_username_password_null,
                    Toast.LENGTH_LONG).show();
        } else {
            LPApplication.hideSoftKeyboard(this, 0);
            LPAsyncTask<String, Void, LPResponse> task = new LPAsyncTask<String, Void, LPResponse>(
                    this) {
                @Override
                protected LPResponse doInBackground(final String... params) {
                    // if there was user before need clear db and maps. If user is the same - user will lost
                    // nothing, if is another user without this, could be user A messages in user B account
                    LPApplication.clearDBandMaps();
                    if (params[0] == null || params[1] == null) {
                        return new LPResponse(-1,
                                getString(R.string.err_username_password_null), null);
                    }
                    // Any exception from authUser is logged and turned into an errno -1 response
                    // carrying the same message as for empty fields, so onPostExecute always gets
                    // a response.
                    try {
                        return LPApplication.getInstance().getAccountService()
                                .authUser(params[0], params[1], false, false, false, false);
                    } catch (final Exception e2) {
                        Log.e(TAG, "", e2);
                        return new LPResponse(-1,
                                getString(R.string.err_username_password_null), null);
                    }
                }

                @Override
                protected void onPostExecute(final LPResponse response) {
                    super.onPostExecute(response);
                    // Errno 4 is handled the same as ok and leads to goOnLoggedIn; every other
                    // code shows strErr as a long toast.
                    if (response.ok || response.errno == 4) {
                        goOnLoggedIn();
                    } else {
                        LPApplication.getInstance().showToast(response.strErr.toString(),
                                Toast.LENGTH_LONG);
                    }
                }
            };
            task.executeInThreadPool(new String[] {login, password});
        }
    }

    /**
     * Shared end of both sign-in paths: records analytics user data, marks the setup as passed,
     * starts the splash screen and closes with RESULT_OK for the caller.
     */
    private void goOnLoggedIn() {
        LPApplication.getInstance().setUserDataForAnalytics();
        Settings.setMasterIsPassed();
        startActivity(LPApplication.getInstance().getSplashIntent());
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Both social results come after LoginSocialAuthorizationActivity saved the session cookie.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either social result code counts as signed in; RESULT_CANCELED or any other code leaves
        // the user on this screen.
        if (resultCode == LoginSocialAuthorizationActivity.LOGIN_SOCIAL_USER_EXISTS
                || resultCode == LoginSocialAuthorizationActivity.LOGIN_SOCIAL_NEW_USER) {
            goOnLoggedIn();
        }
    }

    /**
     * Clears cookies whenever the screen returns to the foreground, so a session from an earlier
     * attempt is not reused by the next request.
     */
    @Override
    public void onResume() {
        super.onResume();
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
    }

    /**
     * Keeps the application-wide keyboard height up to date, skipping values that match the stored
     * one.
     */
    @Override
    public void onSoftKeyBoardVisibilityChanged(boolean visible, int keyboardHeight) {
        if (LPApplication.getInstance().getCurrentKeyboardHeight() != keyboardHeight) {
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Heights up to a fifth of the screen are ignored, e.g. on a 1920 px tall display the
            // threshold is 384, so 700 is stored and 100 is not.
            if (keyboardHeight > metrics.heightPixels / 5) {
                LPApplication.getInstance().setCurrentKeyboardHeight(keyboardHeight);
            }
        }
    }
}
