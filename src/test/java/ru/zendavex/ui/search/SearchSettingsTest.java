/*
 * Checks the dating search settings end to end under Robolectric by tapping real views, not by
 * calling the settings code. Each test logs in, waits for the dating game's first search and opens
 * the settings from its expand button. It then changes a value and saves through the activity's
 * menu, and checks either the cards of the next load or the preferences written to the
 * "searchData" and "searchTabData_2" files. Helpers poll the static UserHomeActivity.fragment to
 * learn which screen is on top, so they must run in screen order: shown or cards on the dating
 * screen, openSettings from it, done while the settings are open.
 */
package ru.zendavex.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.wonder.dating.R;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.zendavex.TestSupport;
import ru.zendavex.adapter.DatingFlingViewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.search.MeetingManager;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.UserHomeActivity;
import standin.Paid;

/** Jobs 80-82: search settings, a search location anywhere, the premium filters. */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingsTest {

    /** One account of this class's own (Moscow, lesbian, looking for a relationship, 30). */
    private static String login;

    /**
     * The activity returned by the latest login; done clicks its save menu item, and the premium
     * test recreates it.
     */
    private UserHomeActivity home;

    @Test
    public void ageAndOrientationSavedInSettingsDriveTheNextDatingLoad() {
        start();
        // The first load must already hold the account that the later change removes, so the
        // negative check after saving shows the new settings took effect.
        assertTrue(logins(cards()).contains("anna@seed.example"));
        SearchSettingsFragment settings = openSettings();
        View root = settings.getView();
        assertEquals("18", text(root, R.id.txt_age_from_value));
        // Only the upper thumb moves; the lower bound stays at the 18 asserted just above.
        dragMaxAge(root, "30");
        root.findViewById(R.id.bisexual_orientation_button).performClick();
        done();

        List<OtherUser> shown = cards();
        List<String> logins = logins(shown);
        assertTrue(logins.contains("maria@seed.example"));
        assertFalse(logins.contains("anna@seed.example"));
        for (OtherUser u : shown) {
            // Every card, not only the named ones, must fall in the inclusive range 18 to 30.
            assertTrue(u.login + " " + u.age, u.age >= 18 && u.age <= 30);
        }
        // saved under this login: the screen shows them again
        root = openSettings().getView();
        // A freshly opened settings screen reads its values back from the preferences, so seeing
        // 30 here shows the save was stored for this login and not merely left in the old view.
        assertEquals("30", text(root, R.id.txt_age_to_value));
    }

    @Test
    public void theMeetingManagerReadsSettingsUnderThePrefixSetOnIt() {
        // The manager is built directly, outside any activity, and is given only a user.
        MeetingManager manager = new MeetingManager(new User("prefix@test.example"), null);
        LPApplication.getInstance().getSharedPreferences("searchData", 0).edit().putInt("meeting_prefix@test.example_bage", 25).commit();
        manager.setSearchPrefix("meeting");
        // The prefix must be set before this call, because the preferences are read under whatever
        // prefix is set at that moment.
        manager.initSearchPreferences(false);
        assertEquals(25, manager.startAge);
    }

    @Test
    public void purposeAndOrientationTappedInTurnAreSavedAsLastTappedPastTheLocationPicker() {
        // A freshly registered account is used instead of the shared login, so these taps start
        // from registration defaults and do not change the settings the other tests rely on.
        home = TestSupport.logIn(register(), "password1");
        shown();
        View root = openSettings().getView();
        // Each group is tapped one, other, one again, so only the last tap of each group should
        // remain; the asserts below expect purpose 1 and orientation 3 for those last taps.
        for (int id : new int[]{R.id.new_friends_button, R.id.relationship_button, R.id.new_friends_button,
                R.id.lesbian_orientation_button, R.id.bisexual_orientation_button, R.id.lesbian_orientation_button}) {
            root.findViewById(id).performClick();
        }
        // Leaving for the location picker and coming back before saving checks that the taps
        // survive another fragment replacing the settings screen.
        root.findViewById(R.id.choose_location_container).performClick();
        TestSupport.waitUntil(() -> UserHomeActivity.fragment instanceof SearchWorldwideFragment);
        home.onBackPressed();
        done();
        // Dating settings are stored under "dating_" plus the login, followed by a field suffix
        // such as "_searchPurp".
        String key = "dating_" + LPApplication.getInstance().getAccountService().getUser().login;
        assertEquals(1, LPApplication.getInstance().getSharedPreferences("searchData", 0).getInt(key + "_searchPurp", -1));
        assertEquals(3, LPApplication.getInstance().getSharedPreferences("searchData", 0).getInt(key + "_orientation", -1));
    }

    @Test
    public void aLocationChosenAnywhereIsSearchedIn() {
        start();
        shown();
        View settingsRoot = openSettings().getView();
        settingsRoot.findViewById(R.id.choose_location_container).performClick();
        // The view is awaited as well, because the fragment can already be on top before its view
        // has been created.
        TestSupport.waitUntil(() -> UserHomeActivity.fragment instanceof SearchWorldwideFragment
                && ((SearchWorldwideFragment) UserHomeActivity.fragment).getView() != null);
        AutoCompleteTextView input = UserHomeActivity.fragment.getView().findViewById(R.id.worldwide_auto_complete);

        // fewer than 3 characters: the built-in cities, no server request
        List<String> offered = type(input, "Ка");
        // The helper returns only once the first offer starts with the typed text, ignoring case,
        // so this check is on the list that belongs to "Ка".
        assertTrue(offered.toString(), offered.get(0).startsWith("Казань"));
        offered = type(input, "Sai");
        assertTrue(offered.toString(), offered.contains("Saint Petersburg, Russia"));
        // another word pasted whole: its own places, not the last word's
        assertEquals("Kazan, Russia", type(input, "Kazan").get(0));
        // The word is typed again so that the popup's rows hold the offers for "Sai"; the index
        // found in that list is used both as the child and as the position of the click.
        offered = type(input, "Sai");
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        int row = offered.indexOf("Saint Petersburg, Russia");
        list.performItemClick(list.getChildAt(row), row, row);
        // Picking a place returns to the settings; settingsRoot is the view kept from before, so
        // the label check shows that the same screen was updated.
        TestSupport.waitUntil(() -> UserHomeActivity.fragment instanceof SearchSettingsFragment);
        assertEquals("Saint Petersburg, Russia", text(settingsRoot, R.id.choose_location_text_view));
        done();

        // After saving, only accounts from the chosen place appear; the two seeded accounts that
        // matched the profile's own search are gone.
        List<String> logins = logins(cards());
        assertTrue(logins.contains("olga@seed.example"));
        assertFalse(logins.contains("anna@seed.example"));
        assertFalse(logins.contains("maria@seed.example"));
    }

    @Test
    public void nearMeSearchesTheProfileCityAndDropsTheChosenPlace() {
        start();
        shown();
        SearchSettingsFragment settings = openSettings();
        View root = settings.getView();
        View choose = root.findViewById(R.id.choose_location_container);
        assertEquals(View.VISIBLE, choose.getVisibility());
        // A chosen place is planted under the location key so the test can see the near-me toggle
        // remove it.
        String key = "dating_" + login + "_locationText";
        LPApplication.getInstance().getSharedPreferences("searchData", 0).edit().putString(key, "Kazan, Russia").commit();
        // One tap on near-me turns the worldwide toggle off, hides the location chooser and
        // deletes the stored place, all before anything is saved.
        root.findViewById(R.id.toggle_nearme).performClick();
        assertFalse(((android.widget.CompoundButton) root.findViewById(R.id.worldwide_toggle)).isChecked());
        assertEquals(View.GONE, choose.getVisibility());
        assertFalse(LPApplication.getInstance().getSharedPreferences("searchData", 0).contains(key));
        done();

        List<OtherUser> shown = cards();
        assertTrue(logins(shown).contains("maria@seed.example"));
        for (OtherUser u : shown) {
            // Every card must carry city 4400, the same city value that register sends for the
            // account.
            assertEquals(u.login, 4400, u.cityId);
        }
    }

    @Test
    public void premiumFiltersOfferPremiumToAUserWithout() {
        start();
        shown();
        View root = openSettings().getView();
        // For an account without premium, tapping a premium filter opens the buy popup instead of
        // storing the choice.
        ToggleButton feminine = filter(root, "Feminine");
        feminine.performClick();
        PopupWindow popup = buyPopup();
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.buy_premium_page_payment_method_pay_from_phone)
                .getVisibility());
        // Nothing is stored under the appearance key, so the refused tap leaves no filter behind.
        assertFalse(LPApplication.getInstance().getSharedPreferences("searchTabData_2", 0)
                .contains("dating_" + login + "_appear"));
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
    }

    @Test
    public void premiumFiltersOfAPremiumUserAreSentWithTheSearch() throws Exception {
        // a seeded account made premium; only its local settings change
        Paid.make(TestSupport.server(), "maria@seed.example");
        // The premium account logs in only after it has been made premium, so the session starts
        // with premium active.
        home = TestSupport.logIn("maria@seed.example", "password1");
        shown();
        View root = openSettings().getView();
        filter(root, "Feminine").performClick();
        // The appearance filter is saved at once on tapping, as keys each followed by ";"; one tap
        // on Feminine gives "1;".
        assertEquals("1;", LPApplication.getInstance().getSharedPreferences("searchTabData_2", 0)
                .getString("dating_maria@seed.example_appear", ""));
        filter(root, "Tomboy").performClick();
        filter(root, "Butch").performClick();
        // The warning toast may be posted after the click, so it is polled for rather than read at
        // once.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(LPApplication.getInstance().getString(R.string.str_search_warning), ShadowToast.getTextOfLatestToast());
        // Tapping the same two toggles again turns them off, leaving only Feminine in the search
        // that is saved next.
        filter(root, "Tomboy").performClick();
        filter(root, "Butch").performClick();
        done();

        // With the appearance filter sent, one seeded account still matches and two no longer do.
        List<String> logins = logins(cards());
        assertTrue(logins.contains("anna@seed.example"));
        assertFalse(logins.contains("olga@seed.example"));
        assertFalse(logins.contains("kate@seed.example"));

        // keys whose digits overlap are told apart (11, then 1), also on the screen the system makes again
        root = openSettings().getView();
        filter(root, "Questioning").performClick();
        filter(root, "Cis woman").performClick();
        // The stored string keeps tap order, so the two keys can be told apart even though one is
        // a prefix of the other.
        assertEquals("11;1;", LPApplication.getInstance().getSharedPreferences("searchTabData_2", 0)
                .getString("dating_maria@seed.example_identity", ""));
        // The activity is copied into a final local so the wait condition can compare it with the
        // instance created after recreate.
        UserHomeActivity before = home;
        before.recreate();
        TestSupport.waitUntil(() -> UserHomeActivity.getInstance() != before
                && UserHomeActivity.fragment instanceof SearchSettingsFragment && UserHomeActivity.fragment.getView() != null);
        // The toggle on the rebuilt screen is checked only if the choice was restored from the
        // preferences.
        assertTrue(filter(UserHomeActivity.fragment.getView(), "Questioning").isChecked());
    }

    // ---- helpers

    private void start() {
        // The account is registered on the first call and reused by later calls for as long as the
        // static field holds it.
        if (login == null) {
            login = register();
        }
        home = TestSupport.logIn(login, "password1");
    }

    /** The cards of the dating game, once some have come. */
    private static List<OtherUser> cards() {
        // The adapter is polled until it holds at least one card.
        SwipeFlingAdapterView fling = shown().findViewById(R.id.dating_fling_view_container);
        TestSupport.waitUntil(() -> fling.getAdapter().getCount() > 0);
        // The items are copied into a new list, so later loads that change the adapter do not
        // change the list returned here.
        return new ArrayList<>(((DatingFlingViewAdapter) fling.getAdapter()).getItems());
    }

    /** The dating game once its first search has ended (with cards, or asking to change the settings). */
    private static View shown() {
        // The wait has two stages: first the dating fragment and its view, then a search result
        // shown either as the card buttons or as the empty-result container.
        TestSupport.waitUntil(() -> UserHomeActivity.fragment instanceof DatingsFragment
                && UserHomeActivity.fragment.getView() != null);
        View root = UserHomeActivity.fragment.getView();
        TestSupport.waitUntil(() -> root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).getVisibility() == View.VISIBLE
                || root.findViewById(R.id.girls_are_over_container).getVisibility() == View.VISIBLE);
        return root;
    }

    private static List<String> logins(List<OtherUser> users) {
        List<String> logins = new ArrayList<>();
        for (OtherUser u : users) {
            logins.add(u.login);
        }
        return logins;
    }

    private static SearchSettingsFragment openSettings() {
        // The expand button is looked up on the screen currently on top, so this only works while
        // the dating game is shown.
        UserHomeActivity.fragment.getView().findViewById(R.id.expand_button).performClick();
        TestSupport.waitUntil(() -> UserHomeActivity.fragment instanceof SearchSettingsFragment
                && UserHomeActivity.fragment.getView() != null);
        return (SearchSettingsFragment) UserHomeActivity.fragment;
    }

    private void done() {
        // Saving goes through the activity's options menu; the wait ends once the dating screen is
        // back on top.
        shadowOf(home).clickMenuItem(SearchSettingsFragment.MENU_ID_SAVE_PROFILE);
        TestSupport.waitUntil(() -> UserHomeActivity.fragment instanceof DatingsFragment);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Drags the upper thumb of the age bar leftwards until the upper label shows the age. */
    private static void dragMaxAge(View root, String age) {
        ViewGroup pickers = root.findViewById(R.id.age_pickers_layout);
        // The age bar is taken as the last child of the pickers layout.
        View bar = pickers.getChildAt(pickers.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        // The drag starts one pixel inside the right edge at mid-height, where the upper thumb
        // sits when the upper age is at its largest.
        float x = bar.getWidth() - 1;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each move goes one pixel left until the label reads the wanted age or x reaches 0. For
        // example, a bar 500 wide starts at 499 and stops at the first pixel whose label equals
        // the age.
        while (!age.equals(text(root, R.id.txt_age_to_value)) && x > 0) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, --x, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // If the loop ran down to x 0 without meeting the age, this assert fails.
        assertEquals(age, text(root, R.id.txt_age_to_value));
    }

    /** Types into the location field and returns what the drop-down then offers. */
    private static List<String> type(AutoCompleteTextView input, String text) {
        // the host shows the window and gives it the focus, as a device does (Robolectric leaves it hidden)
        ViewRootImpl window = input.getRootView().getViewRootImpl();
        // handleAppVisibility is not public, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(window, "handleAppVisibility", ClassParameter.from(boolean.class, true));
        ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        // Idling runs the work posted by the visibility and focus changes before any text is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        input.requestFocus();
        input.setText(text);
        // Advancing the main looper by a second lets delayed work posted by the text change run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> offered = new ArrayList<>();
        TestSupport.waitUntil(() -> {
            // The list is cleared on every poll, so a stale drop-down from the previous word never
            // counts as the answer.
            offered.clear();
            for (int i = 0; i < input.getAdapter().getCount(); i++) {
                offered.add(input.getAdapter().getItem(i).toString());
            }
            return input.isPopupShowing() && !offered.isEmpty()
                    && offered.get(0).toLowerCase().startsWith(text.toLowerCase());
        });
        return offered;
    }

    /** A toggle of the premium filters' tabs (appearance, identity, children). */
    private static ToggleButton filter(View root, String label) {
        ViewGroup pages = root.findViewById(R.id.viewpager);
        for (int p = 0; p < pages.getChildCount(); p++) {
            ViewGroup flow = pages.getChildAt(p).findViewById(R.id.flowLayout);
            // Every page of the pager must contain a flow layout; a page without one fails here.
            assertNotNull(flow);
            for (int i = 0; i < flow.getChildCount(); i++) {
                ToggleButton b = (ToggleButton) flow.getChildAt(i);
                // Labels are matched by exact text, and every child of a flow layout is taken to
                // be a toggle button.
                if (label.contentEquals(b.getText())) {
                    return b;
                }
            }
        }
        throw new AssertionError("no filter " + label);
    }

    private static PopupWindow buyPopup() {
        TestSupport.waitUntil(() -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Only a popup that is showing and contains the buy-premium root counts, so other
            // popups such as the location drop-down are passed over.
            return p != null && p.isShowing() && p.getContentView().findViewById(R.id.buy_premium_popup_root) != null;
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A new account on the stand-in server, sent as the app's registration sends it. */
    private static String register() {
        // Registration data is sent as alternating key and value strings. The login is made unique
        // with nanoTime, and the birth year is counted back from the current year so the account's
        // age does not drift over time.
        return new TestSupport.Account().register("search" + System.nanoTime() + "@test.example", "pass", "password1", "name", "Sam",
                "birthday", "1/1/" + (LocalDate.now().getYear() - 31), "orient", "3", "sex", "2", "spol", "2", "city", "4400",
                "m_purp", "2").login;
    }
}
