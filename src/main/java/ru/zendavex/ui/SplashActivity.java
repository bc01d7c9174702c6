/*
 * Decides where the app goes at startup. It first turns an incoming view URI whose path holds
 * "page" followed by a login into an in-app deep link stored on its own launch intent, and
 * requests location permissions. If the application status already shows an authorized user, it
 * goes straight to init2. Otherwise it shows a looping progress bar and runs init2 when the
 * INIT_NEXT extra is true, or else init. init resets network state and initializes the app on a
 * background thread; its status selects a server stub screen, an error toast, login and
 * registration buttons, or init2. init2 forwards notification and deep-link extras to the user
 * home intent, stops the timer and finishes.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.activeandroid.sebbia.query.Delete;
import com.wonder.dating.R;

import java.util.Arrays;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;

/**
 * Splash activity is background activity, which inits application if app is not started yet
 *
 */
public class SplashActivity extends BaseActivity {

    private ProgressBar mProgressBar;
    boolean isLokaliseInit;
    /**
     * Cancelled in every branch of init's result and in init2, which also nulls it; it is never
     * created on the already-authorized path.
     */
    private CountDownTimer countDownTimer;

    /**
     * With one-second ticks, progress runs 1 through 10 and then wraps: at 9 the tick raises it to
     * 10, the bar shows full, and it resets to 0, so the next tick shows 1.
     */
    private static final int MAX_PROGRESS = 10;
    private static final String GA_SCREEN_NAME = "first_launch";

    int progress;

    /**
     * Extra key; when it is true, the splash layout is still shown but init is skipped in favour
     * of init2.
     */
    public static final String INIT_NEXT = "init";

    private TextView termAndPolicy;

    /**
     * Request code passed to startActivityForResult for both the login and registration screens.
     */
    private static final int CHILD = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.e("TEST", "SplashActivity OnCreate started");

        isLokaliseInit = false;

        // Deep-link extras are put on this launch intent itself, so init2 sees them when it calls
        // getIntent().getExtras() again. The extras bundle read here is taken before they are
        // added and is only consulted for INIT_NEXT.
        Intent splash = getIntent();
        Bundle extras = splash.getExtras();
        String action = splash.getAction();
        Uri uri = splash.getData();

         /*
         * Parse data URI
         */

        if((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_VIEW.equals(action) || Intent.CATEGORY_BROWSABLE.equals(action)) && uri != null) {

            Log.v("TEST", "UserHomeActivity is runned:action:" + action + " data:" + uri);
            // Takes the segment right after "page" as the login: for path /en/page/abc/photos the
            // segments are [en, page, abc, photos], giving "abc". If "page" is missing or is the
            // last segment, login stays null and no link is built.
            List<String> pathList = uri.getPathSegments();
            int i = 0;
            boolean readLogin = false;
            String login = null;
            while (i < pathList.size()) {

                String currentPathPart = pathList.get(i);
                if ("page".equals(currentPathPart)) {
                    readLogin = true;
                } else if (readLogin) {
                    login = currentPathPart;
                    break;
                }
                i++;
            }

            if (login != null && !login.isEmpty()) {
                // Builds "<scheme>://user/view?login=abc" with the scheme taken from a resource.
                // isStartedFromNotification is set so that init2 forwards the link.
                String deepLink = getString(R.string.deep_link_scheme)+"://user/view?login=" + login;
                splash.putExtra("deeplink", deepLink);
                splash.putExtra("isStartedFromNotification", true);
                Log.v("TEST", "deepLink:" + deepLink);
            }
        }

        // Location permissions are requested at run time from API level 23 on.
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermission();
        }

        LPApplication.getInstance().getGeoLocation().checkIsLocationServicesEnabled(this, false);
        // A status at or above APP_STATUS_USER_AUTH means the app is already set up with a user,
        // so the layout, timer and init are all skipped.
        boolean isFromBackground = LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH;
        if (isFromBackground) {
            Log.d("TEST", "isFromBackground = " + isFromBackground);
            init2();
            return;
        }


        setContentView(R.layout.activity_splash);

        mProgressBar = (ProgressBar)findViewById(R.id.splash_progress);
        mProgressBar.setMax(MAX_PROGRESS);
        termAndPolicy = (TextView)findViewById(R.id.term_and_policy);
        termAndPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        Drawable drawable = mProgressBar.getIndeterminateDrawable();
        // Tints the bar's indeterminate drawable with the app's pink colour.
        drawable.setColorFilter(getResources().getColor(R.color.pink_main_color), PorterDuff.Mode.SRC_IN);

        boolean initNext = false;
        if (extras != null) {
            initNext = extras.getBoolean(INIT_NEXT);
        }

        Log.d("TEST","initNext = "+initNext);

        // Runs for one hour with one-second ticks; onFinish is empty, so after an hour the bar
        // simply stops advancing.
        countDownTimer = new CountDownTimer(1000L*60L*60L, 1000L)
        {
            public void onTick(long millisUntilFinished)
            {
                SplashActivity.this.mProgressBar.setProgress(++progress);
                if (progress == MAX_PROGRESS) {
                    progress = 0;
                }
            }
            public void onFinish()
            {

            }
        };
        countDownTimer.start();

        if (initNext) {
            init2();
        } else {
            init();
        }
    }

    /**
     * Runs startup on a worker thread. It resets the HTTP state, sends an API token, marks the app
     * as needing reinit and builds the profile structure. If the setup master has been passed and
     * a stored "ext_session" or "dev_session" cookie exists, it calls initUser first. Finally it
     * returns the status from LPApplication.init(), which onPostExecute uses on the main thread to
     * pick the next screen.
     */
    private void init(){

        LPAsyncTask<Void, Void, Integer> initTask = new LPAsyncTask<Void, Void, Integer>(null) {

            @Override
            protected Integer doInBackground(Void... params) {
                // Reset app state
                LPApplication.getInstance().getAccountService().getHttpUtil().resetState();

                //fetch new api token
                LPApplication.getInstance().getAccountService().sendAPIToken();

                //set app don't initialized
                LPApplication.getInstance().setNeedReinit();


                ProfileManager.initProfileStructure();

                if (Settings.isMasterPassed()) {

                    // If cookie is stored try to init user and validate cookie
                    LPCookieManager cookieManager = LPCookieManager.getInstance();
                    cookieManager.setupCookieFromPersistStorage();

                    if (cookieManager.getCookie("ext_session") != null ||
                            cookieManager.getCookie("dev_session") != null) {
                        LPResponse response = LPApplication.getInstance().getAccountService().initUser();
                        // errno 1000 short-circuits to the stub status without calling init();
                        // errno 1 deletes every cached User row and then continues to init().
                        if (response.errno == 1000) {
                            return LPApplication.APP_STATUS_STUB;
                        }

                        if (response.errno == 1) {
                            // Delete all cached user's info
                            new Delete().from(User.class).execute();
                        }
                    }

                }
                return LPApplication.getInstance().init();
            }

            @Override
            protected void onPostExecute(Integer status) {
                super.onPostExecute(status);

                Log.v("TEST", "init app status:" + status);

                switch (status) {
                    case LPApplication.APP_STATUS_STUB: {
                        countDownTimer.cancel();
                        Intent serverPage = new Intent(SplashActivity.this,WorksOnServerStub.class);
                        // NEW_TASK together with CLEAR_TASK leaves the stub screen alone in a
                        // fresh task.
                        serverPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(serverPage);
                        finish();
                        break;
                    }
                    case LPApplication.APP_STATUS_UNKNOWN:
                        countDownTimer.cancel();
                        LPApplication.getInstance().showToast(R.string.err_internet_failed, Toast.LENGTH_LONG);
                        finish();
                        break;
                    case LPApplication.APP_STATUS_INIT:
                        countDownTimer.cancel();
                        // Instead of navigating, this status reveals the login and registration
                        // buttons and hides the progress bar.
                        Button loginBtn = (Button) findViewById(R.id.login_btn);
                        Button registrationBtn = (Button) findViewById(R.id.registration_btn);
                        loginBtn.setVisibility(View.VISIBLE);
                        registrationBtn.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        loginBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivityForResult(LPApplication.getInstance().getLoginIntent(), CHILD);
                            }
                        });
                        registrationBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                startActivityForResult(new Intent(SplashActivity.this, CreateUserMasterActivity1.class), CHILD);
                            }
                        });
                        break;
                    // Any other status is treated as ready and goes on to the user home screen.
                    default:
                        init2();
                        break;
                }
            }
        };

        initTask.executeInThreadPool();
    }

    /**
     * Builds the user home intent. When the launch extras carry isStartedFromNotification, it
     * copies the timestamp and type, which default to 0 when absent, and copies sender, message
     * and deeplink only when they are non-null. It then starts home, stops the timer and finishes.
     */
    private void init2() {
        Log.v("TEST", "init app 2 = "+this);
        Intent userHome = LPApplication.getInstance().getUserHomeIntent();

        Bundle launchBundle = getIntent().getExtras();
        if (launchBundle != null && launchBundle.getBoolean("isStartedFromNotification")) {
            Log.v("TEST", "launchBundle:" + launchBundle.getString("deeplink"));
            userHome.putExtra("isStartedFromNotification", true)
                    .putExtra("messagetimestamp", launchBundle.getLong("messagetimestamp"))
                    .putExtra("type", launchBundle.getInt("type"));

            if (launchBundle.getString("sender") != null)
                userHome.putExtra("sender", launchBundle.getString("sender"));

            if (launchBundle.getString("message") != null)
                userHome.putExtra("message", launchBundle.getString("message"));

            if (launchBundle.getString("deeplink") != null) {
                userHome.putExtra("deeplink", launchBundle.getString("deeplink"));
                Log.v("TEST", "deepLink:2" + launchBundle.getString("deeplink"));
            }
        }
        startActivity(userHome);

        // The timer is null on the already-authorized path, because onCreate returns before
        // creating it.
        if (countDownTimer != null) {

            countDownTimer.cancel();
            countDownTimer = null;
        }


        finish();
    }

    /**
     * Fine and coarse location are requested separately, with codes 8001 and 8002, and each only
     * when not already granted.
     */
    public void checkPermission() {
        checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                8001
        );
        checkSelfPermission(
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                8002
        );
    }
    /**
     * Returns true when the permission is already held. Otherwise it starts a request and returns
     * false, and the answer arrives later in onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Требуем разрешение
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
            return false;
        }
        return true;
    }
    /**
     * Both request codes are handled alike: location updates start only when the first result is a
     * grant, and an empty result array does nothing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.v("TEST", "onRequestPermissionsResult "+requestCode+" "+ Arrays.toString(permissions) +" "+ Arrays.toString(grantResults) );
        switch (requestCode) {

            case 8001:
            case 8002:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Разрешение на местоположение получено
                    LPApplication.getInstance().getGeoLocation().startLocationUpdates();
                }
                break;
        }
    }
}
