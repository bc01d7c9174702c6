/*
 * Tests signing in through a social network under Robolectric against a local HTTP server at BASE.
 * Helpers start LoginSocialAuthorizationActivity, wait until its WebView has loaded
 * BASE/social/<network>, and fetch server URLs with redirects off so a Location header can be
 * read. signIn chains the whole flow: tap a network button, reach its page, feed the server's
 * redirect to the WebView client as a browser would, and hand the finished screen's result back to
 * the login screen, which then leads through SplashActivity to UserHomeActivity. Tests cover
 * repeat sign-in, a linked account surviving a restart, token sign-in, a refused token falling
 * back to the page, and cancelling.
 */
package ru.zendavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.wonder.dating.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.utill.LPCookieManager;

/**
 * Job 22: sign-in through a social network. The networks are not rebuilt: the stand-in server
 * plays the provider's page, and the test plays the browser the WebView would be.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSocialTest {

    /**
     * Every provider URL the tests wait for or build starts with this.
     */
    private static final String BASE = "http://127.0.0.1:18765";

    private static LoginSocialAuthorizationActivity start(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginSocialAuthorizationActivity.class);
        // setup() runs create, start and resume, so the screen has already acted on its extras
        // when it is returned.
        return Robolectric.buildActivity(LoginSocialAuthorizationActivity.class, intent.putExtras(extras)).setup().get();
    }

    /** The provider page the WebView was sent to. */
    private static WebView providerPage(Activity screen, String network) {
        WebView web = screen.findViewById(R.id.login_social_auth_webview);
        // The last loaded URL is null before any load; String.valueOf turns that into "null", so
        // startsWith stays false instead of throwing.
        TestSupport.waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(BASE + "/social/" + network));
        return web;
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With redirects off, a 3xx answer keeps its Location header for the test to pass to the
        // WebView client.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    /** The login screen, from the launcher. */
    private static LoginMainActivity loginScreen() {
        TestSupport.launch().findViewById(R.id.login_btn).performClick();
        return TestSupport.startNext(LoginMainActivity.class);
    }

    /** A network's button on the login screen, "continue" on its page, and on to the home screen. */
    private static void signIn(LoginMainActivity loginScreen, int button, String network) throws Exception {
        ((ViewGroup) loginScreen.findViewById(R.id.login_social_buttons)).getChildAt(button).performClick();
        LoginSocialAuthorizationActivity screen = TestSupport.startNext(LoginSocialAuthorizationActivity.class);
        WebView web = providerPage(screen, network);
        // The Location of /done is the provider's callback; offering it to
        // shouldOverrideUrlLoading plays the WebView's navigation, after which the screen
        // finishes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, open(BASE + "/social/" + network + "/done").getHeaderField("Location"));
        TestSupport.waitUntil(screen::isFinishing);
        // Robolectric does not route activity results by itself; receiveResult calls the login
        // screen's onActivityResult with the finished screen's code and data.
        shadowOf(loginScreen).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Splash must start before home; startNext is called in that order.
        TestSupport.startNext(SplashActivity.class);
        TestSupport.startNext(UserHomeActivity.class);
    }

    @Test
    public void aFirstSignInThroughANetworkMakesTheAccountThatTheNextSignInFinds() throws Exception {
        // the OK button: no other test signs in as OK's demo user
        signIn(loginScreen(), 2, "od");
        AccountService service = LPApplication.getInstance().getAccountService();
        assertEquals("od.demo@social.example", service.getUser().login);
        // her meeting tells her account from another one made anew
        String meeting = service.createMeeting(1).strServerResponse.replaceAll(".*\"id_meet\":(\\d+).*", "$1");

        // The second sign-in must find the first account: a fresh account would lack the meeting
        // recorded above.
        TestSupport.restart("expired");
        signIn(loginScreen(), 2, "od");
        service = LPApplication.getInstance().getAccountService();
        assertEquals("od.demo@social.example", service.getUser().login);
        // For a response containing "id_meet":42, meeting is "42" and this looks for "id":42.
        assertTrue(service.getMyMeeting().strServerResponse.contains("\"id\":" + meeting));
    }

    @Test
    public void aNetworkOnTheLoginScreenSignsInItsLinkedUserWhoseSessionOutlastsARestart() throws Exception {
        // she signed up through VK before: her account is linked to the network's identity
        TestSupport.Account linked = new TestSupport.Account();
        // The greedy regex keeps what follows the last "sess=" in the redirect, which becomes the
        // account's ext_session cookie before registering.
        linked.cookies.put("ext_session", open(BASE + "/social/vk/done").getHeaderField("Location").replaceAll(".*sess=", ""));
        // nanoTime keeps the login unique across runs against the same server.
        linked.register("vk" + System.nanoTime() + "@test.example", "pass", "password1", "name", "Vika",
                "birthday", "1/1/1990", "lat", "55.75", "lon", "37.62");

        LoginMainActivity loginScreen = loginScreen();
        ViewGroup networks = loginScreen.findViewById(R.id.login_social_buttons);
        // Children 0, 1 and 2 open the vk, mr and od pages used in these tests.
        assertEquals(3, networks.getChildCount());
        networks.getChildAt(1).performClick();
        LoginSocialAuthorizationActivity cancelled = TestSupport.startNext(LoginSocialAuthorizationActivity.class);
        providerPage(cancelled, "mr");
        // A cancel arrives as RESULT_CANCELED with null data; the login screen must stay open for
        // another try.
        shadowOf(loginScreen).receiveResult(cancelled.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(loginScreen.isFinishing());

        signIn(loginScreen, 0, "vk");
        assertEquals(linked.login, LPApplication.getInstance().getAccountService().getUser().login);

        // Launching splash straight after the restart, with no login step, reaches home only if
        // the session was kept.
        TestSupport.restart(null);
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        TestSupport.startNext(UserHomeActivity.class);
        assertEquals(linked.login, LPApplication.getInstance().getAccountService().getUser().login);
    }

    @Test
    public void tokenSignInEndsAsNewUserWithTheNetworksData() {
        // Token extras skip the provider page; user_id 7001 reappears in the login below.
        LoginSocialAuthorizationActivity screen = start(new Intent().putExtra("social", 0)
                .putExtra("token", "vk-token").putExtra("user_id", "7001").putExtra("expires_in", "86400"));
        TestSupport.waitUntil(screen::isFinishing);

        assertEquals(LoginSocialAuthorizationActivity.LOGIN_SOCIAL_NEW_USER, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // the login comes from a-social_info, which answers only to the session cookie the screen
        // stored for the domain .datingsite.example: the cookie store sent it to 127.0.0.1 too
        assertEquals(".datingsite.example", LPCookieManager.getInstance().getCookie("ext_session").getDomain());
        assertEquals("3.7001@social.example", result.getStringExtra("login"));
        assertEquals("Demo", result.getStringExtra("nick"));
        assertEquals("1.1.1995", result.getStringExtra("birthday"));
        assertEquals("2", result.getStringExtra("sexpref"));
        assertTrue(result.getBooleanExtra("social_auth", false));
        // social_id echoes the social extra passed in.
        assertEquals(0, result.getIntExtra("social_id", -1));
    }

    @Test
    public void refusedTokenFallsBackToTheProviderPageWhichSignsIn() throws Exception {
        // An empty token is refused: the screen starts a second instance for web sign-in and
        // finishes itself cancelled.
        LoginSocialAuthorizationActivity tokenScreen = start(new Intent().putExtra("social", 0).putExtra("token", ""));
        LoginSocialAuthorizationActivity webScreen = TestSupport.startNext(LoginSocialAuthorizationActivity.class);
        TestSupport.waitUntil(tokenScreen::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tokenScreen).getResultCode());

        WebView web = providerPage(webScreen, "vk");
        String page;
        // The test reads the page as a browser would; try-with-resources closes the stream.
        try (InputStream in = open(shadowOf(web).getLastLoadedUrl()).getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(/social/vk/done)\"").matcher(page);
        // The page is the failure message, so a missing link shows the HTML received.
        assertTrue(page, link.find());
        String redirect = open(BASE + link.group(1)).getHeaderField("Location");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        TestSupport.waitUntil(webScreen::isFinishing);

        // This code, unlike LOGIN_SOCIAL_NEW_USER above, tells the caller the network identity
        // already has an account.
        assertEquals(LoginSocialAuthorizationActivity.LOGIN_SOCIAL_USER_EXISTS, shadowOf(webScreen).getResultCode());
        assertEquals("vk.demo@social.example", shadowOf(webScreen).getResultIntent().getStringExtra("login"));
    }

    @Test
    public void noNetworkOrACancelledProviderPageEndsWithoutResult() {
        // Without a social extra the screen finishes during setup.
        assertTrue(start(new Intent()).isFinishing());

        LoginSocialAuthorizationActivity screen = start(new Intent().putExtra("social", 0).putExtra("usewebauth", true));
        WebView web = providerPage(screen, "vk");
        // The screen finishes synchronously on the cancel URL, so no wait is needed before the
        // checks.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BASE + "/social/vk/cancel?error=user_denied");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
