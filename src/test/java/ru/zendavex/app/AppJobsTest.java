/*
 * Runs the application class and its services against the local test server. The tests cover
 * start-up configuration and billing set-up, loading the constants dictionary, reloading on
 * resume, location permission, sending and distance display, and long polling into the badge and
 * database, then clearing the data. Several tests overwrite static fields of LPApplication or
 * Settings and put them back in finally blocks, so later tests see the usual values even when an
 * assertion fails. Peer registers a new member with its own cookies for each role a test needs.
 */
package ru.zendavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.activeandroid.sebbia.query.Select;
import com.wonder.dating.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import ru.zendavex.TestSupport;
import ru.zendavex.backend.LongPollingClientService;
import ru.zendavex.backend.listener.OnLocationUpdateListener;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.GeoLocationService;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.LPGeoPoint;
import ru.zendavex.utill.Settings;

/** Jobs 1-10: start-up, resume, constants, billing, location, long polling, data reset. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * The password every Peer registers with and logIn types in.
     */
    private static final String PASSWORD = "password1";

    @Test
    public void startUpTakesServerAddressAndBillingEndsUnavailable() throws Exception {
        TestSupport.launch();
        LPApplication app = LPApplication.getInstance();
        assertEquals(app.getString(R.string.BASE_SERVER_API_URL), LPApplication.BASE_SERVER_API_URL);
        // Start-up fills the twelve-entry zodiac map and the hashed device id in the background,
        // so the test waits for both.
        TestSupport.waitUntil(() -> LPApplication.zodiacMap.size() == 12 && LPApplication.android_id_md5 != null);

        // this host has no Play services; where it has them, billing set-up ends unavailable
        assertNull(LPApplication.mHelper);
        // The finally block clears the helper and the flag again, so the rest of the run sees no
        // billing helper.
        LPApplication.isGooglePlayServicesAvailable = true;
        try {
            app.setupGoogleVending();
            assertNotNull(LPApplication.mHelper);
            assertFalse(LPApplication.isGoogleVendingReady);
            assertNull(app.googleInventory);
            assertTrue(app.SKUList.containsKey(app.getString(R.string.wonder_premium_account_for_month)));
            // The SKU is listed but has no details, since billing never became ready.
            assertNull(app.SKUList.get(app.getString(R.string.wonder_premium_account_for_month)));
        } finally {
            LPApplication.mHelper = null;
            LPApplication.isGooglePlayServicesAvailable = false;
        }

        // the next process start takes the dev menu's address, if it is one of this server
        Field created = LPApplication.class.getDeclaredField("isOnCreated");
        // The flag is cleared before each onCreate call so that call runs as a fresh process
        // start.
        created.setAccessible(true);
        String configured = LPApplication.BASE_SERVER_API_URL;
        try {
            // An address not under REFERRER is ignored, and the configured URL stays.
            Settings.setLastBaseUrl("http://10.0.0.2/api/");
            created.set(null, false);
            app.onCreate();
            assertEquals(configured, LPApplication.BASE_SERVER_API_URL);
            // An address formed from REFERRER plus /api/v2/ is accepted as the base URL.
            Settings.setLastBaseUrl(app.getString(R.string.REFERRER) + "/api/v2/");
            created.set(null, false);
            app.onCreate();
            assertEquals(app.getString(R.string.REFERRER) + "/api/v2/", LPApplication.BASE_SERVER_API_URL);
        } finally {
            LPApplication.BASE_SERVER_API_URL = configured;
        }
    }

    @Test
    public void constantDictionaryFillsStickerAndCoverMapsAndSkipsBadIds() throws Exception {
        // Both maps are emptied first, so the wait below cannot pass on data left by an earlier
        // test.
        LPApplication.stickerSetMap.clear();
        LPApplication.coverMap.clear();
        TestSupport.launch();
        TestSupport.waitUntil(() -> Settings.getConstDictionary() != null && !LPApplication.stickerSetMap.isEmpty()
                && !LPApplication.coverMap.isEmpty());
        JSONObject real = LPApplication.constantDictionary;
        int sets = real.getJSONObject("sticks").getJSONArray("sets").length();
        assertEquals(sets, LPApplication.stickerSetMap.size());
        // Each set appears once both in the in-memory map and in the StickerSet table.
        assertEquals(sets, new Select().from(StickerSet.class).execute().size());

        // A crafted dictionary: set -1 is dropped along with its sticker 5, and set 7 is kept but
        // only with sticker 70, since sticker -2 is dropped.
        LPApplication.constantDictionary = new JSONObject("{\"sticks\":{\"sets\":[{\"id\":-1,\"set\":[{\"id\":5}]},"
                + "{\"id\":7,\"name\":\"s\",\"set\":[{\"id\":-2},{\"id\":70}]}]}}");
        try {
            LPApplication.getInstance().getStickerData();
            assertEquals(List.of(7), new ArrayList<>(LPApplication.stickerSetMap.keySet()));
            assertEquals(List.of(70), new ArrayList<>(LPApplication.stickerMap.keySet()));
        } finally {
            LPApplication.constantDictionary = real;
            // Rerunning the loader rebuilds the maps from the real dictionary.
            LPApplication.getInstance().getStickerData();
        }
    }

    @Test
    public void resumingReloadsTheUserFromTheServer() {
        Peer me = new Peer().register("Resumer");
        UserHomeActivity home = TestSupport.logIn(me.login, PASSWORD);
        LPApplication app = LPApplication.getInstance();
        int before = app.getAccountService().getUser().newMessagesCount;

        // Another member sends a message, so the reload on resume should raise the unread count by
        // exactly one.
        new Peer().register("Writer").call("a-send/", "login", me.login, "msg", "Hello there");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // Pausing marks the app paused, and resuming must bring it back to authorised after the
        // reload.
        assertEquals(LPApplication.APP_STATUS_PAUSED, app.getApplicationStatus());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        TestSupport.waitUntil(() -> app.getApplicationStatus() == LPApplication.APP_STATUS_USER_AUTH
                && app.getAccountService().getUser().newMessagesCount == before + 1);

        // a resume before the start-up thread has made the analytics tracker ends all the same
        Object tracker = ReflectionHelpers.getStaticField(LPApplication.class, "googleAnalyticsTracker");
        // With the tracker gone, the resume must still reach the authorised status.
        ReflectionHelpers.setStaticField(LPApplication.class, "googleAnalyticsTracker", null);
        try {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
            TestSupport.waitUntil(() -> app.getApplicationStatus() == LPApplication.APP_STATUS_USER_AUTH);
        } finally {
            ReflectionHelpers.setStaticField(LPApplication.class, "googleAnalyticsTracker", tracker);
        }
    }

    @Test
    public void locationAskedForAtStartIsKeptToldSentAndShownAsDistanceUnlessTurnedOff() throws Exception {
        Peer other = new Peer().register("Neighbour");
        Peer me = new Peer().register("Walker");
        SplashActivity splash = TestSupport.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // The splash screen asked for coarse location first, and the test answers that request as
        // granted.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // this host has no Play services: the start is retried each second, each retry's thread ending the last
        Set<Thread> starting = updateThreads();
        TestSupport.waitUntil(() -> {
            Set<Thread> now = updateThreads();
            if (starting.containsAll(now)) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            }
            return !starting.containsAll(now) && now.size() == starting.size();
        });
        // Logs in from the same splash screen so the granted permission stays in force.
        TestSupport.logIn(splash, me.login, PASSWORD);
        LPApplication app = LPApplication.getInstance();
        assertTrue(app.getGeoLocation().checkPermission());
        List<Location> heard = new ArrayList<>();
        OnLocationUpdateListener listener = new OnLocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location) {
                heard.add(location);
            }

            @Override
            public void onLocationStateChanged(boolean enabled) {
            }
        };
        // 0.03 degrees north of the other member: 3.3 km
        Location fix = location(55.78, 37.62);
        // Converts the fix to map coordinates the same way, giving the values the server should
        // store.
        LPGeoPoint point = new LPGeoPoint();
        point.setNewLocation(fix);
        GeoLocationService.addLocationUpdateListener(listener);
        try {
            app.getGeoLocation().onLocationChanged(fix);
            // initUser reloads the user from the server; the wait ends once the stored map x
            // matches the fix.
            TestSupport.waitUntil(() -> app.getAccountService().initUser().ok
                    && app.getAccountService().getUser().map_x == point.getX());
            assertEquals(point.getY(), app.getAccountService().getUser().map_y);
            assertSame(fix, app.getGeoLocation().getLastKnownLocation());
            // Registered listeners hear the exact Location object passed in.
            assertEquals(List.of(fix), heard);

            OtherUserProfileFragment profile = new OtherUserProfileFragment();
            OtherUser user = new OtherUser();
            // The profile gets only the other member's login, and its distance comes from the
            // reloaded data and the current location.
            user.updateUserData(new JSONObject().put("login", other.login));
            profile.setUser(user);
            UserHomeActivity.addFragment(profile, OtherUserProfileFragment.class.getName(), false);
            // The fix is 0.03 degrees north of the registered 55.75: 0.03 × about 111 km per
            // degree is 3.3 km.
            TestSupport.waitUntil(() -> profile.getView() != null && ((TextView) profile.getView()
                    .findViewById(R.id.location_tv)).getText().toString().equals("Moscow, 3.3 km"));

            // With sending off, listeners still hear the New York fix (two heard), but the server
            // keeps the Moscow map x.
            Settings.setSendUserLocationPermissionIsEnabled(false);
            app.getGeoLocation().onLocationChanged(location(40.7128, -74.0060));
            TestSupport.waitUntil(() -> heard.size() == 2);
            assertTrue(app.getAccountService().initUser().ok);
            assertEquals(point.getX(), app.getAccountService().getUser().map_x);

            // west of Greenwich is left of the map's centre, 128 pixels at zoom 0
            Settings.setSendUserLocationPermissionIsEnabled(true);
            // After sending is switched back on, the same fix reaches the server and changes map
            // x.
            app.getGeoLocation().onLocationChanged(location(40.7128, -74.0060));
            TestSupport.waitUntil(() -> app.getAccountService().initUser().ok
                    && app.getAccountService().getUser().map_x != point.getX());
            // 128 << 22 is 536,870,912, so map x must be below that value.
            assertTrue(app.getAccountService().getUser().map_x < 128 << 22);
        } finally {
            GeoLocationService.removeLocationUpdateListener(listener);
        }
    }

    @Test
    public void longPollingBringsAnotherUsersMessageToTheBadgeAndTheDatabaseUntilDataReset() {
        Peer me = new Peer().register("Reader");
        UserHomeActivity home = TestSupport.logIn(me.login, PASSWORD);
        // Login asks for the long-polling service, but Robolectric only records the intent, so the
        // test builds and starts it itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LongPollingClientService.class.getName(), started.getComponent().getClassName());
        ServiceController<LongPollingClientService> service =
                Robolectric.buildService(LongPollingClientService.class, started).create().startCommand(0, 1);
        try {
            Peer writer = new Peer().register("Poller");
            int before = UserHomeActivity.newmess;
            // The message is sent only once the long-polling observable has an observer.
            TestSupport.waitUntil(() -> LPApplication.getInstance().getLongPollingObservable().countObservers() > 0);
            writer.call("a-send/", "login", me.login, "msg", "Are you there?");
            // The badge on the fifth bottom menu item shows the new-message count.
            TextView badge = (TextView) ((ViewGroup) home.bottomMenuView).getChildAt(4).findViewById(R.id.home_menu_badge);
            TestSupport.waitUntil(() -> badge.getText().toString().equals(String.valueOf(before + 1)));
            // The message also lands in the database, linked to the sender's login.
            ChatMessage stored = new Select().from(ChatMessage.class).where("message = ?", "Are you there?").executeSingle();
            assertEquals(writer.login, stored.otherUser.login);
        } finally {
            // The service is destroyed even if an assertion above fails.
            service.destroy();
        }

        // After clearing, the message, other-user and user tables are all empty.
        LPApplication.clearDBandMaps();
        assertTrue(new Select().from(ChatMessage.class).execute().isEmpty());
        assertTrue(new Select().from(OtherUser.class).execute().isEmpty());
        assertTrue(new Select().from(User.class).execute().isEmpty());
    }

    private static Set<Thread> updateThreads() {
        // Keeps threads whose class name starts with GeoLocationService's name, which covers it
        // and its nested classes.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith(GeoLocationService.class.getName())).collect(Collectors.toSet());
    }

    private static Location location(double lat, double lon) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /** Another member, talking to the stand-in server over plain HTTP with cookies of its own. */
    private static final class Peer extends TestSupport.Account {
        Peer register(String name) {
            // The login is made unique with nanoTime. The registered position 55.75, 37.62 is the
            // base the 3.3 km distance is measured from.
            register("p" + System.nanoTime() + "@test.example", "pass", PASSWORD, "name", name, "birthday", "1/1/1990",
                    "lon", "37.62", "lat", "55.75");
            return this;
        }
    }
}
