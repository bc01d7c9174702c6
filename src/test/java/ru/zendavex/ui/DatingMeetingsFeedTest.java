/*
 * Drives the dating card game, the meetings screen and the event feed of UserHomeActivity under
 * Robolectric, against users that the nested Member class creates through the server's HTTP API.
 * Each test first builds server-side state with Member calls, such as registering, liking, and
 * creating or joining meetings. It then logs in through TestSupport, opens a screen from the
 * bottom menu and polls with TestSupport.waitUntil until the asynchronous loads show. The static
 * cards field is set by play and read by topCard and cardNames, so those helpers need play to have
 * run first in the same test. A test that synchronizes on store() holds the server back, so it can
 * act on the UI before any reply lands.
 */
package ru.zendavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.wonder.dating.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Constants;
import ru.zendavex.utill.Settings;
import standin.Paid;

/**
 * Jobs 30-40: the dating cards, meetings and the event feed, for users made here against the stand-in
 * server. Each test gives its users a city, orientation and purpose of its own, so that other tests'
 * users stay out of its lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DatingMeetingsFeedTest {

    /**
     * City ids sent as the account's city field and saved into the search filters; the tests
     * spread their users over these cities to keep each list to its own users.
     */
    private static final int LONDON = 618;
    private static final int VORONEZH = 3538;
    private static final int PERM = 4720;
    /**
     * Appended to every generated email together with System.nanoTime, so two members made with
     * the same name in one run still get distinct logins.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** Another member of the service, acting through the server's HTTP API as the app would. */
    private static final class Member extends TestSupport.Account {
        /**
         * The name given at registration, or null for a second session built from a login, which
         * registers nothing.
         */
        final String name;

        /** A new account with a profile photo when photo is set; me: pairs of the block "me". */
        Member(String name, int age, int city, int orient, int purpose, boolean photo, Object... me) throws Exception {
            this.name = name;
            // Going back one day more than age years puts this year's birthday already behind, so
            // the account is age years old and not on the edge of turning it today.
            LocalDate birth = LocalDate.now().minusYears(age).minusDays(1);
            // The parameters are alternating name/value strings; every account gets the password
            // password1, which the second-session constructor and TestSupport.logIn rely on. The
            // birthday is sent as day/month/year without zero padding.
            register(name.toLowerCase() + SEQ.incrementAndGet() + "." + System.nanoTime() + "@test.example", "pass", "password1",
                    "name", name, "city", String.valueOf(city), "orient", String.valueOf(orient), "m_purp", String.valueOf(purpose),
                    "birthday", birth.getDayOfMonth() + "/" + birth.getMonthValue() + "/" + birth.getYear());
            // The me pairs are shifted two places into a new array headed by "block", "me"; for
            // example {"identity", 9} becomes {"block", "me", "identity", 9}, which is then sent
            // to a-editblock and must return errno 0.
            if (me.length > 0) {
                Object[] q = new Object[me.length + 2];
                q[0] = "block";
                q[1] = "me";
                System.arraycopy(me, 0, q, 2, me.length);
                assertEquals(0, call("a-editblock/", q).getInt("errno"));
            }
            // The photo is uploaded after the profile edit, and only when asked for, so tests can
            // make members with no photo.
            if (photo) {
                photo();
            }
        }

        /** A second session of an existing account. */
        Member(String login) throws Exception {
            // Sets the login inherited from Account; a token is fetched first and the login must
            // answer errno 0, giving a separate session of the same account.
            this.login = login;
            this.name = null;
            call("a-token/");
            assertEquals(0, call("a-login/", "login", login, "pass", "password1").getInt("errno"));
        }

        /**
         * Turns each parameter into a string with String.valueOf so callers can pass ints inline,
         * then hands the alternating name/value strings to Account.call.
         */
        JSONObject call(String path, Object... params) {
            String[] nameValues = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                nameValues[i] = String.valueOf(params[i]);
            }
            return super.call(path, nameValues);
        }

        /**
         * Writes an 8x8 RGB image as PNG into memory for use as the upload.
         */
        void photo() throws Exception {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            // Builds the multipart body by hand: the boundary "b" declared in the content type
            // must match the "--b" opener and the "--b--" closer, and the CRLF pairs separate
            // headers, content and delimiters.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write("--b\r\nContent-Disposition: form-data; name=\"addfoto\"; filename=\"a.png\"\r\n\r\n".getBytes());
            body.write(png.toByteArray());
            body.write("\r\n--b--\r\n".getBytes());
            assertEquals(0, send("a-addfoto/", "multipart/form-data; boundary=b", body.toByteArray()).getInt("errno"));
        }

        /** Logins of a list of a-sympathy (3 viewers, 4 liked, 5 who like me, 6 mutual). */
        List<String> sympathy(int type) throws Exception {
            // Collects the login of each entry in the response's data array, keeping the server's
            // order.
            List<String> logins = new ArrayList<>();
            JSONArray data = call("a-sympathy/", "type", type).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                logins.add(data.getJSONObject(i).getString("login"));
            }
            return logins;
        }
    }

    /** Lets time pass on the main looper (animations, the 150 ms vote guard). */
    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs every task due in that span; the tests
        // use 400 ms after each vote so the guard and the card animation have both finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets a polled condition call the server and throw checked exceptions; any exception is
     * rethrown as an unchecked AssertionError so it fits the lambda that waitUntil takes.
     */
    private static void waitFor(Check check) {
        TestSupport.waitUntil(() -> {
            try {
                return check.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** The stand-in's state: while a test holds its lock, the server answers nothing. */
    private static Object store() throws Exception {
        // Reads the private store field of the server instance that TestSupport returns; tests
        // synchronize on the returned object's monitor.
        java.lang.reflect.Field store = standin.StandInServer.class.getDeclaredField("store");
        store.setAccessible(true);
        return store.get(TestSupport.server());
    }

    private static String text(View parent, int id) {
        // Assumes the id names a TextView inside parent; a missing view or one of another type
        // makes the cast or the call throw.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View screen() {
        // The current fragment's view, which is null until that fragment has created it.
        return UserHomeActivity.fragment.getView();
    }

    /**
     * True only when a profile fragment is current, has its view, and its header reads exactly
     * "name, age", for example "Face0, 31".
     */
    private static boolean profileOf(String nameAndAge) {
        return UserHomeActivity.fragment instanceof OtherUserProfileFragment && screen() != null
                && nameAndAge.equals(text(screen(), R.id.profile_header_name));
    }

    /**
     * The action is used as the child index in the bottom menu; the wait ends once a fragment of
     * the expected type is current and has a view.
     */
    private static void openMainScreen(UserHomeActivity home, int action, Class<?> type) {
        ((ViewGroup) home.bottomMenuView).getChildAt(action).performClick();
        TestSupport.waitUntil(() -> type.isInstance(UserHomeActivity.fragment) && UserHomeActivity.fragment.getView() != null);
    }

    // ---- D. dating game ----

    private static SwipeFlingAdapterView cards;

    /**
     * Saves the seeker's dating filters (age 30-40, London, the given gender identity) as the search
     * settings screen does, logs in and waits for the first cards.
     */
    private static UserHomeActivity play(Member seeker, int identity) {
        // Keys are prefixed with dating_ and the login, so each seeker's filters are kept apart;
        // commit writes synchronously, so the values are stored before the login below reads them.
        // The identity goes into a second preferences file with a trailing semicolon.
        LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE).edit()
                .putInt("dating_" + seeker.login + "_bage", 30).putInt("dating_" + seeker.login + "_tage", 40)
                .putBoolean("dating_" + seeker.login + "_location_defined", true)
                .putInt("dating_" + seeker.login + "_citiID", LONDON).commit();
        LPApplication.getInstance().getSharedPreferences("searchTabData_2", Context.MODE_PRIVATE).edit()
                .putString("dating_" + seeker.login + "_identity", identity + ";").commit();
        UserHomeActivity home = TestSupport.logIn(seeker.login, "password1");
        cards = home.findViewById(R.id.dating_fling_view_container);
        View over = home.findViewById(R.id.girls_are_over_container);
        // Waiting for either a laid-out card or the empty panel lets play serve both the filled
        // and the empty case.
        TestSupport.waitUntil(() -> cards.getSelectedView() != null || over.getVisibility() == View.VISIBLE);
        return home;
    }

    /** The name on the top card; null while none is laid out (a card that left, before the next layout). */
    private static String topCard() {
        // Returns null between a swipe and the next layout, so callers polling for a name don't
        // throw in that gap.
        return cards.getSelectedView() == null ? null : text(cards.getSelectedView(), R.id.search_grid_section_row_name);
    }

    /**
     * Reads the adapter's items rather than the drawn views, so it includes cards not yet laid
     * out; each item is cast to OtherUser.
     */
    private static List<String> cardNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            names.add(((ru.zendavex.data.user.OtherUser) cards.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /** n users in London who match the filters of a seeker of orientation 4 and purpose 1. */
    private static Member[] matches(String prefix, int n, int identity) throws Exception {
        // Ages cycle through 31 to 35 by 31 + i % 5, all inside the 30-40 filter; for example i =
        // 7 gives 33. Every match has a photo and the requested identity set in the block me.
        Member[] m = new Member[n];
        for (int i = 0; i < n; i++) {
            m[i] = new Member(prefix + i, 31 + i % 5, LONDON, 4, 1, true, "identity", identity);
        }
        return m;
    }

    @Test
    public void cardsLoadWithTheSavedFiltersAndPage() throws Exception {
        // The seeker needs no photo of its own. Each of the four extra members breaks exactly one
        // filter: identity 2 instead of 9, age 45 above 40, no photo, or purpose 2 instead of 1.
        // Only the 12 Card members should therefore appear.
        Member seeker = new Member("Seeker", 30, LONDON, 4, 1, false);
        matches("Card", 12, 9);
        new Member("Otherid", 33, LONDON, 4, 1, true, "identity", 2);
        new Member("Older", 45, LONDON, 4, 1, true, "identity", 9);
        new Member("Nophoto", 33, LONDON, 4, 1, false, "identity", 9);
        new Member("Friendly", 33, LONDON, 4, 2, true, "identity", 9);
        UserHomeActivity home = play(seeker, 9);

        assertEquals(12, cards.getAdapter().getCount());
        // The first card is the first member made, Card0 with age 31.
        assertEquals("Card0, 31", topCard());
        assertEquals("London, Curious", text(cards.getSelectedView(), R.id.user_shot_info));
        for (String name : cardNames()) {
            assertTrue(name, name.startsWith("Card"));
        }
        View over = home.findViewById(R.id.girls_are_over_container);
        assertEquals(View.GONE, over.getVisibility());

        // at 6 cards left the next page is asked for: it brings the one who joined since, to the
        // cards on the UI thread alone (the server answers once the swipes are over)
        new Member("Late", 36, LONDON, 4, 1, true, "identity", 9);
        // The six left swipes happen while the server is held, so the page request made at six
        // cards left cannot be answered until all of them are done.
        synchronized (store()) {
            for (int i = 0; i < 6; i++) {
                cards.getTopCardListener().selectLeft();
                idle(400);
            }
        }
        // Busy-waits up to 60 seconds for the AsyncTask pool to finish the page request's
        // background work after the server is released.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 60000;
        while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
        // The result is applied only when the main looper runs, so right after the background work
        // the adapter still holds just the 6 cards that were not swiped.
        assertEquals(6, cards.getAdapter().getCount());
        // few new cards: the panel asking to change the filters lies under the rest
        TestSupport.waitUntil(() -> cards.getAdapter().getCount() == 7 && over.getVisibility() == View.VISIBLE);
        assertEquals("Late", cardNames().get(6));
    }

    @Test
    public void noMatchingUsersShowTheGirlsAreOverPanel() throws Exception {
        // No member of this test lives in Perm with identity 8, so the first page comes back
        // empty.
        UserHomeActivity home = play(new Member("Lonely", 30, PERM, 4, 1, false), 8);
        assertEquals(0, cards.getAdapter().getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.girls_are_over_container).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.photo_before_loading_stub).getVisibility());
    }

    @Test
    public void likeAndDislikeReachTheServer() throws Exception {
        // Vote0 likes the seeker before the game, so the seeker's like on Vote0 should make the
        // pair mutual.
        Member seeker = new Member("Voter", 30, LONDON, 4, 1, false);
        Member[] m = matches("Vote", 3, 10);
        m[0].call("a-like/", "login", seeker.login, "like", 1);
        UserHomeActivity home = play(seeker, 10);

        // Like on Vote0, then a left swipe, which dislikes Vote1, then like on Vote2; the 400 ms
        // idle keeps the votes apart.
        home.findViewById(R.id.dating_game_yes).performClick();
        TestSupport.waitUntil(() -> "Vote1, 32".equals(topCard()));
        cards.getTopCardListener().selectLeft();
        idle(400);
        home.findViewById(R.id.dating_game_yes).performClick();
        TestSupport.waitUntil(() -> cards.getAdapter().getCount() == 0);

        // Votes reach the server asynchronously, so the first check polls. Vote2 should list the
        // seeker as liking it, Vote0 as mutual, Vote1 not at all, and a fresh session of the
        // seeker sees only Vote0 as mutual.
        waitFor(() -> m[2].sympathy(5).contains(seeker.login));
        assertTrue(m[0].sympathy(6).contains(seeker.login));
        assertFalse(m[1].sympathy(5).contains(seeker.login));
        assertEquals(List.of(m[0].login), new Member(seeker.login).sympathy(6));
    }

    @Test
    public void noMoreLikesShowsThePopupAndKeepsTheNextCard() throws Exception {
        // The target lives in Perm at age 50, outside the seeker's filters. A second session likes
        // it 100 times before the game, which the test relies on to use up the account's likes so
        // the first like in the game is refused.
        Member seeker = new Member("Greedy", 30, LONDON, 4, 1, false);
        Member[] m = matches("Limit", 3, 11);
        String target = new Member("Target", 50, PERM, 4, 1, false).login;
        Member self = new Member(seeker.login);
        for (int i = 0; i < 100; i++) {
            self.call("a-like/", "login", target, "like", 1);
        }
        UserHomeActivity home = play(seeker, 11);

        home.findViewById(R.id.dating_game_yes).performClick();
        TestSupport.waitUntil(() -> LPApplication.currentPopupWindow != null);
        assertTrue(text(LPApplication.currentPopupWindow.getContentView(), R.id.home_popup_text)
                .startsWith(home.getString(R.string.str_home_no_more_likes)));
        // After the refusal the local likes flag is off and Limit0 never received the like.
        assertFalse(Settings.islikesAvailable());
        assertFalse(m[0].sympathy(5).contains(seeker.login));

        // while likes are off the card stays on top; a dislike's answer turns them on again
        TestSupport.waitUntil(() -> "Limit1, 32".equals(topCard()));
        idle(400);
        home.findViewById(R.id.dating_game_no).performClick();
        TestSupport.waitUntil(Settings::islikesAvailable);
        idle(400);
        TestSupport.waitUntil(() -> "Limit1, 32".equals(topCard()));
        home.findViewById(R.id.dating_game_no).performClick();
        TestSupport.waitUntil(() -> "Limit2, 33".equals(topCard()));
    }

    @Test
    public void aHomeScreenClosedBeforeTheLikeAnswerAndTheGreetingLeavesThemForLater() throws Exception {
        Member seeker = new Member("Closer", 30, LONDON, 4, 1, false);
        matches("Shut", 2, 7);
        String target = new Member("Aim", 50, PERM, 4, 1, false).login;
        Member self = new Member(seeker.login);
        for (int i = 0; i < 100; i++) {
            self.call("a-like/", "login", target, "like", 1);
        }
        Settings.setFirstEntry(true);
        UserHomeActivity home = play(seeker, 7);
        // The like is sent and the activity is torn down while the server is held, so the answer
        // can only arrive after the home screen is gone.
        synchronized (store()) {
            home.findViewById(R.id.dating_game_yes).performClick();
            idle(400);
            // Robolectric's shadow keeps the ActivityController that built this activity in a
            // private field named controller; pausing, stopping and destroying through it runs the
            // real lifecycle.
            ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(home), "controller");
            controller.pause().stop().destroy();
        }
        // With no screen to show them, the refusal is still expected in the likes flag, and the
        // first-entry flag must still be set after five more seconds of looper time.
        TestSupport.settle();
        assertFalse(Settings.islikesAvailable());
        idle(5000);
        assertTrue(Settings.isFirstEntry());
    }

    @Test
    public void tappingTheTopCardOpensItsProfileWhereALikeSwipesIt() throws Exception {
        Member seeker = new Member("Looker", 30, LONDON, 4, 1, false);
        Member[] m = matches("Face", 2, 12);
        UserHomeActivity home = play(seeker, 12);

        // Tapping the info area of the top card opens that member's profile; a like given there
        // should reach Face0 and remove Face0 from the card adapter.
        cards.getSelectedView().findViewById(R.id.user_info_container).performClick();
        TestSupport.waitUntil(() -> profileOf("Face0, 31"));
        screen().findViewById(R.id.button_like).performClick();
        waitFor(() -> m[0].sympathy(5).contains(seeker.login));
        TestSupport.waitUntil(() -> !cardNames().contains("Face0"));
        // Back returns to the dating screen, where the next card, Face1, is on top.
        home.onBackPressed();
        assertTrue(UserHomeActivity.fragment instanceof DatingsFragment);
        TestSupport.waitUntil(() -> "Face1, 32".equals(topCard()));
    }

    // ---- E. meetings ----

    private static JSONArray meetingsOf(Member m) throws Exception {
        // The own meetings as the server lists them for this member's session.
        return m.call("a-meeting/").getJSONArray("meetings");
    }

    /**
     * Logs in, opens the meetings screen from the bottom menu and lets pending work settle before
     * returning.
     */
    private static UserHomeActivity openMeetings(Member me) {
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        openMainScreen(home, Constants.ACTION_MEETS, MeetingListFragment.class);
        TestSupport.settle();
        return home;
    }

    @Test
    public void myMeetingIsShownAndCancelled() throws Exception {
        // The meeting is created on the server before login, so the screen must learn it from the
        // server and store its id in Settings.
        Member me = new Member("Host", 30, VORONEZH, 3, 2, true);
        int id = me.call("a-meeting_create/", "type", 2).getInt("id_meet");
        openMeetings(me);
        TestSupport.waitUntil(() -> Settings.getCurrentMeetingId() == id);
        assertEquals(LPApplication.getInstance().getString(R.string.str_meetings_create_meeting_title_2),
                text(screen(), R.id.create_meet_title));
        assertTrue(((SwitchCompat) screen().findViewById(R.id.ready_to_meet_toggle)).isChecked());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.selected_meeting_icon).getVisibility());

        // Cancelling is checked on the server, by polling until the meeting list is empty.
        screen().findViewById(R.id.meeting_list_cancel_button).performClick();
        // the delete and the new look at the server run side by side, so the screen ends on whichever answers last
        waitFor(() -> meetingsOf(me).length() == 0);
    }

    @Test
    public void readyToMeetWithoutAPhotoAsksForOne() throws Exception {
        // Without a photo, switching on the toggle is expected to send the user to their own
        // profile with a toast, leave the toggle off and create no meeting.
        Member me = new Member("Shy", 30, VORONEZH, 3, 2, false);
        openMeetings(me);
        SwitchCompat toggle = screen().findViewById(R.id.ready_to_meet_toggle);
        toggle.performClick();
        TestSupport.waitUntil(() -> UserHomeActivity.fragment instanceof MyProfileFragment);
        assertEquals(LPApplication.getInstance().getString(R.string.str_meeting_need_photo), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertEquals(0, meetingsOf(me).length());
    }

    @Test
    public void creatingAMeetingOfATypeStoresIt() throws Exception {
        // With a photo the toggle opens the list of meeting types. The child at index 4 is tapped,
        // and the test expects type 4 and a new meeting id to be stored.
        Member me = new Member("Planner", 30, VORONEZH, 3, 2, true);
        openMeetings(me);
        ((SwitchCompat) screen().findViewById(R.id.ready_to_meet_toggle)).performClick();
        TestSupport.waitUntil(() -> screen().findViewById(R.id.meetings_list_container).getVisibility() == View.VISIBLE);
        RecyclerView types = screen().findViewById(R.id.meetings_list);
        types.getChildAt(4).findViewById(R.id.meeting_icon).performClick();
        TestSupport.waitUntil(() -> Settings.getCurrentMeetingType() == 4 && Settings.getCurrentMeetingId() > 0);

        // The server's stored meeting must carry the same type and id as Settings, and the type
        // list closes once the meeting exists.
        JSONObject stored = meetingsOf(me).getJSONObject(0);
        assertEquals(4, stored.getInt("type"));
        assertEquals(Settings.getCurrentMeetingId(), stored.getInt("id"));
        assertEquals(LPApplication.getInstance().getString(R.string.str_meetings_create_meeting_title_2),
                text(screen(), R.id.create_meet_title));
        assertEquals(View.GONE, screen().findViewById(R.id.meetings_list_container).getVisibility());
    }

    @Test
    public void peopleWhoWantToMeetComeInPagesAndOpen() throws Exception {
        // 22 hosts aged 40 to 49 by 40 + i % 10, each with a meeting whose type cycles from 0 to
        // 4. Three extra members each miss one condition: no meeting, another city, or age 30,
        // below the 40-49 filter saved below.
        Member me = new Member("Looking", 45, VORONEZH, 5, 1, false);
        for (int i = 0; i < 22; i++) {
            Member m = new Member("Host" + i, 40 + i % 10, VORONEZH, 5, 1, true);
            m.call("a-meeting_create/", "type", i % 5);
        }
        new Member("Idle", 42, VORONEZH, 5, 1, true);
        new Member("Elsewhere", 42, PERM, 5, 1, true).call("a-meeting_create/", "type", 1);
        new Member("Young", 30, VORONEZH, 5, 1, true).call("a-meeting_create/", "type", 1);
        // Meeting filters use the meeting_ key prefix, next to the dating_ ones that play writes.
        LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE).edit()
                .putInt("meeting_" + me.login + "_bage", 40).putInt("meeting_" + me.login + "_tage", 49)
                .putBoolean("meeting_" + me.login + "_location_defined", true)
                .putInt("meeting_" + me.login + "_citiID", VORONEZH).commit();
        UserHomeActivity home = openMeetings(me);

        RecyclerView grid = screen().findViewById(R.id.search_list);
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 22);
        assertEquals(View.GONE, screen().findViewById(R.id.girls_are_over_container).getVisibility());
        for (int i = 0; i < 22; i++) {
            assertTrue(((ru.zendavex.adapter.MeetingListAdapter) grid.getAdapter()).getItem(i).name.startsWith("Host"));
        }
        // a refresh tells the grid of each row it takes away and brings
        SwipeRefreshLayout refresh = screen().findViewById(R.id.search_list_container);
        // A one-element array lets the anonymous observer change the count. It starts at the 22
        // rows already loaded, and the equality after the refresh holds only if every change is
        // reported as an inserted or removed range.
        int[] rows = {22};
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                rows[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                rows[0] -= count;
            }
        });
        TestSupport.pull(refresh);
        TestSupport.waitUntil(() -> !refresh.isRefreshing());
        assertEquals(grid.getAdapter().getItemCount(), rows[0]);
        // one that fails stops, says why and keeps the grid
        TestSupport.server().setMaintenance(true);
        try {
            TestSupport.pull(refresh);
            TestSupport.waitUntil(() -> !refresh.isRefreshing());
        } finally {
            TestSupport.server().setMaintenance(false);
        }
        // After the failure a toast gives the reason, and the grid still matches the counted rows,
        // at least 20 of them.
        TestSupport.waitUntil(() -> home.getString(R.string.err_works_on_server_stub).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(grid.getAdapter().getItemCount(), rows[0]);
        assertTrue(rows[0] >= 20);
        // The name on the first row is kept to check the profile that opens when the photo's
        // parent view is tapped.
        String first = text(grid.getChildAt(0), R.id.user_name_and_age);
        ((View) grid.getChildAt(0).findViewById(R.id.search_grid_section_row_photo).getParent()).performClick();
        TestSupport.waitUntil(() -> profileOf(first));
    }

    // ---- F. event feed ----

    private static List<String> feedRows() {
        // Only rows currently laid out are read, so rows scrolled out of view are missing, and
        // rows without a message text are skipped.
        ListView list = screen().findViewById(R.id.action_event_list_month);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.view_row_users_feed_message);
            if (t != null) {
                rows.add(t.getText().toString());
            }
        }
        return rows;
    }

    /**
     * Returns the first laid-out row whose message text matches exactly; otherwise it fails and
     * shows the visible rows.
     */
    private static View feedRow(String text) {
        ListView list = screen().findViewById(R.id.action_event_list_month);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.view_row_users_feed_message);
            if (t != null && t.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + feedRows());
    }

    /** The header card the pager shows at position. */
    private static View feedCard(int position) {
        // Jumps without animation, then waits for the child fragment that is menu-visible and has
        // a view. The assignment inside the lambda keeps that page for the return even though
        // lambdas cannot assign locals.
        ViewPager pager = screen().findViewById(R.id.feed_view_pager);
        pager.setCurrentItem(position, false);
        Fragment[] shown = new Fragment[1];
        TestSupport.waitUntil(() -> UserHomeActivity.fragment.getChildFragmentManager().getFragments().stream()
                .anyMatch(page -> page.isMenuVisible() && (shown[0] = page).getView() != null));
        return shown[0].getView();
    }

    private static List<String> feedCards() {
        // Pages through every card in turn, so the pager is left on the last card.
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < ((ViewPager) screen().findViewById(R.id.feed_view_pager)).getAdapter().getCount(); i++) {
            cards.add(text(feedCard(i), R.id.feed_text_container));
        }
        return cards;
    }

    /** Logs in, visits the meetings (which stores the own meeting) and opens the feed. */
    private static UserHomeActivity openFeed(Member me, int rows) {
        // The meetings screen is visited first so the app stores the own meeting before the feed
        // builds its cards; the wait needs at least the given number of rows.
        UserHomeActivity home = openMeetings(me);
        openMainScreen(home, Constants.ACTION_EVENT_LIST, FriendFeedFragment.class);
        TestSupport.waitUntil(() -> feedRows().size() >= rows);
        TestSupport.settle();
        return home;
    }

    @Test
    public void theEventListScrolledToItsEndShowsEveryEventNewestFirst() throws Exception {
        // Me has a photo; the 25 fans like me one by one, and each event is put at the front of
        // the expected list, so it reads newest first.
        new Member("Welcomed", 30, PERM, 2, 1, false); // the server's welcome goes to its first account, not to me
        Member me = new Member("Liked", 30, PERM, 2, 1, true);
        List<String> events = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            new Member("Fan" + i, 30, PERM, 2, 1, false).call("a-like/", "login", me.login, "like", 1);
            events.add(0, "Fan" + i + " likes you");
        }
        openFeed(me, 1);
        ListView list = screen().findViewById(R.id.action_event_list_month);
        // Each poll lays the list out 480 pixels wide and 20000 tall so every row is drawn and the
        // list's end comes into view; the layout is repeated because rows loaded near the end only
        // appear after a later pass.
        TestSupport.waitUntil(() -> {
            // a screen tall enough for every row: the end of the list comes into view
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 20000);
            return feedRows().size() == 25;
        });
        assertEquals(events, feedRows());
        // a position with no event gets a stand-in row, not a crash
        ru.zendavex.adapter.FriendFeedNewAdapter feed = ((FriendFeedFragment) UserHomeActivity.fragment).monthListAdapterEndless.getWrappedAdapter();
        assertNotNull(feed.getView(feed.getCount(), null, list));
    }

    @Test
    public void feedCardsFollowTheUserState() throws Exception {
        // Me has a meeting and a mutual like with Mutual, which should give three cards: free
        // trial, raise profile, and the don't-miss card naming Mutual.
        Member me = new Member("Carded", 30, PERM, 2, 1, true);
        me.call("a-meeting_create/", "type", 0);
        Member mutual = new Member("Mutual", 30, PERM, 2, 1, true);
        mutual.call("a-like/", "login", me.login, "like", 1);
        me.call("a-like/", "login", mutual.login, "like", 1);
        UserHomeActivity home = openFeed(me, 2);
        List<String> cards = List.of(home.getString(R.string.str_feed_free_trial), home.getString(R.string.str_feed_raise_profile),
                home.getString(R.string.str_feed_dont_miss_your_chance, "Mutual"));
        assertEquals(cards, feedCards());
        // the screen the system makes again keeps the mutual like's card
        home.recreate();
        TestSupport.waitUntil(() -> UserHomeActivity.getInstance() != home && screen() != null
                && ((ViewPager) screen().findViewById(R.id.feed_view_pager)).getAdapter().getCount() == 3);
        assertEquals(cards, feedCards());
    }

    @Test
    public void aPremiumUserGetsThePremiumCardAndNoTrial() throws Exception {
        // The seeded account is made premium on the server before login; its only card should be
        // the premium one, showing the expiry date the app loaded.
        Paid.make(TestSupport.server(), "maria@seed.example");
        UserHomeActivity home = TestSupport.logIn("maria@seed.example", "password1");
        openMainScreen(home, Constants.ACTION_EVENT_LIST, FriendFeedFragment.class);
        TestSupport.settle();
        String until = LPApplication.getInstance().getAccountService().getUser().getPremiumExpireDate();
        assertFalse(until.isEmpty());
        assertEquals(List.of(home.getString(R.string.str_feed_premium_access, until)), feedCards());
    }

    /** A paid service asked from a feed card: the server answers unpaid and the buy popup opens. */
    private static void tapCardEndsUnpaid(UserHomeActivity home, int position, int text) throws Exception {
        // The card at this position must show the expected text before its agree button is tapped;
        // the request should end in the buy popup with the user still not a star.
        View card = feedCard(position);
        assertEquals(home.getString(text), text(card, R.id.feed_text_container));
        card.findViewById(R.id.btn_feed_agree).performClick();
        TestSupport.waitUntil(() -> LPApplication.currentPopupWindow != null
                && LPApplication.currentPopupWindow.getContentView().findViewById(R.id.buy_premium_popup_root) != null);
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
    }

    @Test
    public void freeTrialRequestEndsUnpaid() throws Exception {
        // With no photo and no meeting, the trial card is expected at position 0, and a fresh
        // session's profile must still report elite as 0.
        Member me = new Member("Trial", 30, PERM, 2, 1, false);
        tapCardEndsUnpaid(openFeed(me, 0), 0, R.string.str_feed_free_trial);
        assertEquals(0, new Member(me.login).call("a-myprofile").getInt("elite"));
    }

    @Test
    public void raiseProfileRequestEndsUnpaid() throws Exception {
        // With a photo and a meeting, the raise card sits at position 1, behind the trial card.
        Member me = new Member("Raise", 30, PERM, 2, 1, true);
        me.call("a-meeting_create/", "type", 3);
        tapCardEndsUnpaid(openFeed(me, 1), 1, R.string.str_feed_raise_profile);
    }

    @Test
    public void eventListShowsWhatOthersDidAndOpensTheirProfile() throws Exception {
        // Builds one event of each kind for me: a view, a like, a mutual like, a meeting request,
        // then changes made by Viewer.
        Member me = new Member("Watched", 30, PERM, 2, 1, true);
        int meeting = me.call("a-meeting_create/", "type", 1).getInt("id_meet");
        Member viewer = new Member("Viewer", 30, PERM, 2, 1, false);
        viewer.call("a-user/", "login", me.login);
        Member fan = new Member("Fan", 30, PERM, 2, 1, true);
        fan.call("a-like/", "login", me.login, "like", 1);
        Member mutual = new Member("Match", 30, PERM, 2, 1, true);
        mutual.call("a-like/", "login", me.login, "like", 1);
        me.call("a-like/", "login", mutual.login, "like", 1);
        new Member("Asker", 30, PERM, 2, 1, false).call("a-meeting_subscribe/", "id", meeting);
        // profile changes reach those who like the user
        me.call("a-like/", "login", viewer.login, "like", 1);
        viewer.call("a-editblock/", "block", "me", "sport", 3);
        viewer.photo();
        viewer.call("a-editblock/", "block", "meet", "selfwr", "Out for a run");
        UserHomeActivity home = openFeed(me, 9);

        // The first nine rows are expected newest first, down to my own meeting at the bottom.
        assertEquals(List.of("Changed the status", "Viewer added a photo", "Viewer updated the profile", "Asker wants to meet you",
                "You and Match like each other", "Match likes you", "Fan likes you", "Viewer viewed your profile",
                "Is ready to meet"), feedRows().subList(0, 9));
        feedRow("You and Match like each other").performClick();
        TestSupport.waitUntil(() -> profileOf("Match, 30"));

        // one who only viewed: a member without premium is sent back and offered the trial
        home.onBackPressed();
        // Opening a row of someone who only viewed is expected to leave the feed in place and show
        // the buy popup to a user without premium.
        feedRow("Viewer viewed your profile").performClick();
        TestSupport.waitUntil(() -> UserHomeActivity.fragment instanceof FriendFeedFragment && LPApplication.currentPopupWindow != null
                && LPApplication.currentPopupWindow.getContentView().findViewById(R.id.buy_premium_popup_root) != null);
    }

    @Test
    public void meetingRequestsAreAcceptedOrDeclined() throws Exception {
        // Three members ask to join my meeting; Gone takes its request back only after the feed is
        // loaded, so its row still offers the buttons.
        Member me = new Member("Chooser", 30, PERM, 2, 1, true);
        int meeting = me.call("a-meeting_create/", "type", 2).getInt("id_meet");
        Member yes = new Member("Yes", 30, PERM, 2, 1, false);
        Member no = new Member("No", 30, PERM, 2, 1, false);
        Member gone = new Member("Gone", 30, PERM, 2, 1, false);
        for (Member m : new Member[]{yes, no, gone}) {
            m.call("a-meeting_subscribe/", "id", meeting);
        }
        openFeed(me, 4);
        gone.call("a-meeting_unsubscribe/", "id", meeting);

        View row = feedRow("Yes wants to meet you");
        // Accepting should change the row's text, hide its buttons, set the request's status to 2
        // for Yes, and make a type 19 entry the newest item in Yes's feed.
        row.findViewById(R.id.button_confirm).performClick();
        TestSupport.waitUntil(() -> "You agreed to meet Yes".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("You agreed to meet Yes", text(row, R.id.view_row_users_feed_message));
        assertEquals(View.GONE, row.findViewById(R.id.feed_button_container).getVisibility());
        assertEquals(2, yes.call("a-meeting_status/", "id", meeting).getInt("status"));
        assertEquals(19, yes.call("a-feed/").getJSONArray("feed").getJSONObject(0).getInt("type"));

        // Declining No should set its status to 3.
        feedRow("No wants to meet you").findViewById(R.id.button_reject).performClick();
        TestSupport.waitUntil(() -> "You declined to meet No".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, no.call("a-meeting_status/", "id", meeting).getInt("status"));

        // a request taken back meanwhile: the server's answer is shown and the buttons go
        row = feedRow("Gone wants to meet you");
        row.findViewById(R.id.button_confirm).performClick();
        TestSupport.waitUntil(() -> "Request not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, row.findViewById(R.id.feed_button_container).getVisibility());
        assertNotNull(meetingsOf(me).getJSONObject(0));
    }
}
