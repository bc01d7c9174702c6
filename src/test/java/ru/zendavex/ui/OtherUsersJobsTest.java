/*
 * Robolectric tests that drive the app's screens for other people's profiles, geo chats, likes,
 * profile views and blocked users against a local test server reached through TestSupport. Each
 * test registers fresh Member accounts, prepares server state with their own sessions, logs the
 * app in as one of them and then clicks through fragments. The test asserts both what the views
 * show and what the server stored afterwards. The static helpers lay views out at a fixed size so
 * list rows exist, wait on UserHomeActivity's top fragment, and read the app's shared popup
 * window. The server's complaint store is read by reflection.
 */
package ru.zendavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.wonder.dating.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;

@RunWith(RobolectricTestRunner.class)
public class OtherUsersJobsTest {

    /**
     * A counter shared by every Member built in this JVM, so each registration email gets a
     * distinct number even when two members share a name.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** A user registered on the stand-in server for one test, with its own session for setup and checks. */
    private static final class Member extends TestSupport.Account {
        /**
         * openProfile waits until the header starts with this name, because the header appends the
         * age after it.
         */
        final String name;

        /** A member in Moscow; latitude, when given, is her position on the Moscow meridian. */
        Member(String name, int age, String... latitude) {
            this.name = name;
            // Taking one extra day off puts the birthday in the past, so the age the server
            // computes equals age exactly; for example, age 27 gives "Vika, 27" in the header.
            LocalDate birth = LocalDate.now().minusYears(age).minusDays(1);
            // The counter, the lowercased name and System.nanoTime() together keep the email
            // unique. Without a latitude, both lat and lon are sent as "0"; with one, lon is fixed
            // at 37.6173.
            register("e" + SEQ.incrementAndGet() + "." + name.toLowerCase() + System.nanoTime() + "@test.example",
                    "pass", "password1", "name", name, "country", "3159", "region", "4312", "city", "4400",
                    "birthday", birth.getDayOfMonth() + "/" + birth.getMonthValue() + "/" + birth.getYear(),
                    "lat", latitude.length > 0 ? latitude[0] : "0", "lon", latitude.length > 0 ? "37.6173" : "0");
        }

        Member(String name) {
            // Defaults the age to 30, and latitude and longitude to "0".
            this(name, 30);
        }

        /** Uploads a photo to the main album (the first one becomes the avatar). */
        void addPhoto() throws Exception {
            byte[] png;
            // Reads a PNG from the local HTTP server on port 18765 and uploads it as this member's
            // photo.
            try (InputStream in = new URL("http://127.0.0.1:18765/photos/1/@.png").openStream()) {
                png = in.readAllBytes();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The multipart body is built by hand with the boundary "b", and that boundary must
            // match the one passed in the content type below. A "sys" field of 0 comes first, then
            // the file part named addfoto.
            body.write(("--b\r\nContent-Disposition: form-data; name=\"sys\"\r\n\r\n0\r\n--b\r\n"
                    + "Content-Disposition: form-data; name=\"addfoto\"; filename=\"p.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(png);
            // The closing delimiter "--b--" ends the multipart body; without it the body is not
            // complete multipart.
            body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
            // An errno of 0 in the reply is taken as a successful upload.
            assertEquals(0, send("a-addfoto/", "multipart/form-data; boundary=b", body.toByteArray()).optInt("errno"));
        }

        /** The logins of a list this member sees (a-sympathy type 3..6, or a-contacts type 0..5). */
        String list(String path, int type) {
            try {
                // Only the first page is requested, at offset 0, so the string holds just the
                // logins the server returns in one page.
                JSONObject r = call(path, "type", String.valueOf(type), "page", "0", "offset", "0");
                // The two endpoints reply in different shapes: one puts the rows under "data", the
                // other under "user".
                JSONArray a = r.has("data") ? r.getJSONArray("data") : r.getJSONArray("user");
                StringBuilder logins = new StringBuilder();
                for (int i = 0; i < a.length(); i++) {
                    // Logins are joined with spaces; callers then test membership with
                    // contains(login).
                    logins.append(a.getJSONObject(i).getString("login")).append(' ');
                }
                return logins.toString();
            } catch (Exception e) {
                // Checked exceptions are wrapped so list can be called inside
                // TestSupport.waitUntil lambdas, which take no throwing code.
                throw new IllegalStateException(e);
            }
        }

        void logIn() {
            // Logs the app in as this member. The setup calls above use the member's own session
            // and do not touch the app's login.
            TestSupport.logIn(login, "password1");
        }

        OtherUser user() throws Exception {
            // The user carries only the login; the profile fragment loads the rest from the
            // server.
            OtherUser u = new OtherUser();
            u.updateUserData(new JSONObject().put("login", login));
            return u;
        }
    }

    /**
     * Pushes a profile for member in the given mode and returns once its header shows her name.
     * The tests use mode 2 for a plain profile and mode 7 for the premium-gated one.
     */
    private static OtherUserProfileFragment openProfile(Member member, int mode) throws Exception {
        OtherUserProfileFragment profile = new OtherUserProfileFragment();
        profile.setMode(mode);
        profile.setUser(member.user());
        UserHomeActivity.addFragment(profile, OtherUserProfileFragment.class.getName(), false);
        TestSupport.waitUntil(() -> profile.getView() != null
                && text(profile.getView(), R.id.profile_header_name).startsWith(member.name));
        return profile;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The screen on top once the app has settled. */
    private static BaseFragment top() {
        TestSupport.waitUntil(() -> true);
        return (BaseFragment) UserHomeActivity.fragment;
    }

    private static View layOut(View view) {
        // Robolectric does not lay views out by itself, so an exact 480×800 pass is needed before
        // children such as album pages exist.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    /** Lays the list out (as a frame would) and returns its row views, the pending row left out. */
    private static List<View> rows(ListView list) {
        // A ListView makes child views only for the rows that fit its height. The 2000-pixel
        // height lets a short list create every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.view_row_chat_users_list_tv_name) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String rowNames(ListView list) {
        StringBuilder names = new StringBuilder();
        for (View row : rows(list)) {
            names.append(text(row, R.id.view_row_chat_users_list_tv_name)).append('|');
        }
        return names.toString();
    }

    private static void clickMenuItem(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the menu item, as a tap on that item
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /** Opens the profile's menu and tells whether it offers the item. */
    private static boolean menuHas(View menuButton, int item) {
        // Each click opens a new popup, so the menu reflects the profile's state at that moment.
        // Waits that poll this helper keep reopening the menu until the item shows up.
        menuButton.performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item) != null;
    }

    /** Whether a popup showing the view id is open (buy_premium_popup_root, home_popup_text). */
    private static boolean popupShows(int id) {
        // True only when the shared popup exists, is showing, and contains the view id.
        return LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.isShowing()
                && LPApplication.currentPopupWindow.getContentView().findViewById(id) != null;
    }

    // ---- J. other people's profiles ----

    @Test
    public void viewProfileShowsPhotosBlocksInterestsMeetingAndRecordsTheView() throws Exception {
        // The two members are 0.03° of latitude apart on the same meridian, about 3.3 km, which is
        // the distance asserted in the location line below.
        Member viewer = new Member("Vera", 30, "55.7558");
        Member viewed = new Member("Vika", 27, "55.7858");
        viewed.addPhoto();
        viewed.addPhoto();
        // The "me" block, "meet" block, tag and meeting set up here are what the assertions below
        // read back: orient 3 shows as "Lesbian", sport 3 as "Regularly", and meeting type 2 as
        // "cinema".
        viewed.call("a-editblock/", "block", "me", "orient", "3", "sport", "3");
        viewed.call("a-editblock/", "block", "meet", "selfwr", "Out for a run");
        viewed.call("a-addtag/", "name", "Yoga");
        viewed.call("a-meeting_create/", "type", "2");
        // The viewer logs in only after the viewed profile is complete, so the app loads the
        // finished data.
        viewer.logIn();

        View root = openProfile(viewed, 2).getView();
        // The meeting block and the tags load after the header, so the test waits for both before
        // asserting.
        TestSupport.waitUntil(() -> root.findViewById(R.id.meet_container).getVisibility() == View.VISIBLE
                && ((ViewGroup) root.findViewById(R.id.tag_group)).getChildCount() == 1);
        assertEquals("Vika, 27", text(root, R.id.profile_header_name));
        assertEquals("Moscow, 3.3 km", text(root, R.id.location_tv));
        assertEquals("Out for a run", text(root, R.id.profile_header_status_text));
        assertEquals("Lesbian", text(root, R.id.str_my_profile_meet_value_2));
        assertEquals("Regularly", text(root, R.id.str_my_profile_meet_value_8));
        assertEquals(View.GONE, root.findViewById(R.id.str_my_profile_meet_value_4).getVisibility());
        // One dot is shown per photo, and two photos were uploaded.
        assertEquals(2, ((ViewGroup) root.findViewById(R.id.layoutDots)).getChildCount());
        assertEquals("Yoga", ((TextView) ((ViewGroup) root.findViewById(R.id.tag_group)).getChildAt(0)).getText().toString());
        assertEquals("Wants to meet: cinema", text(root, R.id.meet_text));
        assertEquals("Meet", text(root, R.id.meet_user_btn));
        // Opening the profile records a view, and the viewed member finds the viewer in her
        // sympathy list of type 3.
        assertTrue(viewed.list("a-sympathy/", 3).contains(viewer.login));

        // The album is laid out first so its first page exists. Its loading stub hides once the
        // photo arrives.
        View page = ((ViewGroup) layOut(root.findViewById(R.id.user_album))).getChildAt(0);
        TestSupport.waitUntil(() -> page.findViewById(R.id.loading_stub).getVisibility() == View.GONE); // the photo came
        page.performClick();
        ViewUserAlbumsPhotoFragment album = (ViewUserAlbumsPhotoFragment) top();
        // Tapping the first page opens the album viewer at position 1 of 2.
        assertEquals("1 / 2", text(album.getView(), R.id.view_user_albums_photo_position));
    }

    @Test
    public void likeAndUnlikeFromTheProfile() throws Exception {
        Member her = new Member("Lina");
        Member me = new Member("Lara");
        // Lina likes Lara first, so Lara's like from the profile is mutual, and the popup names
        // Lina.
        her.call("a-like/", "login", me.login, "like", "1", "game", "0");
        me.logIn();
        View root = openProfile(her, 2).getView();

        View like = root.findViewById(R.id.button_like);
        like.performClick();
        TestSupport.waitUntil(() -> popupShows(R.id.home_popup_text));
        assertTrue(text(LPApplication.currentPopupWindow.getContentView(), R.id.home_popup_text).contains("Lina"));
        assertEquals(R.drawable.circle_pink_button, shadowOf(like.getBackground()).getCreatedFromResId());
        // After the like, the liking member shows up in both sympathy lists 5 and 6 of the liked
        // member.
        assertTrue(her.list("a-sympathy/", 5).contains(me.login));
        assertTrue(her.list("a-sympathy/", 6).contains(me.login));

        like.performClick();
        // A second click removes the like. The button returns to the outlined background, and both
        // lists drop the login.
        TestSupport.waitUntil(() -> shadowOf(like.getBackground()).getCreatedFromResId() == R.drawable.button_circle_white_with_pink_stroke);
        assertFalse(her.list("a-sympathy/", 5).contains(me.login));
        assertFalse(her.list("a-sympathy/", 6).contains(me.login));
    }

    @Test
    public void likeInAProfileOpenedFromTheGameSwipesItsCard() throws Exception {
        // Age 73 matches the age filter stored below, so the game's card is a 73-year-old member.
        Member card = new Member("Nina", 73);
        card.addPhoto();
        Member me = new Member("Nora");
        // the game's age filter, as the search settings screen stores it
        RuntimeEnvironment.getApplication().getSharedPreferences("searchData", 0).edit()
                .putInt("dating_" + me.login + "_bage", 73).putInt("dating_" + me.login + "_tage", 73).commit();
        me.logIn();
        DatingsFragment game = (DatingsFragment) top();
        View cards = game.getView().findViewById(R.id.dating_fling_view_container);
        // The cards arrive after login, so the container is laid out again on each poll until a
        // card view exists.
        TestSupport.waitUntil(() -> layOut(cards).findViewById(R.id.dating_game_profile) != null);
        assertTrue(text(cards, R.id.search_grid_section_row_name).startsWith("Nina"));
        cards.findViewById(R.id.dating_game_profile).performClick();
        OtherUserProfileFragment profile = (OtherUserProfileFragment) top();
        TestSupport.waitUntil(() -> text(profile.getView(), R.id.profile_header_name).equals("Nina, 73"));

        profile.getView().findViewById(R.id.button_like).performClick();
        // the card leaves with an animation: the clock runs on while waiting
        TestSupport.waitUntil(() -> {
            // The card leaves through an animation, so the main looper's clock is moved on 100 ms
            // per poll.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return layOut(cards).findViewById(R.id.dating_game_profile) == null;
        });
        // The like made from the profile is also stored on the server as the card's sympathy of
        // type 5.
        assertTrue(card.list("a-sympathy/", 5).contains(me.login));
    }

    @Test
    public void premiumGateOfMode7SendsBackAndOffersPremiumUnlessTheLikeIsMutual() throws Exception {
        Member stranger = new Member("Gina");
        Member match = new Member("Gerda");
        Member me = new Member("Gala");
        // Gala and Gerda like each other, while Gina has no like with Gala, so only Gerda's gated
        // profile should open.
        me.call("a-like/", "login", match.login, "like", "1", "game", "0");
        match.call("a-like/", "login", me.login, "like", "1", "game", "0");
        me.logIn();
        // The screen under the gated profile, used to check that the gate sends the app back to
        // it.
        BaseFragment below = top();

        OtherUserProfileFragment gated = new OtherUserProfileFragment();
        gated.setMode(7);
        gated.setUser(stranger.user());
        UserHomeActivity.addFragment(gated, OtherUserProfileFragment.class.getName(), false);
        // Without a mutual like, mode 7 shows the premium popup and leaves the earlier screen on
        // top.
        TestSupport.waitUntil(() -> popupShows(R.id.buy_premium_popup_root));
        assertEquals(below, top());

        LPApplication.currentPopupWindow.dismiss();
        // The popup is dismissed first, because popupShows reads the one shared popup window. With
        // the mutual match, mode 7 opens the profile and shows no popup.
        OtherUserProfileFragment open = openProfile(match, 7);
        assertEquals(open, top());
        assertFalse(popupShows(R.id.buy_premium_popup_root));
    }

    @Test
    public void joinAndLeaveTheUsersMeeting() throws Exception {
        Member host = new Member("Mona");
        Member me = new Member("Maja");
        // The server's reply carries the new meeting's id, which is later used to query its
        // status.
        int meeting = host.call("a-meeting_create/", "type", "0").getInt("id_meet");
        me.logIn();
        View root = openProfile(host, 2).getView();
        Button meet = (Button) root.findViewById(R.id.meet_user_btn);
        TestSupport.waitUntil(() -> root.findViewById(R.id.meet_container).getVisibility() == View.VISIBLE);
        assertEquals("Meet", meet.getText().toString());
        meet.performClick();
        // The button turns disabled once the request is sent, and the meeting status for the
        // requester becomes 1.
        TestSupport.waitUntil(() -> !meet.isEnabled());
        assertEquals("Request sent", meet.getText().toString());
        assertEquals(1, me.call("a-meeting_status/", "id", String.valueOf(meeting)).getInt("status"));

        // The host answers with status 1. Going back and reopening the profile makes it reload the
        // meeting state, so the button reads "Meeting agreed".
        host.call("a-meeting_answer/", "status", "1", "login", me.login);
        UserHomeActivity.getInstance().onBackPressed();
        Button leave = (Button) openProfile(host, 2).getView().findViewById(R.id.meet_user_btn);
        TestSupport.waitUntil(() -> leave.getText().toString().equals("Meeting agreed"));
        // On the agreed button, one click leaves the meeting (status 0, label "Meet"), and a
        // second click requests again (status 1, button disabled).
        leave.performClick();
        TestSupport.waitUntil(() -> leave.getText().toString().equals("Meet"));
        assertEquals(0, me.call("a-meeting_status/", "id", String.valueOf(meeting)).getInt("status"));
        leave.performClick();
        TestSupport.waitUntil(() -> !leave.isEnabled());
        assertEquals(1, me.call("a-meeting_status/", "id", String.valueOf(meeting)).getInt("status"));

        // The host answers with status 2, so after a reload the button reads "Request declined"
        // and stays disabled.
        host.call("a-meeting_answer/", "status", "2", "login", me.login);
        UserHomeActivity.getInstance().onBackPressed();
        Button declined = (Button) openProfile(host, 2).getView().findViewById(R.id.meet_user_btn);
        TestSupport.waitUntil(() -> declined.getText().toString().equals("Request declined"));
        assertFalse(declined.isEnabled());
    }

    @Test
    public void complainFromTheProfileMenuIsStoredOnTheServer() throws Exception {
        Member rude = new Member("Cleo");
        Member me = new Member("Carla");
        me.logIn();
        OtherUserProfileFragment profile = openProfile(rude, 2);
        profile.getView().findViewById(R.id.menu_button).performClick();
        clickMenuItem(R.id.user_show_complain);
        ComplainsFragment complain = (ComplainsFragment) top();
        ListView reasons = (ListView) complain.getView().findViewById(R.id.complain_lv);
        // The complaint screen offers 8 reasons.
        assertEquals(8, reasons.getAdapter().getCount());

        // Pressing OK with no reason chosen keeps the screen on top and stores nothing.
        complain.getView().findViewById(R.id.complain_btn_ok).performClick();
        assertEquals(complain, top());
        assertEquals(0, complaints(rude.login).size());

        // The reason at list position 2 is stored as reason 3, one more than its position.
        reasons.performItemClick(null, 2, 2);
        ((EditText) complain.getView().findViewById(R.id.complain_text)).setText("Spam links");
        complain.getView().findViewById(R.id.complain_btn_ok).performClick();
        // A sent complaint closes the screen and returns to the profile it came from.
        TestSupport.waitUntil(() -> top() == profile);
        Map<?, ?> stored = complaints(rude.login).get(0);
        assertEquals(me.login, stored.get("from"));
        assertEquals(3, stored.get("reason"));
        assertEquals("Spam links", stored.get("text"));

        // A complaint about a login the server does not know shows a "User not found" toast and
        // keeps the screen open.
        ComplainsFragment unknown = new ComplainsFragment();
        unknown.setLogin("nobody@test.example");
        UserHomeActivity.addFragment(unknown, ComplainsFragment.class.getName(), false);
        TestSupport.waitUntil(() -> unknown.getView() != null);
        ((EditText) unknown.getView().findViewById(R.id.complain_text)).setText("Fake");
        unknown.getView().findViewById(R.id.complain_btn_ok).performClick();
        TestSupport.waitUntil(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(unknown, top());
    }

    /** The complaints about login that the stand-in server holds. */
    private static List<Map<?, ?>> complaints(String login) throws Exception {
        // Reads the server's private "store" field and then that object's "complaints" list
        // through reflection.
        java.lang.reflect.Field store = TestSupport.server().getClass().getDeclaredField("store");
        store.setAccessible(true);
        Object s = store.get(TestSupport.server());
        java.lang.reflect.Field list = s.getClass().getDeclaredField("complaints");
        list.setAccessible(true);
        List<Map<?, ?>> found = new java.util.ArrayList<>();
        // The store's monitor is held while iterating, so the list is not read while the server is
        // changing it under the same lock.
        synchronized (s) {
            for (Object c : (List<?>) list.get(s)) {
                // Keeps only the complaints whose "login" entry is the accused login.
                if (login.equals(((Map<?, ?>) c).get("login"))) {
                    found.add((Map<?, ?>) c);
                }
            }
        }
        return found;
    }

    @Test
    public void profileMenuFavouriteBlockUnblockAndWrite() throws Exception {
        Member her = new Member("Flora");
        Member me = new Member("Fiona");
        me.logIn();
        OtherUserProfileFragment profile = openProfile(her, 2);
        View menuButton = profile.getView().findViewById(R.id.menu_button);

        menuButton.performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // For a user who is neither a favourite nor blocked, the menu offers neither removal nor
        // unblocking.
        assertNull(menu.findItem(R.id.show_profile));
        assertNull(menu.findItem(R.id.user_from_favorite));
        assertNull(menu.findItem(R.id.user_unblock));
        clickMenuItem(R.id.user_to_favorite);
        // Waits until the server has the favourite in contacts type 3 and a reopened menu offers
        // removal instead of adding.
        TestSupport.waitUntil(() -> me.list("a-contacts/", 3).contains(her.login) && menuHas(menuButton, R.id.user_from_favorite));
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.user_to_favorite));
        clickMenuItem(R.id.user_block);
        TestSupport.waitUntil(() -> me.list("a-contacts/", 5).contains(her.login) && menuHas(menuButton, R.id.user_unblock));
        // Blocking moves her to type 5 and out of the favourites list of type 3.
        assertFalse(me.list("a-contacts/", 3).contains(her.login));
        clickMenuItem(R.id.user_unblock);
        TestSupport.waitUntil(() -> !me.list("a-contacts/", 5).contains(her.login));
        // After unblocking she is in contacts type 0 and no longer in type 5.
        assertTrue(me.list("a-contacts/", 0).contains(her.login));

        // The chat button opens the chat, and back returns to the same profile with its header
        // intact.
        profile.getView().findViewById(R.id.button_chat_container).performClick();
        assertTrue(top() instanceof CurrentChatFragment);
        UserHomeActivity.getInstance().onBackPressed();
        assertEquals(profile, top());
        assertEquals("Flora, 30", text(profile.getView(), R.id.profile_header_name));
    }

    // ---- geo chats ----

    /** Opens the geo chats from the bottom menu and returns the list once its rows are there. */
    private static ListView geoChats() {
        ((ViewGroup) UserHomeActivity.getInstance().bottomMenuView).getChildAt(2).performClick();
        ListView chats = (ListView) top().getView();
        TestSupport.waitUntil(() -> chats.getAdapter() != null);
        // Lays the list out once so getChildAt(0) returns the first row.
        rows(chats);
        return chats;
    }

    @Test
    public void geoChatListRowsShowTheServersChats() throws Exception {
        // Gwen's position sets the distance the server reports for the first chat.
        new Member("Gwen", 30, "55.7858").logIn();
        View row = geoChats().getChildAt(0);
        assertEquals("Coffee near the Kremlin", text(row, R.id.geo_chat_title));
        assertEquals("3.3 km", text(row, R.id.geo_chat_distance));
        assertEquals("3", text(row, R.id.geo_chat_participants_count));
        // A member who does not own the chat sees neither the owner icon nor the edit button.
        assertEquals(View.GONE, row.findViewById(R.id.adminStatusIcon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.geo_chat_edit_button).getVisibility());
        row.performClick();
        assertEquals("Coffee near the Kremlin", top().getActionBarTitle());
    }

    @Test
    public void geoChatOwnerSeesTheOwnerIconAndEditOnHerChat() {
        // This seeded account owns the first chat, so its row shows the owner icon and the edit
        // button.
        TestSupport.logIn("maria@seed.example", "password1");
        View row = geoChats().getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.adminStatusIcon).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.geo_chat_edit_button).getVisibility());
        row.findViewById(R.id.geo_chat_edit_button).performClick();
        assertTrue(top() instanceof GeoChatCreateFragment);
    }

    @Test
    public void geoChatParticipantCardAsksToGetAcquaintedAndComplains() throws Exception {
        Member me = new Member("Hanna");
        me.logIn();
        geoChats().getChildAt(0).performClick();
        ListView messages = (ListView) top().getView();
        TestSupport.waitUntil(() -> messages.getAdapter() != null);
        // The messages adapter holds plain strings, and the first one is the chat's opening
        // message.
        assertEquals("Anyone up for coffee today?", messages.getAdapter().getItem(0));
        BaseFragment chat = top();
        // Tapping a message opens its author's card in place of the chat.
        messages.performItemClick(null, 0, 0);
        GeoChatUserProfileFragment card = (GeoChatUserProfileFragment) top();
        TestSupport.waitUntil(() -> text(card.getView(), R.id.profile_header_name).startsWith("Anonymous"));
        assertEquals("Anonymous, 25", text(card.getView(), R.id.profile_header_name));
        assertEquals("Karma: 0", text(card.getView(), R.id.carma_value));

        View ask = card.getView().findViewById(R.id.request_person_button);
        // Each wait until the button is enabled again marks the end of a request. The first
        // request shows "Your request was sent", and the repeat shows "Request already sent".
        ask.performClick();
        TestSupport.waitUntil(ask::isEnabled);
        assertEquals("Your request was sent", ShadowToast.getTextOfLatestToast());
        ask.performClick();
        TestSupport.waitUntil(ask::isEnabled);
        assertEquals("Request already sent", ShadowToast.getTextOfLatestToast());

        // Complaining returns to the chat at once; the toast comes after the server answers.
        card.getView().findViewById(R.id.complain_user_button).performClick();
        assertEquals(chat, top());
        TestSupport.waitUntil(() -> "The user is blocked".equals(ShadowToast.getTextOfLatestToast()));
        // In the server's messages for chat 1, the last entry is marked blamed 1 while the first
        // stays 0.
        JSONArray seen = me.call("a-geochat_messages/", "chat_id", "1", "offset", "0").getJSONArray("messages");
        assertEquals(1, seen.getJSONObject(seen.length() - 1).getInt("blamed"));
        assertEquals(0, seen.getJSONObject(0).getInt("blamed"));
    }

    // ---- K. likes, views, blocked users ----

    /** My profile summary, as the menu item of the main screens opens it. */
    private static View myProfile() {
        // Pushes the profile summary under the tag UserHomeActivity uses for it, then returns its
        // view once the app settles.
        UserHomeActivity.addFragment(new MyProfileInfoFragment(), UserHomeActivity.MY_PROFILE_INFOTAG, false);
        return top().getView();
    }

    /** The list of the screen on top, once it shows n rows. */
    private static ListView listOf(int id, int n) {
        ListView list = (ListView) top().getView().findViewById(id);
        // Counts laid-out rows, so a pending row does not count toward n.
        TestSupport.waitUntil(() -> rows(list).size() == n);
        return list;
    }

    @Test
    public void whoViewedMeListsTheViewerAndOpensHerProfileBehindThePremiumGate() throws Exception {
        Member viewer = new Member("Iris", 33);
        Member me = new Member("Ida");
        // Opening my profile through a-user records a view, and my counter of new views becomes 1.
        viewer.call("a-user/", "login", me.login);
        assertEquals(1, me.call("a-myprofile").getJSONObject("counts").getInt("look_new"));
        me.logIn();
        myProfile().findViewById(R.id.view_count_container).performClick();
        ViewsFragment views = (ViewsFragment) top();
        assertEquals("Profile views", views.getActionBarTitle());
        ListView list = listOf(R.id.views_month, 1);
        assertEquals("Iris, 33|", rowNames(list));
        // Showing the list resets the counter of new views to 0.
        assertEquals(0, me.call("a-myprofile").getJSONObject("counts").getInt("look_new"));

        new Member("Inga", 29).call("a-user/", "login", me.login);
        // After a pull to refresh, the new viewer is listed above the earlier one.
        TestSupport.pull(views.getView().findViewById(R.id.views_month_container));
        TestSupport.waitUntil(() -> rowNames(list).equals("Inga, 29|Iris, 33|"));
        // a pull that fails keeps the rows
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout = views.getView().findViewById(R.id.views_month_container);
        // Maintenance mode makes the refresh unanswerable. The finally block turns it off so later
        // tests reach the server.
        TestSupport.server().setMaintenance(true);
        try {
            TestSupport.pull(layout);
            TestSupport.waitUntil(() -> !layout.isRefreshing());
        } finally {
            TestSupport.server().setMaintenance(false);
        }
        assertEquals("Inga, 29|Iris, 33|", rowNames(list));

        // Opening a viewer's profile from this list is behind the premium gate, so the views
        // screen stays on top.
        rows(list).get(0).performClick();
        TestSupport.waitUntil(() -> popupShows(R.id.buy_premium_popup_root));
        assertEquals(views, top());
    }

    @Test
    public void whoILikeAndWhoLikedMeInTwoTabs() throws Exception {
        Member liked = new Member("Jade", 24);
        Member fan = new Member("Joan", 41);
        Member me = new Member("Jana");
        me.call("a-like/", "login", liked.login, "like", "1", "game", "0");
        fan.call("a-like/", "login", me.login, "like", "1", "game", "0");
        me.logIn();
        myProfile().findViewById(R.id.likes_count_container).performClick();
        SympathyFragment likes = (SympathyFragment) top();
        assertEquals("Likes", likes.getActionBarTitle());
        TabHost tabs = (TabHost) likes.getView().findViewById(android.R.id.tabhost);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals("Jade, 24|", rowNames(listOf(R.id.i_like, 1)));

        tabs.setCurrentTab(1);
        ListView fans = listOf(R.id.i_liked, 1);
        assertEquals("Joan, 41|", rowNames(fans));
        // Showing the second tab resets the counter of new likes to 0.
        assertEquals(0, me.call("a-myprofile").getJSONObject("counts").getInt("like_new"));
        rows(fans).get(0).performClick();
        TestSupport.waitUntil(() -> popupShows(R.id.buy_premium_popup_root));
        assertEquals(likes, top());

        LPApplication.currentPopupWindow.dismiss();
        tabs.setCurrentTab(0);
        rows(listOf(R.id.i_like, 1)).get(0).performClick();
        assertTrue(top() instanceof OtherUserProfileFragment);
    }

    @Test
    public void mutualLikesListTheMatchAndOpenHerProfile() throws Exception {
        Member match = new Member("Klara", 26);
        Member me = new Member("Kira");
        me.call("a-like/", "login", match.login, "like", "1", "game", "0");
        match.call("a-like/", "login", me.login, "like", "1", "game", "0");
        me.logIn();
        myProfile().findViewById(R.id.mutual_sympathy_count_container).performClick();
        SympathyFragment mutual = (SympathyFragment) top();
        TabHost tabs = (TabHost) mutual.getView().findViewById(android.R.id.tabhost);
        // In the mutual mode, the same SympathyFragment hides its tab widget.
        assertEquals(View.GONE, tabs.getTabWidget().getVisibility());
        ListView list = listOf(R.id.both_like, 1);
        assertEquals("Klara, 26|", rowNames(list));
        assertEquals(0, me.call("a-myprofile").getJSONObject("counts").getInt("mutual_new"));
        rows(list).get(0).performClick();
        assertTrue(top() instanceof OtherUserProfileFragment);
    }

    @Test
    public void mutualLikesEmptyShowTheirTextAndPlayOpensTheGame() throws Exception {
        // Lotta exists but has no like with Linn, so Linn's mutual list is empty and shows its
        // placeholder text.
        new Member("Lotta");
        new Member("Linn").logIn();
        myProfile().findViewById(R.id.mutual_sympathy_count_container).performClick();
        View root = top().getView();
        TestSupport.waitUntil(() -> root.findViewById(R.id.first_move_stub).getVisibility() == View.VISIBLE);
        assertEquals("Here you will see your mutual likes", text(root, R.id.first_move_tv_message));
        root.findViewById(R.id.play_game_btn).performClick();
        assertTrue(top() instanceof DatingsFragment);
    }

    @Test
    public void whoViewedMeLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        List<Member> viewers = new java.util.ArrayList<>();
        // 21 viewers fill more than one page, as the test's name requires.
        for (int i = 0; i < 21; i++) {
            viewers.add(new Member("Viewer"));
        }
        Member me = new Member("Mila");
        for (Member viewer : viewers) {
            viewer.call("a-user/", "login", me.login);
        }
        me.logIn();
        myProfile().findViewById(R.id.view_count_container).performClick();
        ListView list = (ListView) top().getView().findViewById(R.id.views_month);
        TestSupport.waitUntil(() -> {
            rows(list);
            // Selecting the last row on every poll brings the list's end into view, which triggers
            // loading the next page, until the wrapped adapter holds all 21.
            list.setSelection(list.getCount() - 1);
            return ((ViewsFragment.ViewsAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 21;
        });
        ViewsFragment.ViewsAdapter adapter = (ViewsFragment.ViewsAdapter) list.getAdapter();
        assertEquals(21, adapter.getCount());
        java.util.Set<String> logins = new java.util.HashSet<>();
        for (int i = 0; i < 21; i++) {
            logins.add(((OtherUser) adapter.getItem(i)).login);
        }
        // 21 distinct logins show that no viewer was repeated or lost across pages.
        assertEquals(21, logins.size());
    }

    @Test
    public void blockedUsersListAndUnblock() throws Exception {
        Member blocked = new Member("Lore", 35);
        Member me = new Member("Lea");
        // Moving her into the "blk" folder blocks her before login, so the blocked list has one
        // row.
        me.call("a-movetodir/", "login", blocked.login, "dir", "blk");
        me.logIn();
        myProfile().findViewById(R.id.settings_container).performClick();
        top().getView().findViewById(R.id.blocked_user).performClick();
        BlockedUserFragment list = (BlockedUserFragment) top();
        assertEquals("Blocked users", list.getActionBarTitle());
        // The blocked list reuses the views_month id for its ListView.
        ListView rows = listOf(R.id.views_month, 1);
        assertEquals("Lore, 35|", rowNames(rows));

        rows(rows).get(0).performClick();
        assertTrue(top() instanceof OtherUserProfileFragment);
        UserHomeActivity.getInstance().onBackPressed();
        TestSupport.settle();
        // Records the background pool's completed tasks, so the loop below can tell when the
        // unblock request has run.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        rows(rows).get(0).findViewById(R.id.blocked_img_container).performClick();
        // Busy-waits up to 60 seconds without running the main looper, so the server's answer is
        // in but its UI update is still queued.
        for (long end = System.currentTimeMillis() + 60000; pool.getCompletedTaskCount() == done && System.currentTimeMillis() < end; ) {
            Thread.onSpinWait(); // until the server has answered; the answer waits for the main thread
        }
        // The ListView's own count still equals the adapter's, so the adapter has not changed
        // without notifying the list.
        assertEquals(rows.getCount(), rows.getAdapter().getCount()); // the list changes only with its notice
        // Once the main thread runs, the row disappears and the server no longer lists her as
        // blocked.
        TestSupport.waitUntil(() -> rows.getCount() == 0);
        assertTrue(rows(rows).isEmpty());
        assertFalse(me.list("a-contacts/", 5).contains(blocked.login));
    }
}
