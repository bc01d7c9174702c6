/*
 * First sign-up screen: it collects name, e-mail and password, checks them locally, then asks the
 * server through regcheck to accept the e-mail and afterwards the password. Only then does it open
 * CreateUserMasterActivity2 with the three values. The Next button is enabled only while the three
 * fields reach minimum lengths, and a shared text watcher re-evaluates this on every edit. The
 * server checks are chained: the e-mail check starts the password check only when asked to, and
 * only a successful password check launches the next screen. The public EXP_ keys name intent
 * extras used by the sign-up screens, and a result of 1 from the child closes this screen with the
 * same result.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputLayout;
import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Constants;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;

public class CreateUserMasterActivity1 extends BaseActivity
{
    /**
     * These key strings match what CreateUserLocationActivity reads from its extras; for example,
     * EXP_PASSWORD is "pwd".
     */
    public static final String EXP_LOGIN = "login";
    public static final String EXP_PASSWORD = "pwd";
    public static final String EXP_NICK = "nick";
    public static final String EXP_BIRTHDAY = "birthday";
    public static final String EXP_SEX_PREF = "sexpref";
    public static final String EXP_GENDER = "sex";
    public static final String EXP_M_PURP = "m_purp";
    public static final String EXP_PHOTO_URL = "photourl";
    public static final String EXP_SOCIAL_ID = "social_id";
    public static final String SOCIAL_AUTH = "social_auth";
    public static final String SOCIAL_NAME = "social_name";

    public static final String CAPTCHA_TOKEN = "captchaToken";
    public static final String ENTERED_CODE = "enteredCode";

    private static final String TAG = CreateUserMasterActivity1.class.getSimpleName();
    /**
     * CHECK_MAIL and CHECK_PASS are sent to regcheck as the check type. checkEnteredValue compares
     * them by reference, which matches because every call passes one of these two constants.
     */
    private static final String CHECK_MAIL="mail";
    private static final String CHECK_PASS="pass";
    private TextInputLayout userNickTv;
    private TextInputLayout userLoginTv;
    private TextInputLayout userPasswordTv;
    private String userNickname;
    private String userLogin;
    private String userPassword;
    /**
     * SEARCH_SEX values run from 0 to 3; TYPE_HUNTER_VALUE is 2048 * 2 = 4096.
     */
    public static final int SEARCH_SEX_IGNORE = 0;
    public static final int SEARCH_SEX_MALE = 1;
    public static final int SEARCH_SEX_FEMALE = 2;
    public static final int SEARCH_SEX_BOTH = 3;
    public static final int TYPE_ROMANTIC_VALUE = 2;
    public static final int TYPE_HUNTER_VALUE = 2048 * 2;
    private final Activity mContext = this;

    private boolean inSwitchState;
    /**
     * CHILD is the request code for the next screen, and onActivityResult matches against it.
     */
    private static final int CHILD = 1;
    private Activity mActivity;
    private Button nextButton;
    private ImageView backButton;
    private boolean isValidEmail = false;



    //region View.onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = this;
        LPApplication.sendGoogleAnalyticsScreenView("signup");
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);

        setContentView(R.layout.activity_create_account_master_1_wonder);

        userNickTv = findViewById(R.id.user_name);
        userLoginTv = findViewById(R.id.user_login);
        userPasswordTv = findViewById(R.id.user_password);
        nextButton = findViewById(R.id.next_button);
        backButton = findViewById(R.id.btn_back);


        // Location updates start here; CreateUserLocationActivity later reads the last known
        // location from the same geo-location object.
        LPApplication.getInstance().getGeoLocation().startLocationUpdates();

        // Cancelled is the default result until the child reports 1.
        setResult(RESULT_CANCELED);


        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click acts only if isAllowItemClick() is true, and the handler sets it false
                // at its end.
                if (isAllowItemClick()) {
                    nextButton.setEnabled(false);
                    // The trimmed values are stored in fields because the server-check callback
                    // passes these fields to the next screen.
                    userNickname = userNickTv.getEditText().getText().toString().trim();
                    userLogin = userLoginTv.getEditText().getText().toString().trim();
                    userPassword = userPasswordTv.getEditText().getText().toString().trim();

                    userLoginTv.setError(null);

                    // Debug output comparing the platform e-mail pattern with
                    // Constants.MAIL_PATTERN; only the latter decides below.
                    Log.d("TEST", "matcher = " + Patterns.EMAIL_ADDRESS.matcher(userLogin).matches() +
                            " / matcher2 = " + Constants.MAIL_PATTERN.matcher(userLogin).matches()
                    );

                    // An empty login gets the "not specified" error and a non-matching one the
                    // "not valid" error. Either way the button is re-enabled and nothing is sent.
                    if (userLogin == null || userLogin.length() == 0 || !Constants.MAIL_PATTERN.matcher(userLogin).matches()) {
                        if (userLogin == null || userLogin.length() == 0) {
                            userLoginTv.setError(LPApplication.getInstance().getResources().getString(R.string.err_registration_email_not_specified));
                        } else {
                            userLoginTv.setError(LPApplication.getInstance().getResources().getString(R.string.err_registration_email_not_valid));
                        }
                        nextButton.setEnabled(true);
                        return;
                    }

                    // The name only has to be non-empty after trimming. Next, isValidPassword runs
                    // while the call's arguments are built and sets its own error on the password
                    // field. Its result decides whether a successful e-mail check goes on to the
                    // password check.
                    if (userNickname == null || userNickname.length() == 0) {
                        userNickTv.setError(LPApplication.getInstance().getResources().getString(R.string.err_registration_name_not_specified));
                        nextButton.setEnabled(true);
                        return;
                    }

                    // the password is checked once the server has approved this very e-mail
                    checkEnteredValue(userLoginTv.getEditText().getText().toString().trim(),CHECK_MAIL, isValidPassword(userPasswordTv));

                    // re-enable the button after 0.5 sec
                    new Handler().postDelayed(new Runnable() {
                        // Half a second after the click, the button is enabled again at full
                        // opacity, whatever the server checks are still doing.
                        @Override
                        public void run() {
                            nextButton.setEnabled(true);
                            nextButton.setAlpha(1.0f);
                        }
                    }, 500);

                    setAllowItemClick(false);
                }
            }
        });

        // One watcher serves all three fields, and every change re-runs checkCreateIsEnabled, so
        // the button tracks the field lengths.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkCreateIsEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Nothing
            }
        };

        userNickTv.getEditText().addTextChangedListener(textWatcher);
        userLoginTv.getEditText().addTextChangedListener(textWatcher);
        userPasswordTv.getEditText().addTextChangedListener(textWatcher);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The listener fires on both gaining and losing focus. A matching address is checked with
        // the server without chaining to the password, while a non-matching one only clears
        // isValidEmail.
        userLoginTv.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!Constants.MAIL_PATTERN.matcher(userLoginTv.getEditText().getText().toString().trim()).matches() ){
                    isValidEmail = false;
                } else {
                    checkEnteredValue(userLoginTv.getEditText().getText().toString().trim(), CHECK_MAIL, false);
                }
            }
        });

    }



    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // When the next screen ends with result 1, this screen also reports 1 and closes.
        if (requestCode == CHILD && resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    private void checkCreateIsEnabled() {
        if (userNickTv.getEditText().length() >= 1 && userPasswordTv.getEditText().length() >= 8 && userLoginTv.getEditText().length() >= 5) {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1.0f);
        } else {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.5f);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets the slide_in_right pair as the animation for leaving after the activity starts
        // finishing.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves like back, including the animation.
        onBackPressed();
        return true;
    }

    /**
     * Sends value to regcheck in the background and reacts in onPostExecute. On password success
     * it opens CreateUserMasterActivity2 with the name, login and password fields. On mail success
     * it sets isValidEmail, clears the login error and, if thenPassword, checks the stored
     * userPassword. A failure shows strErr on the field matching checkType. Example: Next with
     * valid data runs the mail check, then the password check, then opens the next screen.
     */
    private void checkEnteredValue(String value, String checkType, boolean thenPassword){

        new LPAsyncTask<String, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(String... params) {
                return LPApplication.getInstance().getAccountService().regcheck(value,checkType);
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                if (result.ok) {
                    if(checkType==CHECK_PASS){
                        Intent intent = new Intent(CreateUserMasterActivity1.this, CreateUserMasterActivity2.class);

                        intent.putExtra(CreateUserMasterActivity1.EXP_NICK, userNickname);
                        intent.putExtra(CreateUserMasterActivity1.EXP_LOGIN, userLogin);
                        intent.putExtra(CreateUserMasterActivity1.EXP_PASSWORD, userPassword);

                        // Started for a result with CHILD so that onActivityResult can close this
                        // screen when registration completes.
                        startActivityForResult(intent, CHILD);
                        userPasswordTv.setError(null);

                    } else if( checkType==CHECK_MAIL){
                        isValidEmail = true;
                        userLoginTv.setError(null);
                        if (thenPassword)
                            checkEnteredValue(userPassword, CHECK_PASS, false);
                    }
                } else {
                    //in case of mail
                    if(checkType==CHECK_PASS)
                        userPasswordTv.setError(result.strErr.toString());
                    else
                        userLoginTv.setError(result.strErr.toString());
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Clears the field's error, then trims the text. Empty text gets "can't be empty" and text not
     * matching Constants.PASSWORD_PATTERN gets "too weak", each returning false. Any other text
     * clears the error and returns true.
     */
    public boolean isValidPassword( TextInputLayout textInputLayout ) {
        textInputLayout.setError(null);
        String password = textInputLayout.getEditText().getText().toString().trim();
        if( password.isEmpty() ) {
            textInputLayout.setError(LPApplication.getInstance().getResources().getString(R.string.str_error_field_cant_be_empty));
            return false;
        } else if ( !Constants.PASSWORD_PATTERN.matcher(password).matches() ) {
            textInputLayout.setError(LPApplication.getInstance().getResources().getString(R.string.str_error_password_too_weak));
            return false;
        } else if (password == null || password.length() == 0) {
            textInputLayout.setError(LPApplication.getInstance().getResources().getString(R.string.err_registration_pass_not_specified));
            return false;
        } else {
            textInputLayout.setError(null);
            return true;
        }
    }
}
