package ru.zendavex.app;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import ru.zendavex.TestSupport;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.HttpUtil;
import ru.zendavex.utill.LPCookieManager;

/**
 * The application Robolectric makes for each test (it takes "Test" + the manifest's class when one
 * exists). A device makes one LPApplication per process and LPApplication keeps the first one it
 * sees; Robolectric makes one per test in the same JVM, so this one forgets what the earlier tests'
 * process kept in statics (the app, the home screen, the cookie store and its HTTP client, the
 * re-auth flags, the open popup) and every test starts the app as a new process would, with the
 * stand-in server listening. After each
 * test it lets the background work the test started end, so its results don't reach the next one.
 */
public class TestLPApplication extends LPApplication implements TestLifecycleApplication {

    public TestLPApplication() throws ReflectiveOperationException {
        set(LPApplication.class, "instance", this);
        set(LPApplication.class, "isOnCreated", false);
        set(LPApplication.class, "okHttpClient", null);
        set(UserHomeActivity.class, "instance", null);
        set(LPCookieManager.class, "instance", null);
        set(HttpUtil.class, "waitForAuth", false);
        set(HttpUtil.class, "needLogout", false);
        set(HttpUtil.class, "waitForAuthCounter", 0);
        currentPopupWindow = null;
        isInitialized = false;
        TestSupport.server();
    }

    @Override
    public void beforeTest(Method method) {
        // as after a user's first touch: lists keep no selected row that outlives their data
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        TestSupport.settle();
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
