/*
 * Final registration step: the user picks a place from a worldwide autocomplete list, and the OK
 * button sends every collected field to the account service to create the user, then signs in with
 * the same login and password. Registration data arrives through intent extras in onCreate and is
 * held in fields that the background task reads. The selected City, Region and Country are shared
 * between the list-click, focus and OK listeners. On success it records analytics, saves the
 * login, marks the user authorised, opens the home screen and finishes with result 1; on failure
 * it maps the server error to a toast and logs the attempt.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.wonder.dating.R;

import java.util.HashMap;
import java.util.Map;

import ru.zendavex.adapter.WorldwideAutoCompleteAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;
import ru.zendavex.view.DelayAutoCompleteTextView;

public class CreateUserLocationActivity extends BaseActivity
{
    private String birthday;
    private String login;
    private String password;
    private String nick;
    private int userOrientation;
    private int userPurpose;
    private Activity context;
    private DelayAutoCompleteTextView locationView;

    /**
     * City, Region and Country hold the current choice; onCreate replaces them with id-0
     * placeholders, and the OK handler treats any id of 0 as no location chosen.
     */
    private City city = null;
    private Region region = null;
    private Country country = null;

    private TextView termAndPolicy;
    /**
     * captchaToken and enteredCode are only carried from the extras to createNewUser.
     */
    private String captchaToken;
    private String enteredCode;
    private String sex = String.valueOf(2); // as the account is created below: 2, female

    /**
     * While isSocialAuth is false, the background task signs in with login and password after
     * creation, and analytics report the method as "LP".
     */
    private boolean isSocialAuth = false;
    private String socialNetworkName = "";

    //region View.onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_enter_location);
        context = this;
        // RESULT_CANCELED is set first so that leaving by back, or by the missing-extras exit
        // below, reports cancellation; only a successful registration replaces it with 1.
        setResult(RESULT_CANCELED);

        // Without extras there is nothing to register, so the screen closes at once. The keys read
        // below are the same strings as the EXP_ constants of CreateUserMasterActivity1, for
        // example "pwd" for the password and "m_purp" for the purpose.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        birthday = extras.getString("birthday");
        nick = extras.getString("nick");
        login = extras.getString("login");
        password = extras.getString("pwd");
        userOrientation = extras.getInt("sexpref");
        userPurpose = extras.getInt("m_purp");
        captchaToken = extras.getString("captchaToken");
        enteredCode = extras.getString("enteredCode");
        // These placeholders mean nothing has been chosen yet: the OK check rejects them until a
        // suggestion is picked.
        city = new City(0,"");
        region = new Region(0,"");
        country = new Country (0,"");

        locationView = findViewById(R.id.location);
        // The adapter feeds suggestions to the view, and the view drives the progress bar set on
        // it while it waits for them.
        WorldwideAutoCompleteAdapter adapter = new WorldwideAutoCompleteAdapter(context, 5);
        locationView.setAdapter(adapter);

        ProgressBar mLoadingIndicator = findViewById(R.id.progress_bar);
        locationView.setLoadingIndicator(mLoadingIndicator);

        termAndPolicy = (TextView) findViewById(R.id.term_and_policy);
        // LinkMovementMethod makes links inside the terms text respond to taps.
        termAndPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each suggestion is a Location, and picking one copies its three parts into the
                // fields the OK handler checks. Completion then runs, the keyboard is hidden and
                // focus moves to mainLayout, which fires the focus listener below with b false.
                Location location = (Location)parent.getItemAtPosition(position);
                city = location.getCity();
                region = location.getRegion();
                country = location.getCountry();
                locationView.performCompletion();

                LPApplication.getInstance().hideSoftKeyboard(context, 0 );
                findViewById(R.id.mainLayout).requestFocus();
            }
        });

        locationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On losing focus the field shows the text form of the chosen Location, built from
                // the placeholders if nothing was picked. On gaining focus it is cleared, so a new
                // search starts from empty text.
                if (!b) {
                    Location loc = new Location(country, region, city);
                    locationView.setText(loc.toString());
                } else {
                    locationView.setText("");
                }
            }
        });

        // All three watcher methods are empty, so typing has no effect beyond what the view and
        // adapter do themselves.
        locationView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        findViewById(R.id.login_enter_location_btn_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) {
                // The button is disabled at once so that a second tap cannot start a second
                // registration while the first runs; each exit path enables it again.
                v.setEnabled(false);

                // Example: if the user typed text but never picked a suggestion, city.id is still
                // 0 from onCreate, so a toast is shown and nothing is sent.
                if (country == null || region == null || city == null
                        || city.id == 0 || region.id == 0 || country.id == 0) {
                    LPApplication.getInstance().showToast(getString(R.string.err_registration_location_not_specified), Toast.LENGTH_SHORT);
                    v.setEnabled(true);
                } else {

                    Location loc = new Location(country, region, city);
                    locationView.setText(loc.toString());

                    new LPAsyncTask<Void, Void, LPResponse>(context)
                    {
                        @Override
                        protected LPResponse doInBackground(Void... paramss)
                        {
                            // Default error response with errno -1; createNewUser's result
                            // replaces it below.
                            LPResponse resp = new LPResponse(-1, getResources().getString(R.string.err_unknown), "");

                            // The previous and current session and the last update time are reset
                            // before the account is created, dropping any earlier session state.
                            LPCookieManager.getInstance().prevSession = null;
                            LPCookieManager.getInstance().currSession = null;
                            LPCookieManager.getInstance().lastSessionUpdate = 0;

                            // Each coordinate falls back to 0 when there is no last known
                            // location. getLastKnownLocation is called again for every check and
                            // every value.
                            double lon = (LPApplication.getInstance().getGeoLocation().getLastKnownLocation()!= null) ? LPApplication.getInstance().getGeoLocation().getLastKnownLocation().getLongitude() : 0d;
                            double lat = (LPApplication.getInstance().getGeoLocation().getLastKnownLocation()!= null) ? LPApplication.getInstance().getGeoLocation().getLastKnownLocation().getLatitude() : 0d;

                            // Both string arguments after userOrientation are "2", the same value
                            // as the sex field used by analytics below, and the purpose goes as
                            // its decimal string.
                            resp = LPApplication.getInstance().getAccountService().createNewUser(login, password, nick, birthday, userOrientation, String.valueOf(2) ,String.valueOf(2),
                                    country, region, city, false, String.valueOf(userPurpose), lon, lat, captchaToken, enteredCode);

                            // The else branch runs both when creation failed and for social
                            // sign-up, initialising the profile structure and the user in either
                            // case.
                            if (resp.ok && !isSocialAuth) {
                                //authorize with login/password - if account was created
                                resp = LPApplication.getInstance().getAccountService().authUser(login, password,true,false,false,false);
                            } else {
                                ProfileManager.initProfileStructure();
                                LPApplication.getInstance().getAccountService().initUser();
                            }

                            // When sign-in was attempted, this is authUser's response, so a
                            // created account whose sign-in fails reaches onPostExecute as a
                            // failure.
                            return resp;
                        }

                        @Override
                        protected void onPostExecute(LPResponse resp)
                        {
                            super.onPostExecute(resp);
                            if (resp.ok) {
                                try {
                                    // Analytics are sent only for a user with a positive uid. Any
                                    // exception in this block is swallowed, so analytics cannot
                                    // stop the navigation that follows.
                                    if (LPApplication.getInstance().getAccountService().getUser().uid > 0) {
                                        LPApplication.getInstance().setUserDataForAnalytics();
                                        // add event for reg owner
                                        String networkName = isSocialAuth ? socialNetworkName : "LP";

                                        Map< String, Object > eventValue = new HashMap<String, Object>();
                                        eventValue.put("af_registration_method", networkName); // The registration method you use in your app (optional).
                                        eventValue.put("af_param_1", LPApplication.currentLocale.toString());
                                        // sex is "2", so Integer.valueOf gives 2 and the parameter
                                        // is "female"; the same test on the event name yields
                                        // "registration_female".
                                        eventValue.put("af_param_2", Integer.valueOf(sex) == 1 ? "male" : "female");
                                        eventValue.put("af_param_3", android.os.Build.BRAND);
                                        eventValue.put("af_param_4", android.os.Build.DEVICE);
                                        eventValue.put("af_param_5", android.os.Build.VERSION.RELEASE);
                                        eventValue.put("af_param_6", android.os.Build.FINGERPRINT);


                                        // With isSocialAuth false the events are "Registration_LP"
                                        // with the parameters above, then "registration_all"
                                        // without parameters.
                                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "Registration_" + networkName, eventValue);
                                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_all", null);

                                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_" + (Integer.valueOf(sex) != 1 ? "female" : "male"), null);

                                        LPApplication.sendFireBaseEvent("registration_send", null);
                                    }
                                } catch (Exception e) { }

                                // The application is marked as freshly registered, the login and
                                // password go to Settings, and the app status becomes authorised
                                // before the home screen starts.
                                LPApplication.justRegistered = true;

                                Settings.setLastUserLogin(login);
                                Settings.setLastUserLogin2(password);

                                Settings.setMasterIsPassed();
                                LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_USER_AUTH);
                                startActivity(LPApplication.getInstance().getUserHomeIntent());

                                // CreateUserMasterActivity1.onActivityResult treats result code 1
                                // as success for its child; finishing removes this step from the
                                // stack.
                                setResult(1);
                                finish();
                            } else {

                                v.setEnabled(true);

                                // Server errors are matched by errno and by a substring of the raw
                                // response, and the first match wins. For example, an errno 5
                                // response containing both "name" and "password" shows the name
                                // message; every other case shows strErr.
                                if (resp.errno == 3 && resp.strServerResponse.indexOf("byear") != -1) {
                                    LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_year), Toast.LENGTH_SHORT);
                                } else if (resp.errno == 3 && resp.strServerResponse.indexOf("iphonecrc") != -1) {
                                    LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_iphonerc), Toast.LENGTH_SHORT);
                                } else if (resp.errno == 5 && resp.strServerResponse.indexOf("name") != -1) {
                                    LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_name), Toast.LENGTH_SHORT);
                                } else if (resp.errno == 5 && resp.strServerResponse.indexOf("password") != -1) {
                                    LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_pass), Toast.LENGTH_SHORT);
                                } else {
                                    LPApplication.getInstance().showToast(resp.strErr.toString(), Toast.LENGTH_SHORT);
                                }


                                try {
                                    // report the failed registration attempt (nothing derived from the password)
                                    HashMap<String, String> eventParams = new HashMap<String, String>();
                                    // String.valueOf turns a null extra into "null" and uses the
                                    // toString of each location part.
                                    eventParams.put("isSocialAuth", String.valueOf(isSocialAuth));
                                    eventParams.put("mLogin", String.valueOf(login));
                                    eventParams.put("mNick", String.valueOf(nick));
                                    eventParams.put("mBirthday", String.valueOf(birthday));
                                    eventParams.put("mSex", String.valueOf(sex));

                                    eventParams.put("mCountry", String.valueOf(country));
                                    eventParams.put("mRegion", String.valueOf(region));
                                    eventParams.put("mCity", String.valueOf(city));

                                    eventParams.put("serverAnswer", String.valueOf(resp.strServerResponse));

                                    // Flurry receives the attempt's fields and the raw server
                                    // answer; a failure here only prints its stack trace.
                                    FlurryAgent.logEvent("IPHONEREG LOCATION", eventParams);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Firebase records the failed try as "registration_try", while
                                // success sends "registration_send".
                                LPApplication.sendFireBaseEvent("registration_try", null);
                            }
                            // Runs on both paths, including after finish on success.
                            v.setEnabled(true);
                        }
                    }.executeInThreadPool();
                }
            }
        });

        // The 100 ms delay lets the layout settle before the field takes focus and the keyboard is
        // requested. Taking focus also fires the focus listener, which clears the field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locationView.requestFocus();
                LPApplication.getInstance().showSoftKeyboard(context, InputMethodManager.SHOW_IMPLICIT, 0 );
            }
        }, 100);
    }
    //endregion

}
