package ru.zendavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.wonder.dating.R;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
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

    /** Waits for the next activity the app starts, checks its class, and creates and shows it. */
    public static <T extends Activity> T startNext(Class<T> type) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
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
        return splash;
    }

    /** From the launcher through the login screen to the home screen. */
    public static UserHomeActivity logIn(String login, String password) {
        launch().findViewById(R.id.login_btn).performClick();
        LoginMainActivity loginScreen = startNext(LoginMainActivity.class);
        ((EditText) loginScreen.findViewById(R.id.user_login)).setText(login);
        ((EditText) loginScreen.findViewById(R.id.user_password)).setText(password);
        loginScreen.findViewById(R.id.login_auth_btn_ok).performClick();
        startNext(SplashActivity.class);
        return startNext(UserHomeActivity.class);
    }
}
