/*
 * Tests the password reset from the login screen: asking for a code by login, entering the code
 * the server mailed, setting a new password, then logging in with it. newAccount creates a
 * logged-out account through AccountService, and open builds a single reminder screen directly
 * with a "login" extra so one step can be tested alone. Toasts are awaited by polling the latest
 * one. The server hands the test the reset code through getReminderCode, so no mail is read.
 */
package ru.zendavex.ui.passwordReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wonder.dating.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.location.City;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;

/** Jobs 21 and 27-29: "Forgot password?", the code by e-mail, and the new password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordReminderTest {

    /** An account of this test's own, created through the app's client and left logged out. */
    private static String newAccount() {
        String login = "remind" + System.nanoTime() % 1000000000L + "@test.example";
        AccountService service = LPApplication.getInstance().getAccountService();
        // createNewUser runs here on the test thread, with city 4400 and coordinates 0, 0; the
        // assertion stops the test if the server refuses.
        assertTrue(service.createNewUser(login, "password1", "Rita", "1/1/1995", 3, "2", "2", null, null,
                new City(4400), false, "1", 0, 0, null, null).ok);
        // Logs out so the reset flow starts with no one signed in.
        service.logoutUser();
        return login;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void waitForToast(String expected) {
        // Polls until the latest toast shows exactly this text.
        TestSupport.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void waitForToast(int text) {
        // Resolves the resource and waits for its text.
        waitForToast(RuntimeEnvironment.getApplication().getString(text));
    }

    private static <T extends Activity> T open(Class<T> type, String login) {
        // The only extra is "login", which may be null as in resendWithoutALoginAsksForOne; setup
        // runs the activity through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("login", login);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void forgottenPasswordIsReplacedThroughTheMailedCode() {
        String login = newAccount();
        TestSupport.launch().findViewById(R.id.login_btn).performClick();
        LoginMainActivity loginScreen = TestSupport.startNext(LoginMainActivity.class);
        loginScreen.findViewById(R.id.forgot_password).performClick();

        PasswordReminderMainActivity main = TestSupport.startNext(PasswordReminderMainActivity.class);
        type(main, R.id.reminder_login, login);
        main.findViewById(R.id.send_password_button).performClick();

        PasswordReminderNextActivity next = TestSupport.startNext(PasswordReminderNextActivity.class);
        assertEquals(login, ((TextView) next.findViewById(R.id.reminder_next_login)).getText().toString());
        // The code the server made for this login, entered as the user would type it from the
        // mail.
        type(next, R.id.reminder_next_code, TestSupport.server().getReminderCode(login));
        next.findViewById(R.id.reminder_next_btn_ok).performClick();

        PasswordReminderNewActivity newPassword = TestSupport.startNext(PasswordReminderNewActivity.class);
        // "short" in both fields is refused as too weak and the screen stays.
        type(newPassword, R.id.reminder_new_pwd1, "short");
        type(newPassword, R.id.reminder_new_pwd2, "short");
        newPassword.findViewById(R.id.reminder_new_btn_ok).performClick();
        waitForToast("Password is too weak");
        type(newPassword, R.id.reminder_new_pwd1, "newsecret9");
        type(newPassword, R.id.reminder_new_pwd2, "newsecret9");
        newPassword.findViewById(R.id.reminder_new_btn_ok).performClick();
        // A good password returns RESULT_OK and starts the splash again.
        SplashActivity splash = TestSupport.startNext(SplashActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(newPassword).getResultCode());

        // the next log in, with the login and the new password the app filled in
        TestSupport.waitUntil(() -> splash.findViewById(R.id.login_btn).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.login_btn).performClick();
        loginScreen = TestSupport.startNext(LoginMainActivity.class);
        // The login screen comes already filled with the login and the new password.
        assertEquals(login, ((TextView) loginScreen.findViewById(R.id.user_login)).getText().toString());
        assertEquals("newsecret9", ((TextView) loginScreen.findViewById(R.id.user_password)).getText().toString());
        loginScreen.findViewById(R.id.login_auth_btn_ok).performClick();
        TestSupport.startNext(SplashActivity.class);
        TestSupport.startNext(UserHomeActivity.class);
        assertEquals(login, LPApplication.getInstance().getAccountService().getUser().login);
    }

    @Test
    public void loginAndCodeMistakesAreToldAndANewCodeCanBeAskedAfterTheCountdown() {
        String login = newAccount();
        PasswordReminderMainActivity main = Robolectric.buildActivity(PasswordReminderMainActivity.class).setup().get();
        // An empty login gives the enter-login toast and nothing starts.
        type(main, R.id.reminder_login, "");
        main.findViewById(R.id.send_password_button).performClick();
        waitForToast(R.string.str_enter_login_email_or_phone);
        type(main, R.id.reminder_login, "nobody@test.example");
        main.findViewById(R.id.send_password_button).performClick();
        // An unknown login gets the "No user with this login" message.
        waitForToast("No user with this login");

        type(main, R.id.reminder_login, login);
        main.findViewById(R.id.send_password_button).performClick();
        PasswordReminderNextActivity next = TestSupport.startNext(PasswordReminderNextActivity.class);
        // A code of "12" gets the enter-code message, not the wrong-code one.
        type(next, R.id.reminder_next_code, "12");
        next.findViewById(R.id.reminder_next_btn_ok).performClick();
        waitForToast(R.string.str_reminder_enter_code);

        TextView resend = next.findViewById(R.id.send_new_code);
        // Resend pressed right away starts nothing while the countdown runs.
        resend.performClick();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // After 61 seconds on the main looper's clock, resend opens the code screen again for the
        // same login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        resend.performClick();
        PasswordReminderNextActivity again = TestSupport.startNext(PasswordReminderNextActivity.class);
        assertEquals(login, ((TextView) again.findViewById(R.id.reminder_next_login)).getText().toString());

        String code = TestSupport.server().getReminderCode(login);
        // A wrong code made by raising the first digit by one modulo 10, e.g. "4821" becomes
        // "5821" and "9..." becomes "0..."; the other digits stay, so only that digit differs.
        type(again, R.id.reminder_next_code, (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        again.findViewById(R.id.reminder_next_btn_ok).performClick();
        waitForToast(R.string.str_reminder_wrong_code);
        // After the wrong-code toast the screen finishes itself.
        TestSupport.waitUntil(again::isFinishing);
    }

    // the first step passes no login when the server's answer lacks it
    @Test
    public void resendWithoutALoginAsksForOne() {
        PasswordReminderNextActivity next = open(PasswordReminderNextActivity.class, null);
        // Waits past the countdown so resend is allowed; with no login it asks for one instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        next.findViewById(R.id.send_new_code).performClick();
        waitForToast(R.string.str_enter_login_email_or_phone);
    }

    @Test
    public void newPasswordFieldsMustBeFilledAndMatchAndBackLogsOut() {
        PasswordReminderNewActivity screen = open(PasswordReminderNewActivity.class, "someone@test.example");
        // The checks run in order: first field empty, second field empty, the two fields differ;
        // each shows its own toast at once, so it is read without waiting.
        screen.findViewById(R.id.reminder_new_btn_ok).performClick();
        assertEquals(screen.getString(R.string.err_registration_pass_not_specified), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.reminder_new_pwd1, "newsecret9");
        screen.findViewById(R.id.reminder_new_btn_ok).performClick();
        assertEquals(screen.getString(R.string.err_registration_pass_verify_not_specified), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.reminder_new_pwd2, "newsecret8");
        screen.findViewById(R.id.reminder_new_btn_ok).performClick();
        assertEquals(screen.getString(R.string.err_new_password), ShadowToast.getTextOfLatestToast());

        // Back from this screen starts the login screen and finishes this one.
        screen.onBackPressed();
        TestSupport.startNext(LoginMainActivity.class);
        assertTrue(screen.isFinishing());
    }
}
