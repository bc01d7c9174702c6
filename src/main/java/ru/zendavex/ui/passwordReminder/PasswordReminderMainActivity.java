/*
 * Handles the first step of password recovery. The user enters a login, the account service's
 * one-argument remindPassword call asks for a recovery code, and on success the login echoed by
 * the server goes to PasswordReminderNextActivity in the "login" extra. The field is prefilled
 * with the last login from Settings, and the keyboard's Done action and the send button share one
 * code path. Cookies are cleared through LPCookieManager before the request and again on back
 * navigation, and the soft keyboard is shown or hidden around each screen change.
 */
package ru.zendavex.ui.passwordReminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wonder.dating.R;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.ui.BaseActivity;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;

public class PasswordReminderMainActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = PasswordReminderMainActivity.class.getSimpleName();

    /**
     * Kept so the anonymous task and the Intent below can refer to this activity without
     * qualifying this.
     */
    private final Activity activity = this;

    private EditText reminderLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_password_reminder_main);

        reminderLogin = (EditText) findViewById(R.id.reminder_login);
        String userLogin = Settings.getLastUserLogin();
        reminderLogin.setText(userLogin);
        // Puts the cursor after the prefilled text; length() is read on the Settings value
        // directly, so that value must be non-null.
        reminderLogin.setSelection(userLogin.length());

        findViewById(R.id.btn_back).setOnClickListener(this);

        reminderLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard runs the same path as a tap on the send button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.send_password_button).performClick();
                }

                // Returning false leaves the event unconsumed, so the system still applies its
                // default handling for the action.
                return false;
            }
        });

        findViewById(R.id.send_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stops before any side effect when the account service reports no connection:
                // cookies stay and the field is not checked.
                boolean isOnline = LPApplication.getInstance().getAccountService().isOnline(true);
                if (!isOnline) {
                    return;
                }

                // Stored cookies are dropped before the reminder request is built, so the call
                // does not carry an earlier session.
                LPCookieManager.getInstance().clearCookiesFromClientsAndPref();

                // Surrounding spaces are dropped, so a field holding only spaces counts as empty
                // and shows the prompt toast.
                String login = reminderLogin.getText().toString().trim();
                if (login.length() == 0) {
                    LPApplication.getInstance().showToast(R.string.str_enter_login_email_or_phone, Toast.LENGTH_SHORT);
                    return;
                }

                LPApplication.hideSoftKeyboard(PasswordReminderMainActivity.this, 0);
                // remindPassword runs off the main thread, and onPostExecute then handles the
                // result on the main thread, where toasts and startActivity are used.
                new LPAsyncTask<String, Void, LPResponse>(activity) {
                    @Override
                    protected LPResponse doInBackground(String... params) {
                        return LPApplication.getInstance().getAccountService().remindPassword(params[0]);
                    }

                    @Override
                    protected void onPostExecute(LPResponse result) {
                        super.onPostExecute(result);
                        if (result.ok) {
                            JSONObject json;
                            // Stays null when the response has no "login" key, and that null is
                            // still passed on as the extra.
                            String login = null;
                            try {
                                json = new JSONObject(result.strServerResponse);
                                if (json.has("login")) {
                                    login = json.getString("login");
                                }
                            } catch (JSONException e) {
                                // A success response whose body is not valid JSON is shown as a
                                // connection error, and the screen stays where it is.
                                Log.v(TAG, e.toString());
                                LPApplication.getInstance().showToast(R.string.err_internet_failed, Toast.LENGTH_SHORT);
                                LPApplication.hideSoftKeyboard(PasswordReminderMainActivity.this, 0);
                                return;
                            }
                            Intent intent = new Intent(activity, PasswordReminderNextActivity.class);
                            // The login returned by the server, not the typed text, is what the
                            // next screen shows and sends with the code.
                            intent.putExtra("login", login);
                            startActivity(intent);
                            LPApplication.hideSoftKeyboard(PasswordReminderMainActivity.this, 0);
                        } else {
                            // A failure shows the server's error text as a long toast; the user
                            // stays on this screen to retry.
                            LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                        }
                    }
                }.executeInThreadPool(login);
            }
        });

        // Taps on the background reach onClick below, which hides the keyboard.
        findViewById(R.id.mainLayout).setOnClickListener(this);

        LPApplication.showSoftKeyboard(this, InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.mainLayout:
                LPApplication.hideSoftKeyboard(this, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the closing transition slides the opposite way from
        // the one set in onCreate.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);

        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();

        LPApplication.showSoftKeyboard(this, InputMethodManager.SHOW_FORCED, 0);
    }
}
