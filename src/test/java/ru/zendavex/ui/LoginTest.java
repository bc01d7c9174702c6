/*
 * Drives the login screen under Robolectric through three attempts on one screen: a blank
 * password, a wrong one and the right one. The helper fills both fields and taps OK. Each attempt
 * then waits for the latest toast or for the next started activity, so the screen stays open
 * across the first two tries. Only the right credentials move the app on, through the splash
 * screen to the home screen, with the account service holding the user.
 */
package ru.zendavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.wonder.dating.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;

/** Job 20: log in with e-mail and password from the launcher's login button. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Fills both fields and taps OK; the click only starts the check or server call, so callers
     * must wait for its outcome afterwards.
     */
    private static void type(LoginMainActivity screen, String login, String password) {
        ((EditText) screen.findViewById(R.id.user_login)).setText(login);
        ((EditText) screen.findViewById(R.id.user_password)).setText(password);
        screen.findViewById(R.id.login_auth_btn_ok).performClick();
    }

    private static void waitForToast(String text) {
        // Polls until the latest toast has exactly this text; an earlier toast with other text
        // does not satisfy it.
        TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyAndWrongCredentialsAreToldThenTheRightOnesReachHome() {
        TestSupport.launch().findViewById(R.id.login_btn).performClick();
        LoginMainActivity screen = TestSupport.startNext(LoginMainActivity.class);

        // A single space counts as no password, so the screen rejects it with its own empty-fields
        // message from resources.
        type(screen, "maria@seed.example", " ");
        waitForToast(screen.getString(R.string.err_username_password_null));

        type(screen, "maria@seed.example", "wrong-password");
        // Unlike the blank case, this text is matched as a literal rather than read from a
        // resource.
        waitForToast("Wrong login or password");
        assertFalse(screen.isFinishing());
        // getNextStartedActivity gives null when nothing was started, which shows the failed try
        // neither left nor replaced the screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        type(screen, "maria@seed.example", "password1");
        // The right login passes through the splash screen before home, so both are expected in
        // that order.
        TestSupport.startNext(SplashActivity.class);
        TestSupport.startNext(UserHomeActivity.class);
        assertEquals("maria@seed.example", LPApplication.getInstance().getAccountService().getUser().login);
    }
}
