/*
 * Handles the second step of password recovery. The screen shows the login from the "login" extra
 * and takes a four-character code, which is checked with the account service's two-argument
 * remindPassword. A correct code opens PasswordReminderNewActivity with the same login; any
 * failure shows a toast and goes back. A 60-second CountDownTimer shows the seconds left and
 * cycles a progress bar. When it ends, the resend text becomes tappable, and a tap restarts the
 * countdown and calls sendNewCode. sendNewCode requests a fresh code and opens this screen again
 * with the login the server returns. The timer is cancelled in onDestroy.
 */
package ru.zendavex.ui.passwordReminder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class PasswordReminderNextActivity extends BaseActivity implements View.OnClickListener {

    private final Activity activity = this;

    private ImageView backButton;
    private TextView sendNewCode;
    private TextView countDownTimerText;
    private ProgressBar progressBar;
    private View progressBarContainer;
    private View countDownTimerContainer;

    private CountDownTimer countDownTimer;
    private Button reminderNextBtnOk;

    private EditText reminderNextLogin;
    private EditText checkCode;

    private String login;
    /**
     * Tick counter fed to progressBar; it runs from 1 to MAX_PROGRESS and then wraps back to 0.
     */
    private int progress;

    /**
     * Wrap point for progress; with one tick per second the bar cycles through ten steps about
     * every ten seconds.
     */
    private int MAX_PROGRESS = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_password_reminder_next);

        checkCode = (EditText) findViewById(R.id.reminder_next_code);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBarContainer = findViewById(R.id.progress_bar_container);
        countDownTimerContainer = findViewById(R.id.count_down_timer_container);

        sendNewCode = (TextView) findViewById(R.id.send_new_code);
        countDownTimerText = (TextView) findViewById(R.id.count_down_timer);

        backButton = (ImageView) findViewById(R.id.btn_back);
        reminderNextLogin = (EditText) findViewById(R.id.reminder_next_login);
        reminderNextBtnOk = (Button) findViewById(R.id.reminder_next_btn_ok);

        // getExtras() is used without a null check, so the starting intent must carry the "login"
        // extra.
        login = getIntent().getExtras().getString("login");

        backButton.setOnClickListener(this);
        reminderNextLogin.setText(login);

        checkCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.reminder_next_btn_ok).performClick();
                }

                return false;
            }
        });

        reminderNextBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean isOnline = LPApplication.getInstance().getAccountService().isOnline(true);
                if (!isOnline) {
                    return;
                }

                LPCookieManager.getInstance().clearCookiesFromClientsAndPref();

                String code = checkCode.getText().toString().trim();
                // Exactly four characters are required after trimming; "123" or "12345" shows the
                // prompt and sends nothing.
                if (code.length() != 4) {
                    Toast.makeText(PasswordReminderNextActivity.this, R.string.str_reminder_enter_code, Toast.LENGTH_SHORT).show();
                    return;
                }

                LPApplication.hideSoftKeyboard(PasswordReminderNextActivity.this, 0);
                new LPAsyncTask<String, Void, LPResponse>(PasswordReminderNextActivity.this) {
                    @Override
                    protected LPResponse doInBackground(String... params) {
                        // Unlike the one-argument call that requests a code, this one sends the
                        // stored login together with the typed code.
                        return LPApplication.getInstance().getAccountService().remindPassword(login, params[0]);
                    }

                    @Override
                    protected void onPostExecute(LPResponse result) {
                        super.onPostExecute(result);
                        if (result.ok) {
                            Intent intent = new Intent(PasswordReminderNextActivity.this, PasswordReminderNewActivity.class);
                            intent.putExtra("login", login);
                            // This screen is not finished, so it stays in the back stack under
                            // PasswordReminderNewActivity.
                            PasswordReminderNextActivity.this.startActivity(intent);
                            LPApplication.hideSoftKeyboard(PasswordReminderNextActivity.this, 0);
                        } else {
                            // errno 1 gets the wrong-code message; any other error shows the
                            // server's own text.
                            if (result.errno == 1) {
                                LPApplication.getInstance().showToast(R.string.str_reminder_wrong_code, Toast.LENGTH_SHORT);
                            } else {
                                LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_SHORT);
                            }

                            // Every failure, including a wrong code, leaves this screen through
                            // onBackPressed, which also clears cookies and shows the keyboard.
                            PasswordReminderNextActivity.this.onBackPressed();
                        }
                    }
                }.executeInThreadPool(code);
            }
        });

        // Focus moves to the code field 100 ms later rather than during onCreate.
        checkCode.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkCode.requestFocus();
            }
        }, 100);

        findViewById(R.id.mainLayout).setOnClickListener(this);

        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.pink_main_color), PorterDuff.Mode.SRC_IN);

        // 60000 ms in 1000 ms steps gives roughly one onTick per second for a minute before
        // onFinish.
        countDownTimer = new CountDownTimer(60000L, 1000L) {

            @Override
            public void onTick(long l) {
                // Shows whole seconds left; for example, l = 45300 displays "45".
                countDownTimerText.setText(String.valueOf(l / 1000));
                // Pre-increment, then wrap: with progress at 9 the bar is set to 10 and the
                // counter resets to 0, so the next tick sets 1.
                progressBar.setProgress(++progress);
                if (progress == MAX_PROGRESS) {
                    progress = 0;
                }
            }

            @Override
            public void onFinish() {
                // With the countdown over, the bar container is hidden and the resend text is made
                // bold.
                progressBarContainer.setVisibility(View.GONE);
                sendNewCode.setTypeface(null, Typeface.BOLD);
                // The resend listener is attached each time a countdown ends, and taken off when
                // a tap restarts the countdown.
                sendNewCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendNewCode.setOnClickListener(null);
                        progressBarContainer.setVisibility(View.VISIBLE);
                        sendNewCode.setTypeface(null, Typeface.NORMAL);
                        // The same timer object is restarted; progress keeps its last value
                        // instead of being reset.
                        countDownTimer.start();
                        // The countdown restarts before the request, so it runs even when
                        // sendNewCode returns early for no connection or no login.
                        sendNewCode();
                    }
                });
            }
        };
        countDownTimer.start();
    }

    private void sendNewCode() {

        boolean isOnline = LPApplication.getInstance().getAccountService().isOnline(true);
        if (!isOnline) {
            return;
        }

        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();

        // The login is read again from the intent extras, not from the field or the login member;
        // a missing or empty value shows the prompt toast.
        String login = getIntent().getExtras().getString("login");
        if (login == null || login.length() == 0) {
            LPApplication.getInstance().showToast(R.string.str_enter_login_email_or_phone, Toast.LENGTH_SHORT);
            return;
        }

        LPApplication.hideSoftKeyboard(this, 0);
        new LPAsyncTask<String, Void, LPResponse>(activity) {
            @Override
            protected LPResponse doInBackground(String... params) {
                // One-argument call, the same request PasswordReminderMainActivity uses to send a
                // code.
                return LPApplication.getInstance().getAccountService().remindPassword(params[0]);
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                if (result.ok) {
                    JSONObject json;
                    // Stays null when the response lacks a "login" key, and is passed on as the
                    // extra even then.
                    String login = null;
                    try {
                        json = new JSONObject(result.strServerResponse);
                        if (json.has("login")) {
                            login = json.getString("login");
                        }
                    } catch (JSONException e) {
                        LPApplication.getInstance().showToast(R.string.err_internet_failed, Toast.LENGTH_SHORT);
                        LPApplication.hideSoftKeyboard(PasswordReminderNextActivity.this, 0);
                        return;
                    }
                    // On success another PasswordReminderNextActivity starts with the returned
                    // login and a fresh countdown, while this instance is not finished.
                    Intent intent = new Intent(activity, PasswordReminderNextActivity.class);
                    intent.putExtra("login", login);
                    startActivity(intent);
                    LPApplication.hideSoftKeyboard(PasswordReminderNextActivity.this, 0);
                } else {
                    // On failure nothing changes on screen apart from a long toast with the
                    // server's error text.
                    LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                }
            }
        }.executeInThreadPool(login);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forces the keyboard up each time the screen comes to the front.
        LPApplication.showSoftKeyboard(this, InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching this screen's views after it is
        // destroyed.
        countDownTimer.cancel();
        super.onDestroy();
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
        // Set after super.onBackPressed so the closing transition slides the opposite way from the
        // one used in onCreate.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);

        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();

        LPApplication.showSoftKeyboard(this, InputMethodManager.SHOW_FORCED, 0);
    }
}
