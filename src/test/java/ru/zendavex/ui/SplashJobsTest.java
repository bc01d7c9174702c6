/*
 * Tests the launcher and the screens it routes to: the choice of login or registration on a cold
 * start, resuming a saved session, the maintenance screen, web links to profiles and the
 * no-connection screen. Accounts are made by register straight through
 * AccountService.createNewUser on a background thread, answering the server's captcha in a loop
 * when asked. next drains started intents until one for the wanted class turns up, and clickRetry
 * presses a screen's retry button by its place in the layout. Maintenance and network changes are
 * undone in finally blocks so other tests find the server and connectivity as before.
 */
package ru.zendavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.activeandroid.sebbia.query.Select;
import com.wonder.dating.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPCookieManager;
import standin.StandInServer;

/** Jobs 13, 14, 18, 19: launch, web links, the maintenance and the no-internet screens. */
@RunWith(RobolectricTestRunner.class)
public class SplashJobsTest {

    /**
     * The password every account made by register gets, and the one the tests log in with.
     */
    private static final String PASSWORD = "password1";

    @Test
    public void coldStartOffersLoginOrRegistrationAndASavedSessionGoesHomeUnlessItExpired() {
        SplashActivity splash = TestSupport.launch();
        splash.findViewById(R.id.registration_btn).performClick();
        next(CreateUserMasterActivity1.class);

        String login = register("Returner");
        TestSupport.logIn(login, PASSWORD);
        TestSupport.restart(null);
        String session = LPCookieManager.getInstance().currSession;
        // A launcher intent with a saved session skips the choice and opens home with the same
        // ext_session cookie.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        TestSupport.startNext(UserHomeActivity.class);
        assertEquals(session, LPCookieManager.getInstance().getCookie("ext_session").getValue());
        assertEquals(login, LPApplication.getInstance().getAccountService().getUser().login);

        TestSupport.restart(null);
        // With maintenance on, the splash starts the stub screen and then finishes itself.
        TestSupport.server().setMaintenance(true);
        try {
            SplashActivity during = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            next(WorksOnServerStub.class);
            TestSupport.waitUntil(during::isFinishing);
        } finally {
            TestSupport.server().setMaintenance(false);
        }

        // After a restart with "expired", launching leaves no saved users in the database and no
        // user in the service.
        TestSupport.restart("expired");
        TestSupport.launch();
        assertTrue(new Select().from(User.class).execute().isEmpty());
        assertNull(LPApplication.getInstance().getAccountService().getUser());
    }

    @Test
    public void maintenanceAtStartShowsTheStubAndRetryGoesBackThroughTheSplash() {
        StandInServer server = TestSupport.server();
        server.setMaintenance(true);
        WorksOnServerStub stub;
        try {
            Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            // The stub is built from the intent the splash started, so it runs with the extras the
            // splash gave it.
            stub = Robolectric.buildActivity(WorksOnServerStub.class, next(WorksOnServerStub.class)).setup().get();
        } finally {
            server.setMaintenance(false);
        }
        // Retry finishes the stub and starts the splash again, which then shows the login button.
        clickRetry(stub);
        assertTrue(stub.isFinishing());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next(SplashActivity.class)).setup().get();
        TestSupport.waitUntil(() -> splash.findViewById(R.id.login_btn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void webLinkToAProfileOpensItAtHomeAndALinkWithoutLoginIsIgnored() {
        String other = register("Linker");
        TestSupport.logIn(register("Follower"), PASSWORD);
        // The site's base address; a profile link is this plus "/page/" plus a login.
        String site = LPApplication.getInstance().getString(R.string.REFERRER);

        // A view intent carrying another user's login opens home on that user's profile, whose
        // header starts with the name and a comma.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(site + "/page/" + other))).setup();
        TestSupport.startNext(UserHomeActivity.class);
        assertTrue(UserHomeActivity.fragment instanceof OtherUserProfileFragment);
        View profile = UserHomeActivity.fragment.getView();
        TestSupport.waitUntil(() -> ((TextView) profile.findViewById(R.id.profile_header_name)).getText().toString().startsWith("Linker, "));

        // With nothing after "/page/", the link is ignored and home shows DatingsFragment.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(site + "/page/"))).setup();
        TestSupport.startNext(UserHomeActivity.class);
        assertTrue(UserHomeActivity.fragment instanceof DatingsFragment);
    }

    @Test
    public void noConnectionScreenWaitsForTheNetworkThenGoesBackThroughTheSplash() {
        UserHomeActivity home = TestSupport.logIn(register("Traveller"), PASSWORD);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so the finally block can restore it.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        NoConnectionActivity noConnection;
        try {
            // Pausing and resuming home makes it look at connectivity again; with no active
            // network it starts the no-connection screen.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
            Intent started = next(NoConnectionActivity.class);
            // started again (the home screen's refresh), it is the open one on top that takes the intent
            assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
            noConnection = Robolectric.buildActivity(NoConnectionActivity.class, started).setup().get();
            // Retry while still offline keeps the screen open.
            clickRetry(noConnection);
            assertFalse(noConnection.isFinishing());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        // After the network is restored, retry finishes the screen and the way back goes through
        // the splash to home.
        clickRetry(noConnection);
        assertTrue(noConnection.isFinishing());
        Robolectric.buildActivity(SplashActivity.class, next(SplashActivity.class)).setup();
        TestSupport.startNext(UserHomeActivity.class);
    }

    /** A new account, registered as CreateUserMasterActivity3 does (answering the captcha if asked). */
    private static String register(String name) {
        // A login from the full nanosecond clock, unique per call.
        String login = "s" + System.nanoTime() + "@test.example";
        // Captcha token and code, both null on the first try and filled in once the server asks.
        String[] captcha = {null, null};
        while (true) {
            LPResponse[] answer = new LPResponse[1];
            // createNewUser runs on its own thread while the test polls; the one-element array
            // carries the answer out of the lambda.
            new Thread(() -> answer[0] = LPApplication.getInstance().getAccountService().createNewUser(login, PASSWORD,
                    name, "1/1/1990", 2, "2", "2", null, null, null, false, "1", 37.62, 55.75, captcha[0], captcha[1])).start();
            TestSupport.waitUntil(() -> answer[0] != null);
            // Any answer other than a captcha request ends the loop, and only errno 0 passes, so a
            // refusal fails here instead of looping.
            if (answer[0].errno != LPResponse.CAPTCHA_REQUIRED) {
                assertEquals(0, answer[0].errno);
                return login;
            }
            // The token is read from "capserv" in the answer's "detail" object; the matching code
            // comes from the server, and the next pass sends both.
            captcha[0] = answer[0].jsResponse.optJSONObject("detail").optString("capserv");
            captcha[1] = TestSupport.server().getCaptchaCode(captcha[0]);
        }
    }

    /** The next started activity of that class; the same screen may be asked for more than once. */
    private static Intent next(Class<?> type) {
        Intent[] found = new Intent[1];
        TestSupport.waitUntil(() -> {
            Intent started;
            // Pops started intents in order and drops those for other classes, so repeated starts
            // of other screens don't get in the way; a dropped intent is gone for later calls.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Intents with no component are skipped.
                if (started.getComponent() != null && started.getComponent().getClassName().equals(type.getName())) {
                    found[0] = started;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The screen's one button, "Try again" (its onClick is recreateHome). */
    private static void clickRetry(BaseActivity screen) {
        // Takes the first child of the content frame, the layout's root, and clicks its second
        // child; this holds only while the button sits at index 1 in the screen's layout.
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(1).performClick();
    }
}
