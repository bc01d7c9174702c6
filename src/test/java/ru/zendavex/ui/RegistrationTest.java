/*
 * Drives registration end to end under Robolectric, from the launcher's registration button
 * through the three steps to the home screen, then reads the account back from the server to check
 * what was stored. The helpers run the steps in order: openStep1 clicks through the splash,
 * typeEmail moves focus so the screen checks the address, and openStep3 fills steps 1 and 2 and
 * returns the third. All tests share the server through TestSupport, so each account gets a fresh
 * login from newLogin. The captcha switch is turned off again in finally blocks so that later
 * tests start without it.
 */
package ru.zendavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.google.android.material.textfield.TextInputLayout;
import com.wonder.dating.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPCookieManager;

/** Jobs 23-26: registration steps 1-3, the captcha and the city fallback, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Counter appended to every generated login, so two logins made on the same clock reading
     * still differ.
     */
    private static int seq;

    private static String newLogin() {
        return "reg" + System.nanoTime() % 1000000000L + "-" + (++seq) + "@test.example";
    }

    /**
     * Reads a private field by reflection, such as isValidEmail or captchaToken; getDeclaredField
     * looks only at the object's own class, and any reflection failure becomes an unchecked
     * IllegalStateException, so the lambdas passed to waitUntil can call it.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Form fields are TextInputLayout wrappers: callers use getEditText() to type and getError()
     * to read the message shown under the field.
     */
    private static TextInputLayout input(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Resolves the string resource first, then polls with waitUntil rather than checking once, so
     * a toast that appears some time after the click still counts.
     */
    private static void waitForToast(int text) {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        TestSupport.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Moves the main looper's clock forward by ms milliseconds, running any delayed main-thread
     * messages that fall due within that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Launches the splash screen, clicks its registration button and returns the step-1 activity
     * that TestSupport.startNext gives for the started intent.
     */
    private static CreateUserMasterActivity1 openStep1() {
        TestSupport.launch().findViewById(R.id.registration_btn).performClick();
        return TestSupport.startNext(CreateUserMasterActivity1.class);
    }

    /** Types the e-mail and moves on to the password field, which checks the e-mail with the server. */
    private static void typeEmail(CreateUserMasterActivity1 s1, String login) {
        EditText email = input(s1, R.id.user_login).getEditText();
        // The e-mail field takes focus before its text is set, so the focus move on the next line
        // counts as leaving it; setting the text alone leaves the address unchecked, as the third
        // test relies on.
        email.requestFocus();
        email.setText(login);
        input(s1, R.id.user_password).getEditText().requestFocus();
    }

    /** Steps 1 and 2: name, e-mail, password, then the age and the lesbian orientation. */
    private static CreateUserMasterActivity3 openStep3(String login, String age) {
        CreateUserMasterActivity1 s1 = openStep1();
        input(s1, R.id.user_name).getEditText().setText("Tess");
        typeEmail(s1, login);
        // Waits for the screen's isValidEmail flag after the focus change, before filling the
        // password and pressing next.
        TestSupport.waitUntil(() -> (Boolean) field(s1, "isValidEmail"));
        input(s1, R.id.user_password).getEditText().setText("secret123");
        s1.findViewById(R.id.next_button).performClick();
        CreateUserMasterActivity2 s2 = TestSupport.startNext(CreateUserMasterActivity2.class);
        ((EditText) s2.findViewById(R.id.user_age)).setText(age);
        // This orientation is read back as orient "3" in the "me" block, and serverRefusals passes
        // the same choice as sexpref 3.
        s2.findViewById(R.id.orientation_lesbian).performClick();
        s2.findViewById(R.id.next_button).performClick();
        return TestSupport.startNext(CreateUserMasterActivity3.class);
    }

    private static Location position(double lat, double lon) {
        // A location with only latitude and longitude set; tests feed it to the app's geolocation
        // listener so the last step has coordinates.
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** The user as the server now holds it. */
    private static User reload() {
        AccountService service = LPApplication.getInstance().getAccountService();
        // A failed reload stops the test here instead of going on to read getUser.
        assertTrue(service.initUser().ok);
        return service.getUser();
    }

    private static String attr(User u, String block, String name) {
        // Looks up one attribute of one block in the user's block map, e.g. block "meet" and name
        // "m_bage".
        return u.getBlocksMap().get(block).getAttribut(name).getValue();
    }

    @Test
    public void newUserRegistersInThreeStepsAndReachesHome() {
        String login = newLogin();
        CreateUserMasterActivity3 s3 = openStep3(login, "25");
        // Coordinates near Moscow go to the geolocation before finishing; in the last test a point
        // the server maps to no city leads to the city chooser instead.
        LPApplication.getInstance().getGeoLocation().onLocationChanged(position(55.75, 37.62));
        // Finish stays disabled until a purpose of meeting is chosen; relationship_button is that
        // choice and reads back as m_purp_new "2".
        assertFalse(s3.findViewById(R.id.finish_button).isEnabled());
        s3.findViewById(R.id.relationship_button).performClick();
        assertTrue(s3.findViewById(R.id.finish_button).isEnabled());
        s3.findViewById(R.id.finish_button).performClick();
        TestSupport.startNext(UserHomeActivity.class);
        // Step 3 has set result code 1 on itself by the time home opens.
        assertEquals(1, shadowOf(s3).getResultCode());

        User u = reload();
        assertEquals(login, u.login);
        assertEquals("Tess", u.name);
        assertEquals("25", u.getAge());
        assertEquals("3", attr(u, "me", "orient"));
        assertEquals("2", attr(u, "meet", "m_purp_new"));
        // No screen asks for an age range; these are the bounds the account ends up with after
        // this path.
        assertEquals("18", attr(u, "meet", "m_bage"));
        assertEquals("80", attr(u, "meet", "m_tage"));
    }

    @Test
    public void stepOneShowsFieldErrorsAndGoesOnOnceTheyAreMended() {
        CreateUserMasterActivity1 s1 = openStep1();
        // With every field empty, next starts disabled.
        assertFalse(s1.findViewById(R.id.next_button).isEnabled());
        input(s1, R.id.user_name).getEditText().setText("Tess");
        input(s1, R.id.user_password).getEditText().setText("12345678");
        // Next enables once the fields hold text, but clicking it with this address shows the
        // not-valid error on the e-mail field and stays on step 1.
        typeEmail(s1, "tess@mail");
        assertTrue(s1.findViewById(R.id.next_button).isEnabled());
        s1.findViewById(R.id.next_button).performClick();
        assertEquals(s1.getString(R.string.err_registration_email_not_valid), input(s1, R.id.user_login).getError());

        // A seeded address that already has an account; its error text appears only after the
        // check started by the focus change returns, hence the wait.
        typeEmail(s1, "anna@seed.example");
        TestSupport.waitUntil(() -> "This e-mail is already registered".equals(String.valueOf(input(s1, R.id.user_login).getError())));

        typeEmail(s1, newLogin());
        TestSupport.waitUntil(() -> (Boolean) field(s1, "isValidEmail"));
        // Lets delayed main-thread work from the last edits run before the click.
        idle(600);
        s1.findViewById(R.id.next_button).performClick();
        // The password is judged only at the click: "12345678" gets the too-weak error on the
        // password field, and it arrives later, hence waitUntil.
        TestSupport.waitUntil(() -> s1.getString(R.string.str_error_password_too_weak).equals(String.valueOf(input(s1, R.id.user_password).getError())));

        idle(600);
        input(s1, R.id.user_password).getEditText().setText("secret123");
        // After a new password the button may take time to enable again, so the test polls for it.
        TestSupport.waitUntil(s1.findViewById(R.id.next_button)::isEnabled);
        s1.findViewById(R.id.next_button).performClick();
        TestSupport.startNext(CreateUserMasterActivity2.class);
    }

    @Test
    public void stepOneGoesOnOnlyWithANameAndWithTheEmailTheServerApprovedAsSent() {
        CreateUserMasterActivity1 s1 = openStep1();
        EditText email = input(s1, R.id.user_login).getEditText();
        input(s1, R.id.user_name).getEditText().setText("Tess");
        input(s1, R.id.user_password).getEditText().setText("secret123");
        email.setText(newLogin()); // the field is not left, so not checked before the click
        s1.findViewById(R.id.next_button).performClick();
        // A free but unchecked address is accepted at the click, so step 2 opens.
        TestSupport.startNext(CreateUserMasterActivity2.class);

        idle(600);
        // s1 stays live after step 2 started, so the test edits the same screen again, now with a
        // taken address.
        email.setText("anna@seed.example");
        s1.findViewById(R.id.next_button).performClick();
        TestSupport.waitUntil(() -> "This e-mail is already registered".equals(String.valueOf(input(s1, R.id.user_login).getError())));
        // Lets pending work finish so that a late start of step 2 would show up in the null check
        // below.
        TestSupport.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        idle(600);
        email.setText(newLogin());
        // A name made of one space is treated as missing and blocks the step like an empty one.
        input(s1, R.id.user_name).getEditText().setText(" ");
        s1.findViewById(R.id.next_button).performClick();
        assertEquals(s1.getString(R.string.err_registration_name_not_specified), input(s1, R.id.user_name).getError());
        TestSupport.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void serverRefusalsReachTheirMessages() {
        TestSupport.server();
        // Step 2 is built directly with the extras step 1 would pass: nick, login and pwd.
        Intent young = new Intent(RuntimeEnvironment.getApplication(), CreateUserMasterActivity2.class)
                .putExtra("nick", "Tess").putExtra("login", newLogin()).putExtra("pwd", "secret123");
        CreateUserMasterActivity2 s2 = Robolectric.buildActivity(CreateUserMasterActivity2.class, young).setup().get();
        EditText age = s2.findViewById(R.id.user_age);
        // Age 17 is refused on the screen itself, so no next activity starts.
        age.setText("17");
        s2.findViewById(R.id.orientation_lesbian).performClick();
        s2.findViewById(R.id.next_button).performClick();
        assertEquals(s2.getString(R.string.err_registration_wrong_year), age.getError());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // the server refuses the birthday of age 17 too
        young.setClass(s2, CreateUserMasterActivity3.class).putExtra("birthday", "1/1/" + (java.time.Year.now().getValue() - 17)).putExtra("sexpref", 3);
        CreateUserMasterActivity3 s3 = Robolectric.buildActivity(CreateUserMasterActivity3.class, young).setup().get();
        // new_friends_button is the purpose choice here, which enables finish.
        s3.findViewById(R.id.new_friends_button).performClick();
        s3.findViewById(R.id.finish_button).performClick();
        waitForToast(R.string.err_registration_wrong_year);

        // A login that already has an account, so the server refuses it and step 3 stays open.
        Intent taken = new Intent(RuntimeEnvironment.getApplication(), CreateUserMasterActivity3.class)
                .putExtra("birthday", "1/1/1995").putExtra("nick", "Tess").putExtra("login", "anna@seed.example")
                .putExtra("pwd", "secret123").putExtra("sexpref", 3);
        s3 = Robolectric.buildActivity(CreateUserMasterActivity3.class, taken).setup().get();
        s3.findViewById(R.id.new_friends_button).performClick();
        s3.findViewById(R.id.finish_button).performClick();
        waitForToast(R.string.err_registration_user_exists);
        assertFalse(s3.isFinishing());
    }

    @Test
    public void captchaIsAskedOnTheLastStepAndItsCodeLetsTheAccountBeCreated() {
        String login = newLogin();
        CreateUserMasterActivity3 s3 = openStep3(login, "30");
        LPApplication.getInstance().getGeoLocation().onLocationChanged(position(55.75, 37.62));
        // The captcha is switched on only after step 3 opens, so the earlier steps run as usual;
        // the finally block turns it off even when an assertion fails.
        TestSupport.server().setRegistrationCaptcha(true);
        try {
            s3.findViewById(R.id.relationship_button).performClick();
            s3.findViewById(R.id.finish_button).performClick();
            // The captcha is shown as a popup kept in LPApplication.currentPopupWindow, which is
            // where the test reaches it.
            TestSupport.waitUntil(() -> LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.isShowing());
            PopupWindow popup = LPApplication.currentPopupWindow;
            EditText code = popup.getContentView().findViewById(R.id.activity_captcha_code);
            // Waits until the code field is enabled before typing into it.
            TestSupport.waitUntil(code::isEnabled);
            code.setText("12");
            // A two-character code leaves OK disabled.
            assertFalse(popup.getContentView().findViewById(R.id.activity_captcha_btn_ok).isEnabled());
            // The right code comes from the server for the token the activity holds in
            // captchaToken; with it OK enables.
            code.setText(TestSupport.server().getCaptchaCode((String) field(s3, "captchaToken")));
            assertTrue(popup.getContentView().findViewById(R.id.activity_captcha_btn_ok).isEnabled());
            popup.getContentView().findViewById(R.id.activity_captcha_btn_ok).performClick();
            TestSupport.startNext(UserHomeActivity.class);
        } finally {
            TestSupport.server().setRegistrationCaptcha(false);
        }
        assertEquals(login, reload().login);
    }

    @Test
    public void whereTheServerKnowsNoCityTheUserChoosesOne() throws Exception {
        String login = newLogin();
        CreateUserMasterActivity3 s3 = openStep3(login, "28");
        // A position for which the server knows no city, so finish opens the city chooser instead
        // of home.
        LPApplication.getInstance().getGeoLocation().onLocationChanged(position(0, -30));
        s3.findViewById(R.id.relationship_button).performClick();
        s3.findViewById(R.id.finish_button).performClick();
        CreateUserLocationActivity city = TestSupport.startNext(CreateUserLocationActivity.class);
        idle(200);
        city.findViewById(R.id.login_enter_location_btn_ok).performClick();
        // OK with an empty city field gives the location-not-specified toast.
        waitForToast(R.string.err_registration_location_not_specified);

        AutoCompleteTextView location = city.findViewById(R.id.location);
        // A partial name; after the idle the suggestion adapter fills, and the test waits for at
        // least one entry.
        location.setText("Mosc");
        idle(800);
        TestSupport.waitUntil(() -> location.getAdapter().getCount() > 0);
        location.showDropDown(); // as the platform does once filtered, in a window with focus
        // Reaches AutoCompleteTextView's private mPopup so the first row of the drop-down can be
        // clicked as a user would tap it.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListPopupWindow offered = (ListPopupWindow) popup.get(location);
        TestSupport.waitUntil(() -> offered.getListView().getChildCount() > 0);
        offered.performItemClick(0);
        // Choosing the first row fills the field with "Moscow, Russia"; the account later reads
        // back cityId 4400.
        TestSupport.waitUntil(() -> "Moscow, Russia".equals(location.getText().toString()));
        // The captcha is on for this first OK only, so that attempt fails; the test waits for a
        // log under the tag FlurryAgent starting with IPHONEREG.
        TestSupport.server().setRegistrationCaptcha(true);
        try {
            city.findViewById(R.id.login_enter_location_btn_ok).performClick();
            TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.startsWith("IPHONEREG")));
        } finally {
            TestSupport.server().setRegistrationCaptcha(false);
        }
        // the failed attempt goes to analytics with nothing derived from the password
        assertFalse(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.contains("iphone=")));
        // With the captcha off again, a second OK completes registration.
        city.findViewById(R.id.login_enter_location_btn_ok).performClick();
        TestSupport.startNext(UserHomeActivity.class);

        User u = reload();
        assertEquals(login, u.login);
        assertEquals(4400, u.cityId);
        assertEquals("3", attr(u, "me", "orient"));

        // the next start goes straight to the home screen, in the saved session
        String session = LPCookieManager.getInstance().currSession;
        TestSupport.restart(null);
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        TestSupport.startNext(UserHomeActivity.class);
        // The session cookie after the restart equals the session saved before it.
        assertEquals(session, LPCookieManager.getInstance().getCookie("ext_session").getValue());
    }
}
