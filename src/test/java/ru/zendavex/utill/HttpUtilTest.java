/*
 * Tests drive AccountService and its HttpUtil against the StandInServer that TestSupport runs,
 * covering registration, login, losing and renewing the session, warning and maintenance answers,
 * offline and unreachable-server handling, cancelling a request's task, and multipart upload. Each
 * request goes through inBackground, which runs it on a new thread while TestSupport.waitUntil
 * waits for the answer. register answers a captcha when the server asks for one. dropSession
 * removes only the ext_session cookie. All tests share the LPApplication singleton, its
 * AccountService and the LPCookieManager cookies, so most of them register a login built from
 * System.nanoTime().
 */
package ru.zendavex.utill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.wonder.dating.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.LPResponse;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WorksOnServerStub;
import standin.StandInServer;

/** Jobs 5 and 6: HttpUtil's rules as AccountService meets them against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    /**
     * Every account these tests register and log in with uses this password, so authUser and
     * TestSupport.logIn can sign in again after register.
     */
    private static final String PASSWORD = "password1";

    @Test
    public void accountServiceRegistersRefusesTheSameLoginLogsInAndLoadsTheUser() {
        // The nanoTime suffix gives a fresh login on each call, so the first registration cannot
        // meet an existing account.
        String login = "h" + System.nanoTime() + "@test.example";
        // There is no API token before registering. A successful registration stores one, and
        // asking again for the same login gives USER_EXISTS instead of 0.
        assertNull(LPCookieManager.getInstance().getCookie("api_token"));
        assertEquals(0, register(login).errno);
        assertNotNull(LPCookieManager.getInstance().getCookie("api_token"));
        assertEquals(LPResponse.USER_EXISTS, register(login).errno);

        // Clearing the cookies removes the session that registration left, so authUser has to log
        // in from nothing.
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        assertTrue(inBackground(() -> service().authUser(login, PASSWORD, false, false, false, false)).ok);
        assertEquals(login, service().getUser().login);
        assertEquals("Nina", service().getUser().name);
        // initUser reloads the user with the session that authUser set up, and the login stays the
        // same.
        assertTrue(inBackground(() -> service().initUser()).ok);
        assertEquals(login, service().getUser().login);
    }

    @Test
    public void lostSessionIsReturnedBeforeAuthRecoveredAfterAuthAndEndsInLogoutWhenReAuthFails() {
        String login = "r" + System.nanoTime() + "@test.example";
        assertEquals(0, register(login).errno);
        LPApplication app = LPApplication.getInstance();
        // While the app is in the INIT status and no one has logged in, a lost session is only
        // reported: initUser returns AUTH_REQUIRED and leaves no user.
        app.setApplicationStatus(LPApplication.APP_STATUS_INIT);
        dropSession();
        assertEquals(LPResponse.AUTH_REQUIRED, inBackground(() -> service().initUser()).errno);
        assertNull(service().getUser());

        // After a login, the same loss is repaired inside the request: loadUserInterests succeeds
        // and a new ext_session cookie exists.
        UserHomeActivity home = TestSupport.logIn(login, PASSWORD);
        dropSession();
        LPResponse answer = inBackground(() -> service().loadUserInterests(null));
        // strErr is the assertion message, so a failure shows the server's error text.
        assertTrue(answer.strErr.toString(), answer.ok);
        assertNotNull(LPCookieManager.getInstance().getCookie("ext_session"));

        // Storing a different value with setLastUserLogin2 makes the silent re-login fail. The
        // request then gives UNKNOWN_ERROR and the app logs out: the status goes back to INIT and
        // the home screen finishes.
        Settings.setLastUserLogin2("wrong-password");
        dropSession();
        assertEquals(LPResponse.UNKNOWN_ERROR, inBackground(() -> service().loadUserInterests(null)).errno);
        TestSupport.startNext(SplashActivity.class);
        assertEquals(LPApplication.APP_STATUS_INIT, app.getApplicationStatus());
        assertTrue(home.isFinishing());
    }

    @Test
    public void maintenanceOpensTheStubAndWarningsAreShown() {
        StandInServer server = TestSupport.server();
        // A warning rides on a normal answer. regcheck still succeeds, and the warning text comes
        // out as a toast. The test polls for the toast instead of reading it at once.
        server.setWarning("Works tonight");
        try {
            assertTrue(inBackground(() -> service().regcheck("x" + System.nanoTime() + "@test.example", "mail")).ok);
            TestSupport.waitUntil(() -> "Works tonight".equals(ShadowToast.getTextOfLatestToast()));
            // a raw "get" answer is handed back unparsed
            LPResponse raw = inBackground(() -> service().getHttpUtil().httpRequestWrapper(
                    LPApplication.BASE_SERVER_API_URL + "a-regcheck/", null, -1, 0, false, "get"));
            assertTrue(raw.ok);
            // A raw "get" answer carries the warning text inside its unparsed body.
            assertTrue(raw.strServerResponse.contains("Works tonight"));
        } finally {
            // The warning and maintenance flags live on the shared server, so each is reset in a
            // finally block to keep it from leaking into later tests.
            server.setWarning(null);
        }
        server.setMaintenance(true);
        try {
            // In maintenance mode, the request fails with WORKS_ON_SERVER and the stub message. It
            // also starts WorksOnServerStub.
            LPResponse answer = inBackground(() -> service().regcheck("y@test.example", "mail"));
            assertEquals(LPResponse.WORKS_ON_SERVER, answer.errno);
            assertEquals(LPApplication.getInstance().getString(R.string.err_works_on_server_stub), answer.strErr);
            Intent stub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WorksOnServerStub.class.getName(), stub.getComponent().getClassName());
            // The mask checks that FLAG_ACTIVITY_CLEAR_TASK is set, whatever other flags the
            // intent carries.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, stub.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } finally {
            server.setMaintenance(false);
        }
    }

    @Test
    public void offlineAnswersWithoutTryingAndAnUnreachableServerIsRetriedThenGivenUp() throws Exception {
        LPApplication app = LPApplication.getInstance();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the device looks offline. The answer is CONNECTION_GONE with the
        // no-internet text.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            // before login no screen is opened (after it: SplashJobsTest, the no-internet screen)
            LPResponse answer = inBackground(() -> service().regcheck("z@test.example", "mail"));
            assertEquals(LPResponse.CONNECTION_GONE, answer.errno);
            assertEquals(app.getString(R.string.err_no_internet), answer.strErr);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // The saved NetworkInfo is put back even if an assertion fails, so later requests see
            // a network again.
            shadowOf(cm).setActiveNetworkInfo(network);
        }

        long start = System.currentTimeMillis();
        // Nothing listens on port 1 of the loopback address, so every attempt fails. The wrapper
        // gives up with UNKNOWN_ERROR and err_internet_failed, and only after retrying: the whole
        // call takes at least 7000 ms.
        LPResponse given = inBackground(() -> service().getHttpUtil().httpRequestWrapper("http://127.0.0.1:1/api/a-regcheck/", null, false));
        assertEquals(LPResponse.UNKNOWN_ERROR, given.errno);
        assertEquals(app.getString(R.string.err_internet_failed), given.strErr);
        assertTrue(System.currentTimeMillis() - start >= 7000);

        // the server comes back while the request waits between attempts
        StandInServer server = TestSupport.server();
        server.stop();
        LPResponse[] back = new LPResponse[1];
        // This request runs on a bare thread instead of inBackground, so the test can watch the
        // thread's state.
        Thread request = new Thread(() -> back[0] = service().regcheck("w" + System.nanoTime() + "@test.example", "mail"));
        request.start();
        // TIMED_WAITING shows the request is sleeping between attempts. The server is started only
        // then, and the next attempt succeeds.
        TestSupport.waitUntil(() -> request.getState() == Thread.State.TIMED_WAITING);
        server.start();
        TestSupport.waitUntil(() -> back[0] != null);
        assertTrue(back[0].ok);
    }

    @Test
    public void aRequestsTaskCancelledByCodeTakesItsWaitDialogAway() {
        // The task gets an activity from TestSupport.launch, and its wait dialog shows as soon as
        // it is executed.
        LPAsyncTask<Void, Void, LPResponse> task = new LPAsyncTask<Void, Void, LPResponse>(TestSupport.launch()) {
            @Override
            protected LPResponse doInBackground(Void... none) {
                // The unreachable address keeps the request busy in its retries while the test
                // cancels the task.
                return service().getHttpUtil().httpRequestWrapper("http://127.0.0.1:1/api/a-regcheck/", null, false);
            }
        };
        // The task is made not cancelable, yet lpCancel from code still ends it and dismisses
        // mDialog once the task is FINISHED.
        task.setCancelable(false);
        task.executeInThreadPool();
        assertTrue(task.mDialog.isShowing());
        task.lpCancel();
        TestSupport.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(task.mDialog.isShowing());
    }

    @Test
    public void uploadStoresThePhotoAndAnUploadWithoutSessionLogsInAgain() throws Exception {
        String login = "u" + System.nanoTime() + "@test.example";
        assertEquals(0, register(login).errno);
        TestSupport.logIn(login, PASSWORD);
        File jpeg = File.createTempFile("upload", ".jpg");
        // A blank 64x48 JPEG is written to a temporary file to serve as the photo.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The parts alternate between a field name and its value: the file name, the id of the
        // user's main album under "sys", and the File itself under "file".
        Object[] parts = {"name", jpeg.getName(), "sys", String.valueOf(service().getUser().mainAlbum.id), "file", jpeg};
        String url = LPApplication.BASE_SERVER_API_URL + "a-addfoto/";

        LPResponse stored = inBackground(() -> service().getHttpUtil().sendMultiPart(url, parts, HttpUtil.ADD_FOTO));
        assertTrue(stored.strErr.toString(), stored.ok);
        assertTrue(inBackground(() -> service().loadUserMainAlbum()).ok);
        // The id the upload answer reports matches the first photo of the main album after it is
        // reloaded.
        assertEquals(stored.jsResponse.getJSONObject("photo").getInt("id"), service().getUser().mainAlbum.photos.get(0).id);

        dropSession();
        // Without a session, the upload answers AUTH_REQUIRED, yet the ext_session cookie is back,
        // which shows that a login took place.
        assertEquals(LPResponse.AUTH_REQUIRED,
                inBackground(() -> service().getHttpUtil().sendMultiPart(url, parts, HttpUtil.ADD_FOTO)).errno);
        assertNotNull(LPCookieManager.getInstance().getCookie("ext_session"));
    }

    /**
     * Every call returns the same AccountService of the application singleton, so users and
     * sessions carry over between steps.
     */
    private static AccountService service() {
        return LPApplication.getInstance().getAccountService();
    }

    /** Registers as CreateUserMasterActivity3 does, answering the server's captcha if it asks. */
    private static LPResponse register(String login) {
        LPResponse answer = inBackground(() -> service().createNewUser(login, PASSWORD, "Nina", "1/1/1990", 2, "2", "2",
                null, null, null, false, "1", 37.62, 55.75, null, null));
        // On CAPTCHA_REQUIRED, the token comes from detail.capserv and its code from the server's
        // getCaptchaCode. The second call repeats the same fields with both of them added.
        if (answer.errno == LPResponse.CAPTCHA_REQUIRED) {
            String token = answer.jsResponse.optJSONObject("detail").optString("capserv");
            answer = inBackground(() -> service().createNewUser(login, PASSWORD, "Nina", "1/1/1990", 2, "2", "2",
                    null, null, null, false, "1", 37.62, 55.75, token, TestSupport.server().getCaptchaCode(token)));
        }
        return answer;
    }

    /** The session ends as when it expires: the cookie is gone, the API token stays. */
    private static void dropSession() {
        LPCookieManager cookies = LPCookieManager.getInstance();
        cookies.getCookieStore().remove(null, cookies.getCookie("ext_session"));
    }

    /** Requests run off the main thread, as in the app; the main looper runs meanwhile. */
    private static LPResponse inBackground(Supplier<LPResponse> request) {
        // The one-element array is a holder that the lambda can write to. If the request returns
        // null or throws, answer[0] stays null and the wait cannot end on it.
        LPResponse[] answer = new LPResponse[1];
        new Thread(() -> answer[0] = request.get()).start();
        TestSupport.waitUntil(() -> answer[0] != null);
        return answer[0];
    }
}
