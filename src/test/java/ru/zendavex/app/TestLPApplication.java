package ru.zendavex.app;

import java.lang.reflect.Field;

/**
 * The application Robolectric makes for each test (it takes "Test" + the manifest's class when one
 * exists). A device makes one LPApplication per process and LPApplication keeps the first one it
 * sees; Robolectric makes one per test in the same JVM, so this one forgets the earlier ones and
 * every test starts the app as a new process would.
 */
public class TestLPApplication extends LPApplication {

    public TestLPApplication() throws ReflectiveOperationException {
        for (String name : new String[]{"instance", "isOnCreated"}) {
            Field field = LPApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("instance") ? this : Boolean.FALSE);
        }
        isInitialized = false;
    }
}
