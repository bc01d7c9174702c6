package ru.zendavex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wonder.dating.R;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPCookieManager;
import standin.StandInServer;

/**
 * Starts the stand-in server once per test JVM (or uses one already listening on its port, started with the
 * README's command; its test hooks are then out of reach) and drives the app the way a user does.
 */
public final class TestSupport {

    private static StandInServer server;
    private static boolean external;

    private TestSupport() {
    }

    public static synchronized StandInServer server() {
        if (server == null && !external) {
            try {
                server = StandInServer.start(StandInServer.DEFAULT_PORT);
            } catch (BindException e) {
                external = true;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds: background tasks post their results to it. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 60 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's pooled tasks have ended, the pool staying idle over five checks, and their results are shown. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] idleChecks = {0};
        waitUntil(() -> {
            boolean idle = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            idleChecks[0] = idle ? idleChecks[0] + 1 : 0;
            return idleChecks[0] >= 5;
        });
    }

    /** Pulls the refresh layout down, as a finger does: its listener is told. */
    public static void pull(View layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the next activity the app starts, checks its class, and creates and shows it. The platform's
     * permission dialogs are passed over.
     */
    public static <T extends Activity> T startNext(Class<T> type) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction()));
        if (!type.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent().getClassName() + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The launcher, as a new user sees it: the login and registration buttons once the app is ready. */
    public static SplashActivity launch() {
        server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitUntil(() -> splash.findViewById(R.id.login_btn).getVisibility() == View.VISIBLE);
        // the platform's location permission dialog, which the user leaves for now
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return splash;
    }

    /** From the launcher through the login screen to the home screen. */
    public static UserHomeActivity logIn(String login, String password) {
        return logIn(launch(), login, password);
    }

    public static UserHomeActivity logIn(SplashActivity splash, String login, String password) {
        splash.findViewById(R.id.login_btn).performClick();
        LoginMainActivity loginScreen = startNext(LoginMainActivity.class);
        ((EditText) loginScreen.findViewById(R.id.user_login)).setText(login);
        ((EditText) loginScreen.findViewById(R.id.user_password)).setText(password);
        loginScreen.findViewById(R.id.login_auth_btn_ok).performClick();
        startNext(SplashActivity.class);
        return startNext(UserHomeActivity.class);
    }

    /**
     * Once the app is quiet the process ends and starts again: the saved cookies (the session
     * replaced by expiredSession, if given) and the database stay, memory is new.
     */
    public static void restart(String expiredSession) {
        TestSupport.waitUntil(() -> LPApplication.getHttpClient().dispatcher().runningCallsCount() == 0);
        if (expiredSession != null) {
            LPCookieManager.getInstance().getCookie("ext_session").setValue(expiredSession);
            LPCookieManager.getInstance().saveCookieToPersistStorage(true);
        }
        try {
            Field home = UserHomeActivity.class.getDeclaredField("instance");
            home.setAccessible(true);
            home.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        LPCookieManager.getInstance().getCookieStore().removeAll();
        LPApplication.getInstance().mAccountService = null;
        LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_UNKNOWN);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /**
     * A session of a test's own with the stand-in server, for set-up and for reading what it holds: it keeps
     * the cookies the server sets and answers a captcha the server asks for (its test hook reads the code).
     */
    public static class Account {
        public String login;
        public final Map<String, String> cookies = new HashMap<>();

        /** Registers login with the other form pairs, on a new token, and checks that the server took it. */
        public Account register(String login, String... form) {
            this.login = login;
            server();
            call("a-token");
            String[] pairs = new String[form.length + 2];
            pairs[0] = "login";
            pairs[1] = login;
            System.arraycopy(form, 0, pairs, 2, form.length);
            JSONObject answer = call("a-register", pairs);
            assertEquals(answer.toString(), 0, answer.optInt("errno"));
            return this;
        }

        /** Posts the name value pairs form-encoded to the API method path. */
        public JSONObject call(String path, String... nameValues) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
            }
            JSONObject answer = send(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
            if (answer.optInt("errno") == 16) {
                String token = answer.optJSONObject("detail").optString("capserv");
                form.append("&capserv=").append(token).append("&capcode=").append(server().getCaptchaCode(token));
                answer = send(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
            }
            return answer;
        }

        /** Posts a body of the content type (a multipart upload, say) to the API method path. */
        public JSONObject send(String path, String type, byte[] body) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18765/api/" + path).openConnection();
                StringBuilder cookie = new StringBuilder();
                cookies.forEach((k, v) -> cookie.append(k).append('=').append(v).append("; "));
                c.setRequestProperty("Cookie", cookie.toString());
                c.setRequestProperty("Content-Type", type);
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
                    if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                        String pair = c.getHeaderField(i).split(";")[0];
                        cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                }
                return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
