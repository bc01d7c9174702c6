/*
 * Sets a new password after the recovery code is accepted. The user types the password twice. Once
 * both entries are non-empty and equal after trimming, they go to the account service's
 * newPassword call. Success opens the app's splash intent, updates analytics user data, sets
 * RESULT_OK and finishes. Back does not return to the previous screen. It runs a single logout
 * task, which then opens the login intent and finishes this activity.
 */
package ru.zendavex.ui.passwordReminder;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.ui.BaseActivity;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;

public class PasswordReminderNewActivity extends BaseActivity {

    private EditText  editTextPwd1;
    private EditText  editTextPwd2;

    /**
     * Read from the "login" extra with getExtras() unchecked, so the starting intent must carry
     * extras.
     */
    private String login;
    private Activity mActivity;

    /**
     * Created once in onCreate and reused by onBackPressed, so repeated back presses share the
     * same task object.
     */
    private LPAsyncTask<Void,Void,LPResponse> logoutTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_password_reminder_new);
        login = getIntent().getExtras().getString("login");

        editTextPwd1 = (EditText) findViewById(R.id.reminder_new_pwd1);
        editTextPwd2 = (EditText) findViewById(R.id.reminder_new_pwd2);

        // Done on the second, last field submits the form through the OK button.
        editTextPwd2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.reminder_new_btn_ok).performClick();
                }

                return false;
            }
        });

        findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LPApplication.hideSoftKeyboard(mActivity, 0);
            }
        });

        findViewById(R.id.reminder_new_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are trimmed, so "abc " and "abc" count as equal, and the trimmed
                // text is what gets sent.
                String pwd1 = editTextPwd1.getText().toString().trim();
                if (pwd1.length() == 0) {
                    Toast.makeText(PasswordReminderNewActivity.this, R.string.err_registration_pass_not_specified, Toast.LENGTH_SHORT).show();
                    return;
                }

                String pwd2 = editTextPwd2.getText().toString().trim();
                if (pwd2.length() == 0) {
                    Toast.makeText(PasswordReminderNewActivity.this, R.string.err_registration_pass_verify_not_specified, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Проверка полей пароль и повторить пароль - должны совпадать
                if (!pwd1.equals(pwd2)) {
                    Toast.makeText(PasswordReminderNewActivity.this, R.string.err_new_password, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Hidden before the connection check, so the keyboard goes away even when no
                // request is sent.
                LPApplication.hideSoftKeyboard(PasswordReminderNewActivity.this, 0);

                boolean isOnline = LPApplication.getInstance().getAccountService().isOnline(true);
                if (!isOnline) {
                    return;
                }

                new LPAsyncTask<String, Void, LPResponse>(PasswordReminderNewActivity.this) {
                    @Override
                    protected LPResponse doInBackground(String... params) {
                        // The two trimmed entries arrive as params[0] and params[1], in the order
                        // given to executeInThreadPool.
                        return LPApplication.getInstance().getAccountService().newPassword(params[0], params[1]);
                    }

                    @Override
                    protected void onPostExecute(LPResponse result) {
                        super.onPostExecute(result);

                        if (result.ok) {
                            // Success leads into the app's normal start screen through the splash
                            // intent, with analytics user data refreshed before it starts.
                            Intent intent = LPApplication.getInstance().getSplashIntent();

                            LPApplication.getInstance().setUserDataForAnalytics();

                            startActivity(intent);
                            // RESULT_OK is set before finish so a caller waiting for a result sees
                            // success.
                            setResult(RESULT_OK);
                            LPApplication.hideSoftKeyboard(PasswordReminderNewActivity.this, 0);
                            mActivity.finish();
                        } else {
                            // On failure the screen stays open with the server's error text, so
                            // the user can edit and resubmit.
                            LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_SHORT);
                        }
                    }
                }.executeInThreadPool(pwd1, pwd2);
            }
        });

        logoutTask = new LPAsyncTask<Void, Void, LPResponse>(this) {
            @Override
            protected LPResponse doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().logoutUser();
            }

            @Override
            protected void onPostExecute(LPResponse lpResponse) {
                super.onPostExecute(lpResponse);
                // The login screen opens whatever the logout returned; lpResponse is never
                // inspected.
                startActivity(LPApplication.getInstance().getLoginIntent());
                LPApplication.hideSoftKeyboard(PasswordReminderNewActivity.this, 0);
                finish();
            }
        };
        // Marked not cancelable through LPAsyncTask before it is ever run.
        logoutTask.setCancelable(false);

        LPApplication.showSoftKeyboard(this, InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onBackPressed() {

        // Only RUNNING is checked, so pressing back while the logout is in flight does not start
        // it a second time.
        if (logoutTask.getStatus() != AsyncTask.Status.RUNNING) {
            logoutTask.executeInThreadPool();
        }

        // Cookies are cleared and the keyboard is requested at once, without waiting for the
        // logout to finish.
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        LPApplication.showSoftKeyboard(this, InputMethodManager.SHOW_FORCED, 0);
    }
}
