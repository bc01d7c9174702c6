/*
 * Runs the last step of a sign-up flow: the user picks one of two purpose buttons, then the finish
 * button sends the collected account fields to the account service on a background thread. On
 * success the new user is initialised, default profile blocks are written, analytics events are
 * sent, the login is saved and the home screen opens. On failure onPostExecute maps the error
 * number and server text to a toast, a hand-off to CreateUserLocationActivity, or a captcha popup
 * whose answer is stored in captchaToken and enteredCode before the same request is retried. The
 * fields set in onCreate and by the captcha popup are what createWonderUser reads on every
 * attempt.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.wonder.dating.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;

public class CreateUserMasterActivity3 extends BaseActivity {
    private static final String TAG = CreateUserMasterActivity3.class.getSimpleName();
    private View relationship;
    private View newFriend;
    private Button finishButton;
    private ImageView backButton;
    private View.OnClickListener purposeClickListener;
    private View.OnClickListener createListener;
    /**
     * 0 until a purpose button is tapped, then 2 for the relationship button or 1 for the other;
     * checkFinishIsEnabled treats 0 as nothing chosen.
     */
    private int userPurpose;
    private String userLogin;
    private String userPassword;
    private String userNickname;
    private String userBirthday;
    private int userOrientation;
    /**
     * Used both as the request code for the location step and as the result code this activity
     * returns on success; since it equals 1, the child's result code 1 matches it.
     */
    private static final int CHILD = 1;
    private Bundle bundle;
    /**
     * Captcha server token taken from an errno 16 response; it stays null until the first captcha
     * and is sent with each later create request.
     */
    private String captchaToken;
    /**
     * The code the user typed in the captcha popup, sent together with captchaToken on the retry.
     */
    private String enteredCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LPApplication.sendGoogleAnalyticsScreenView("signup");
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_create_account_master_3_wonder);

        this.relationship = findViewById(R.id.relationship_button);
        this.newFriend = findViewById(R.id.new_friends_button);
        this.finishButton = (Button)findViewById(R.id.finish_button);
        this.backButton = (ImageView) findViewById(R.id.btn_back);

        // Cancelled is the default result, so leaving with back reports cancel; only the success
        // path and the child result replace it with CHILD.
        setResult(Activity.RESULT_CANCELED);

        // The launching intent must carry extras, since the reads below call methods on this
        // bundle directly.
        bundle = getIntent().getExtras();
        userBirthday = bundle.getString("birthday");
        userNickname = bundle.getString("nick");
        userLogin = bundle.getString("login");
        userPassword = bundle.getString("pwd");
        userOrientation = bundle.getInt("sexpref");
        Log.d("TEST", "CreateUserMasterActivity3 userBirthday = " + userBirthday + "/ nick = " + userNickname + "/ login =" + userLogin + "/ orientation = " + userOrientation);
        // Shared by both purpose buttons: the tapped view is highlighted and its id picks the
        // purpose value, e.g. tapping new_friends_button gives userPurpose 1.
        purposeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishButton.setEnabled(true);
                if(v.getId() == relationship.getId()){
                    setSelected(v);
                    userPurpose = 2;
                }
                else {
                    setSelected(v);
                    userPurpose = 1;
                }
                checkFinishIsEnabled();
            }
        };
        this.relationship.setOnClickListener(this.purposeClickListener);
        this.newFriend.setOnClickListener(this.purposeClickListener);
        // At this point userPurpose is still 0, so the finish button starts disabled and half
        // transparent.
        checkFinishIsEnabled();

        // Also passed to the captcha popup as its retry action, which calls it with a null view;
        // the view argument is not used.
        createListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.d("TEST", "CreateUserMasterActivity3 userBirthday = " + userBirthday + "/ nick = " + userNickname + "/ login =" + userLogin + "/ orientation = " + userOrientation + " / userPurpose = " + userPurpose);
                // Disabling here blocks a second request while one is running; it is re-enabled in
                // onPostExecute on failure or 500 ms after the success path.
                finishButton.setEnabled(false);
                createWonderUser();
            }
        };
        finishButton.setOnClickListener(createListener);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void createWonderUser() {
        // Request chain: clear local state, create the account, then on success load the user and
        // write default blocks; the last response returned is what onPostExecute inspects.
        new LPAsyncTask<String, Void, LPResponse>(CreateUserMasterActivity3.this){
            @Override
            protected void onPreExecute() {
                // Set before calling super so the value is already in place when the base
                // onPreExecute runs.
                this.showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(String... _strEmpty) {
                // Local data and the stored session fields are reset first so the new account does
                // not start with a previous user's session.
                LPApplication.clearDBandMaps();
                LPCookieManager.getInstance().prevSession = null;
                LPCookieManager.getInstance().currSession = null;
                LPCookieManager.getInstance().lastSessionUpdate = 0;

                // Both coordinates fall back to 0 when there is no last known location.
                double longitude = null != LPApplication.getInstance().getGeoLocation().getLastKnownLocation() ? LPApplication.getInstance().getGeoLocation().getLastKnownLocation().getLongitude() : 0;
                double latitude = null != LPApplication.getInstance().getGeoLocation().getLastKnownLocation() ? LPApplication.getInstance().getGeoLocation().getLastKnownLocation().getLatitude() : 0;

                // The two String.valueOf(2) arguments, the three nulls and false are fixed;
                // purpose is sent as text and the captcha fields may still be null on the first
                // attempt.
                LPResponse lpResponse = LPApplication.getInstance().getAccountService().createNewUser(userLogin,
                        userPassword, userNickname, userBirthday,
                        userOrientation, String.valueOf(2), String.valueOf(2),
                        null, null, null, false,
                        String.valueOf(userPurpose), longitude, latitude, captchaToken, enteredCode);
                // Location updates stop after the create call whatever its outcome.
                LPApplication.getInstance().getGeoLocation().stopLocationUpdates();
                if (lpResponse.ok) {
                    ProfileManager.initProfileStructure();
                    if (lpResponse.ok || (!lpResponse.ok && (lpResponse.errno != 4))) {
                        // lpResponse is replaced here, so from now on the ok flag and errno
                        // describe initUser rather than the account creation.
                        lpResponse = LPApplication.getInstance().getAccountService().initUser();
                        // The chosen orientation is put into the local "me" block; only the "meet"
                        // block is sent back through editBlock below.
                        LPApplication.getInstance().getAccountService().getUser().getBlocksMap().get("me").put(new UserBlockAttr("orient", String.valueOf(userOrientation)));
                        UserBlock meetBlock = LPApplication.getInstance().getAccountService().getUser().getBlocksMap().get("meet");
                        // The meet block gets m_bage 18 and m_tage 80 as starting values before
                        // editBlock sends it.
                        UserBlockAttr bage = new UserBlockAttr("m_bage", String.valueOf(18));
                        UserBlockAttr tage = new UserBlockAttr("m_tage", String.valueOf(80));
                        meetBlock.put(bage);
                        meetBlock.put(tage);
                        LPApplication.getInstance().getAccountService().editBlock(meetBlock);
                    } else {
                        lpResponse = LPApplication.getInstance().getAccountService().authUser(userLogin, userPassword, lpResponse.ok, false, false, false);
                    }

                    // True when initUser succeeded or returned errno 4; e.g. ok false with errno 4
                    // still takes the success branch.
                    final boolean isOk = lpResponse.ok || (!lpResponse.ok && lpResponse.errno == 4);
                    // Navigation and toasts must run on the main thread, while this code is still
                    // on the background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isOk) {
                                try {
                                    // Analytics are sent only when the loaded user has a positive
                                    // uid; any exception thrown inside is caught so the login
                                    // saving and navigation below still run.
                                    if(LPApplication.getInstance().getAccountService().getUser().uid>0){
                                        LPApplication.getInstance().setUserDataForAnalytics();

                                        Map<String, Object> eventValue = new HashMap<String, Object>();
                                        eventValue.put("af_registration_method", "LP");
                                        // Event values combine fixed strings with the current
                                        // locale and build properties of the device.
                                        eventValue.put("af_param_1", LPApplication.currentLocale.toString());
                                        eventValue.put("af_param_2", "male");
                                        eventValue.put("af_param_3", Build.BRAND);
                                        eventValue.put("af_param_4", Build.DEVICE);
                                        eventValue.put("af_param_5", Build.VERSION.RELEASE);
                                        eventValue.put("af_param_6", Build.FINGERPRINT);

                                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "Registration_LP",  eventValue);
                                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_all",  null);
                                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_male",  null);

                                        LPApplication.sendFireBaseEvent("registration_send", null);
                                    }
                                } catch (Exception e){

                                }

                                // Login and password are stored for later sessions, and the
                                // sign-up flow is marked as passed.
                                Settings.setLastUserLogin(userLogin);
                                Settings.setLastUserLogin2(userPassword);

                                Settings.setMasterIsPassed();

                                startActivity(LPApplication.getInstance().getUserHomeIntent());

                                // CHILD tells the caller the flow finished, so earlier steps can
                                // close as well.
                                setResult(CHILD);
                                finish();
                                Settings.setFirstEntry(true);
                                LPApplication.hideSoftKeyboard(CreateUserMasterActivity3.this, 0);
                                // A handler created on the main thread posts to it; after 500 ms
                                // the finish button is restored in case this activity is shown
                                // again.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishButton.setEnabled(true);
                                        finishButton.setAlpha(1.0f);
                                    }
                                }, 500);
                            } else {
                                // Cookies are cleared so a failed initialisation leaves no
                                // half-open session behind.
                                LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
                                LPApplication.getInstance().showToast(getString(R.string.err_registration_auth_failed), Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
                return lpResponse;
            }

            @Override
            protected void onPostExecute(LPResponse lpResponse) {
                super.onPostExecute(lpResponse);
                if (!lpResponse.ok) {
                    // Failures always log a try event and re-enable the finish button before the
                    // error is classified.
                    LPApplication.sendFireBaseEvent("registration_try", null);
                    finishButton.setEnabled(true);

                    // errno 3 is split by substrings of the raw server text and checked in this
                    // order, so a text containing both "city" and "login" opens the location step
                    // instead of the login toast.
                    if (lpResponse.errno == 3 && (lpResponse.strServerResponse.indexOf("region") != -1 || lpResponse.strServerResponse.indexOf("city") != -1  || lpResponse.strServerResponse.indexOf("country") != -1)) {
                        // Every collected field, including purpose and any captcha answer, is
                        // forwarded so the location step can repeat the request; its result comes
                        // back in onActivityResult.
                        Intent createUserLocationActivityIntent = new Intent(CreateUserMasterActivity3.this, CreateUserLocationActivity.class);
                        createUserLocationActivityIntent.putExtra("birthday", userBirthday);
                        createUserLocationActivityIntent.putExtra("nick", userNickname);
                        createUserLocationActivityIntent.putExtra("login", userLogin);
                        createUserLocationActivityIntent.putExtra("pwd", userPassword);
                        createUserLocationActivityIntent.putExtra("sexpref", userOrientation);
                        createUserLocationActivityIntent.putExtra("m_purp", userPurpose);
                        createUserLocationActivityIntent.putExtra("captchaToken", captchaToken);
                        createUserLocationActivityIntent.putExtra("enteredCode", enteredCode);
                        startActivityForResult(createUserLocationActivityIntent, CHILD);
                    } else if (lpResponse.errno == 3 && lpResponse.strServerResponse.indexOf("byear") != -1) {
                        LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_year), Toast.LENGTH_LONG);
                    } else if (lpResponse.errno == 3 && lpResponse.strServerResponse.indexOf("iphonecrc") != -1) {
                        LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_iphonerc), Toast.LENGTH_LONG);
                    } else if (lpResponse.errno == 3 && lpResponse.strServerResponse.indexOf("login") != -1) {
                        LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_login), Toast.LENGTH_LONG);
                    } else if (lpResponse.errno == 3 && lpResponse.strServerResponse.indexOf("name") != -1) {
                        LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_name), Toast.LENGTH_LONG);
                    } else if (lpResponse.errno == 3 && lpResponse.strServerResponse.indexOf("password") != -1) {
                        LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_pass), Toast.LENGTH_LONG);
                    } else if (lpResponse.errno == 4) {
                        LPApplication.getInstance().showToast(getString(R.string.err_registration_user_exists), Toast.LENGTH_SHORT);
                    } else if (lpResponse.errno == 18){
                        // For errno 18 and for any unmatched error number the server's own message
                        // is shown.
                        LPApplication.getInstance().showToast(lpResponse.strErr.toString(), Toast.LENGTH_LONG);
                    } else if (lpResponse.errno == 16) {
                        // For errno 16 the captcha picture address and server token come from the
                        // detail object; without detail no popup opens and the user can only press
                        // finish again.
                        JSONObject jsonDetail = lpResponse.jsResponse.optJSONObject("detail");
                        if (null != jsonDetail) {
                            final String captchaURL = jsonDetail.optString("cappic");

                            // Stored in the field before the popup opens, so the retry from the
                            // popup sends this token together with the typed code.
                            captchaToken = jsonDetail.optString("capserv");
                            showCaptchaPopup(captchaURL, createListener);
                        }
                        finishButton.setEnabled(true);
                    } else {
                        LPApplication.getInstance().showToast(lpResponse.strErr.toString(), Toast.LENGTH_LONG);
                    }
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Resets both purpose buttons to the outlined drawable, then fills the tapped one; below API
     * 16 View.setBackground is not available, so setBackgroundDrawable is used.
     */
    @SuppressWarnings("deprecation")
    private void setSelected(View button){
        if(Build.VERSION.SDK_INT < 16){
            this.relationship.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            this.newFriend.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            button.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_blue_button));
        } else {
            this.relationship.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            this.newFriend.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_blue_button));
        }
    }

    /**
     * Enabled state and alpha are kept in step: full opacity when a purpose is chosen, 0.5 when
     * userPurpose is 0.
     */
    private void checkFinishIsEnabled(){
        if(this.userPurpose != 0){
            this.finishButton.setEnabled(true);
            this.finishButton.setAlpha(1.0f);
        }
        else {
            this.finishButton.setEnabled(false);
            this.finishButton.setAlpha(0.5f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the location step's request is handled; its result code 1 closes this activity with
        // CHILD, any other result leaves the user here to try again.
        switch (requestCode) {
            case CHILD:
                switch (resultCode) {
                    case 1:
                        setResult(CHILD);
                        finish();
                        return;
                    default:
                        break;
                }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse slide animation is applied after super so it replaces the default exit
        // transition.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Shows a full-screen captcha popup on the main thread; a valid answer or a tap on the picture
     * calls retryListener, which reruns createWonderUser with the updated captcha fields.
     */
    public void showCaptchaPopup(final String captchaURL, final View.OnClickListener retryListener)
    {
        runOnUiThread(new Runnable() {
            View.OnClickListener updateCaptcha = null;

            @Override
            public void run()
            {
                PopupWindow.OnDismissListener onCleanProcessFinish = new PopupWindow.OnDismissListener()
                {
                    public void onDismiss()
                    {

                    }
                };

                // The dismiss listener does nothing, so closing the popup without an answer leaves
                // the finish button as the only way to retry.
                final LPPopupWindow captchaPopup = LPApplication.getInstance().showFullScreenPopup(CreateUserMasterActivity3.this, R.id.captcha_layout, R.layout.popup_captcha, null, onCleanProcessFinish);
                captchaPopup.setAnimStyle(android.R.style.Animation);
                // All view lookups and listeners are set inside this callback, so they are bound
                // again each time LPPopupWindow calls it.
                captchaPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged()
                {
                    @Override
                    public void onConfigurationChanged() {
                        View popupView = captchaPopup.getContentView();

                        final EditText captchaCode = (EditText) popupView.findViewById(R.id.activity_captcha_code);
                        final Button btnSendCaptchaCode = (Button) popupView.findViewById(R.id.activity_captcha_btn_ok);

                        btnSendCaptchaCode.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String enteredCodeLocal = captchaCode.getText().toString().trim();

                                // Only empty input is rejected here; the send button can be
                                // enabled after an image loads even before four characters are
                                // typed.
                                if (enteredCodeLocal.length() == 0) {
                                    LPApplication.getInstance().showToast(R.string.err_missed_code, Toast.LENGTH_LONG);
                                } else {
                                    enteredCode = enteredCodeLocal;
                                    // enteredCode is written before the retry runs, because
                                    // createWonderUser reads the field when it builds the request.
                                    retryListener.onClick(null);
                                    captchaPopup.dismiss();
                                }
                            }
                        });

                        captchaCode.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // The send button is enabled only while the text has exactly 4
                                // characters; e.g. typing a fifth character disables it again.
                                if (s.length() == 4) {
                                    btnSendCaptchaCode.setEnabled(true);
                                    btnSendCaptchaCode.setAlpha(1.0f);
                                } else {
                                    btnSendCaptchaCode.setEnabled(false);
                                    btnSendCaptchaCode.setAlpha(0.5f);
                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });

                        // Tapping the picture resends the create request without a code and closes
                        // the popup; a fresh picture appears only if the server answers errno 16
                        // again.
                        updateCaptcha = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                retryListener.onClick(null);
                                captchaPopup.dismiss();
                            }
                        };
                        final ImageView captchaImage = (ImageView) popupView.findViewById(R.id.activity_captcha_picture);
                        loadCaptcha(captchaPopup, captchaImage, captchaURL, updateCaptcha);
                    }
                });

                captchaPopup.show();
            }

            // Shows the loader, locks the input and clears the old code, then loads the picture
            // with Glide; the inputs unlock only when the bitmap arrives.
            private void loadCaptcha(final LPPopupWindow captchaPopup, final ImageView image, final String captchaURL, final View.OnClickListener updateCaptcha)
            {
                final ProgressBar captchaLoader = (ProgressBar) captchaPopup.getContentView().findViewById(R.id.captcha_image_loader_progress);
                final EditText captchaCode = (EditText) captchaPopup.getContentView().findViewById(R.id.activity_captcha_code);
                final Button btnSendCaptchaCode = (Button) captchaPopup.getContentView().findViewById(R.id.activity_captcha_btn_ok);

                // Posting to the main looper keeps the view changes on the UI thread whichever
                // thread calls this method.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable()
                {
                    @Override
                    public void run() {
                        captchaLoader.setVisibility(View.VISIBLE);
                        image.setVisibility(View.INVISIBLE);
                        captchaCode.setEnabled(false);
                        btnSendCaptchaCode.setEnabled(false);
                        btnSendCaptchaCode.setAlpha(0.5f);

                        captchaCode.setText("");
                        LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 2);
                        Glide.with(getBaseContext()).asBitmap()
                            .load(captchaURL)
                            .listener(new RequestListener<Bitmap>()
                            {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
                                {
                                    // A failed load closes the popup; returning false lets Glide
                                    // carry on with its normal failure handling.
                                    captchaPopup.dismiss();
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
                                {
                                    // Returning false lets the bitmap pass on to the target below,
                                    // which shows it.
                                    return false;
                                }
                            })
                            .into(new SimpleTarget<Bitmap>()
                            {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                                {
                                    // The picture becomes clickable only after it has loaded, so a
                                    // reload cannot start while the first load is still running.
                                    image.setImageBitmap(resource);
                                    image.setOnClickListener(updateCaptcha);
                                    captchaLoader.setVisibility(View.INVISIBLE);
                                    image.setVisibility(View.VISIBLE);
                                    captchaCode.setEnabled(true);
                                    // The send button is enabled here regardless of text length;
                                    // the text watcher and the empty check in the click handler
                                    // guard the input after this.
                                    btnSendCaptchaCode.setEnabled(true);
                                    LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 2);
                                }
                            });
                    }
                });
            }
        });
    }
}
