/*
 * Logs a seeded account in from the launcher through the login screen and checks two things: the
 * home screen reached is the one the static getInstance returns, and the account service holds a
 * user.
 */
package ru.zendavex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void seededUserLogsInFromTheLauncherAndReachesHome() {
        UserHomeActivity home = TestSupport.logIn("anna@seed.example", "password1");
        assertSame(home, UserHomeActivity.getInstance());
        assertNotNull(LPApplication.getInstance().getAccountService().getUser());
    }
}
