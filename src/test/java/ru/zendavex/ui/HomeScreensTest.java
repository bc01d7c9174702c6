/*
 * Drives the signed-in home screen under Robolectric, judging the current screen by the static
 * UserHomeActivity.fragment. Each bottom-menu child is tapped in order, and the test waits until
 * the expected fragment type is current, resumed and visible, with exactly one root BaseFragment
 * attached and the menu still shown. It then pushes the karma rules from the dating toolbar and
 * presses back, expecting the same dating instance to return.
 */
package ru.zendavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zendavex.TestSupport;
import ru.zendavex.ui.messages.MessagesFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * Returns false while the fragment is null, because isInstance(null) is false, so waiting can
     * start before any screen is set.
     */
    private static boolean shown(Class<?> type) {
        return type.isInstance(UserHomeActivity.fragment) && UserHomeActivity.fragment.isResumed()
                && UserHomeActivity.fragment.isVisible();
    }

    @Test
    public void eachBottomMenuScreenOpensAndAPushedScreenReturnsOnBack() {
        UserHomeActivity home = TestSupport.logIn("olga@seed.example", "password1");
        assertTrue(shown(DatingsFragment.class));

        // Order must match the menu's children: child i opens screens[i]; child 1 is the dating
        // screen reused below.
        Class<?>[] screens = {MeetingListFragment.class, DatingsFragment.class, GeoChatFragment.class,
                FriendFeedFragment.class, MessagesFragment.class};
        for (int i = 0; i < screens.length; i++) {
            ((ViewGroup) home.bottomMenuView).getChildAt(i).performClick();
            // Copied into a local because the lambda cannot capture the changing loop index.
            Class<?> screen = screens[i];
            TestSupport.waitUntil(() -> shown(screen));
            // Switching tabs must leave a single root fragment, not stack a new one per tap.
            assertEquals(1, home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BaseFragment
                    && ((BaseFragment) f).isRootFragment).count());
            assertEquals(View.VISIBLE, home.bottomMenuView.getVisibility());
        }

        // the karma counter on the dating screen's toolbar pushes the karma rules
        ((ViewGroup) home.bottomMenuView).getChildAt(1).performClick();
        TestSupport.waitUntil(() -> shown(DatingsFragment.class));
        // Held so that after back the identity check can prove the instance was kept, not rebuilt.
        BaseFragment dating = (BaseFragment) UserHomeActivity.fragment;
        home.findViewById(com.wonder.dating.R.id.home_lightning_count).performClick();
        TestSupport.waitUntil(() -> shown(KarmaRulezFragment.class));
        assertFalse(dating.isVisible());

        home.onBackPressed();
        TestSupport.waitUntil(() -> shown(DatingsFragment.class));
        assertSame(dating, UserHomeActivity.fragment);
        assertEquals(KarmaRulezFragment.class.getName(), dating.previousFragmentTAG);
        assertEquals(View.VISIBLE, home.bottomMenuView.getVisibility());
        assertFalse(home.isFinishing());
    }
}
