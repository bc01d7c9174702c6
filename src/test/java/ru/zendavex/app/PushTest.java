/*
 * Drives the push service's message handler directly with hand-built Firebase RemoteMessage
 * payloads and checks what reaches Robolectric's notification manager, then replays the
 * notifications' saved pending intents. The first test feeds typed pushes in order, sets the
 * application's resumed flag around one of them, and reads back the stacked notifications, a large
 * icon and the per-type counters kept in Settings; replaying the delete intent then changes those
 * counters. The second test replays one content intent into AfterPushLauncher twice: once with no
 * home screen, once after registering and logging in. It then checks where each replay leads and
 * the statistics queue saved in shared preferences.
 */
package ru.zendavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.wonder.dating.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zendavex.TestSupport;
import ru.zendavex.data.LPResponse;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.messages.MessagesFragment;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;

/** Jobs 15-17: a push becomes a notification, tapping it opens the app, dismissing it resets the count. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushesBecomeNotificationsCountedByTypeUntilDismissed() {
        // Robolectric builds the service and runs its onCreate, so onMessageReceived is called on
        // a fully created instance.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        service.onMessageReceived(push("1", "anna@seed.example", null, "Hi!"));
        service.onMessageReceived(push("1", "anna@seed.example", null, "Are you there?"));
        // Pushes of type 0 and type 20 are expected to post nothing: the wait below counts exactly
        // four notifications, for types 1, 2, 9 and 3, the two type 1 pushes sharing one.
        service.onMessageReceived(push("2", null, null, "Someone likes you"));
        service.onMessageReceived(push("9", null, "News", "Read the news"));
        service.onMessageReceived(push("0", null, "Nothing", "dropped"));
        // While the application is marked resumed, the type 20 push must not add a notification;
        // the flag is cleared right after so the avatar push is handled as a background one.
        LPApplication.getInstance().setResumed(true);
        service.onMessageReceived(push("20", null, "Live", "dropped while in front"));
        LPApplication.getInstance().setResumed(false);
        Bundle withAvatar = new Bundle();
        withAvatar.putString("type", "3");
        withAvatar.putString("sender", "olga@seed.example");
        // The avatar URL is the REFERRER string resource followed by an image path.
        withAvatar.putString("avatar", LPApplication.getInstance().getString(R.string.REFERRER) + "/img/olga.png");
        service.onMessageReceived(new RemoteMessage(withAvatar));
        // Posting can finish after onMessageReceived returns, as when the avatar has to be loaded
        // first, so the test polls until all four notifications exist.
        TestSupport.waitUntil(() -> notifications().getAllNotifications().size() == 4);
        // notification() looks a notification up by tag "stack_type_" + type and an id equal to
        // the type, here 3 and 3.
        assertNotNull(notification(3, 3).getLargeIcon());
        // a later push without an avatar shows no one's picture
        service.onMessageReceived(push("4", "kate@seed.example", null, "Meet me"));
        // Checked with no wait, so the type 4 notification must already be posted when
        // onMessageReceived returns.
        assertNull(notification(4, 4).getLargeIcon());
        Notification message = notification(1, 1);
        // The two type 1 pushes collapse into one notification whose title counts both and whose
        // text is the later message.
        assertEquals("You have 2 new messages", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you there?", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("group_type_messages", message.getGroup());
        assertEquals("You have 1 new like", title("Someone likes you"));
        assertEquals("News", title("Read the news"));
        assertEquals(3, Settings.getPushStackDataCount(1));

        // The saved delete intent is sent as a broadcast, as the system sends when the user swipes
        // the notification away; the counter changes only once the broadcast is handled, hence the
        // wait: type 1 falls from 3 to 1 while type 2 keeps its 2.
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(message.deleteIntent).getSavedIntent());
        TestSupport.waitUntil(() -> Settings.getPushStackDataCount(1) == 1);
        assertEquals(2, Settings.getPushStackDataCount(2));
    }

    @Test
    public void tappingAMessagePushOpensTheChatInTheRunningAppOrStartsTheSplash() {
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        service.onMessageReceived(push("1", "maria@seed.example", null, "Hello"));
        // The content intent is unwrapped to the Intent it would launch, so the same tap can be
        // replayed against two app states.
        Intent tap = shadowOf(notification(1, 1).contentIntent).getSavedIntent();
        // With no home screen alive, the launcher is expected to start SplashActivity, passing the
        // notification flag and the push's type and sender.
        Robolectric.buildActivity(AfterPushLauncher.class, tap).create();
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("isStartedFromNotification", false));
        assertEquals(1, splash.getIntExtra("type", 0));
        assertEquals("maria@seed.example", splash.getStringExtra("sender"));

        // A login built from nanoTime gives each run a new account on the server.
        String login = "t" + System.nanoTime() + "@test.example";
        register(login);
        UserHomeActivity home = TestSupport.logIn(login, "password1");
        // Replayed with a logged-in home screen, the tap is expected to flag the running
        // UserHomeActivity instead of starting the splash.
        Robolectric.buildActivity(AfterPushLauncher.class, tap).create();
        assertTrue(home.isStartedFromNotification);
        // The switch to the messages fragment is checked only after a pause and resume of the home
        // activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertTrue(UserHomeActivity.fragment instanceof MessagesFragment);
        assertEquals(UserHomeActivity.MESSAGES_TAG, UserHomeActivity.fragment.getTag());
        // The open event is expected as a JSON object inside a string kept in its own shared
        // preferences file.
        String queue = RuntimeEnvironment.getApplication().getSharedPreferences("push_statistics_queue", Context.MODE_PRIVATE)
                .getString("push_statistics_queue", "");
        assertTrue(queue, queue.contains("{\"event\":\"push\",\"value\":\"1\"}"));
    }

    /** Registers as CreateUserMasterActivity3 does, answering the server's captcha if it asks. */
    private static void register(String login) {
        // A one-slot array lets the lambda on the worker thread hand the server's reply back to
        // the test thread.
        LPResponse[] answer = new LPResponse[1];
        // The first pass sends no captcha; each later pass reads the capserv id from the captcha
        // demand and gets its code from the server's test hook, until a reply is anything else.
        for (String[] captcha = {null, null}; answer[0] == null || answer[0].errno == LPResponse.CAPTCHA_REQUIRED; ) {
            if (answer[0] != null) {
                captcha[0] = answer[0].jsResponse.optJSONObject("detail").optString("capserv");
                captcha[1] = TestSupport.server().getCaptchaCode(captcha[0]);
                // Cleared so the wait below sees only the next reply, not the captcha demand just
                // read.
                answer[0] = null;
            }
            // The worker thread gets a snapshot of the captcha pair for this attempt.
            String[] code = captcha.clone();
            // createNewUser is called on a new thread while the test thread polls for its reply.
            new Thread(() -> answer[0] = LPApplication.getInstance().getAccountService().createNewUser(login, "password1",
                    "Tapper", "1/1/1990", 2, "2", "2", null, null, null, false, "1", 37.62, 55.75, code[0], code[1])).start();
            TestSupport.waitUntil(() -> answer[0] != null);
        }
        // Any errno other than 0 fails the registration.
        assertEquals(0, answer[0].errno);
    }

    /**
     * Builds the payload as string extras: type and message always, sound "1", and sender and
     * title only when given, so pushes without them lack those keys.
     */
    private static RemoteMessage push(String type, String sender, String title, String text) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("message", text);
        data.putString("sound", "1");
        if (sender != null) {
            data.putString("sender", sender);
        }
        if (title != null) {
            data.putString("title", title);
        }
        return new RemoteMessage(data);
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Fails at once when no notification with tag "stack_type_" + type and this id is posted.
     */
    private static Notification notification(int type, int id) {
        Notification n = notifications().getNotification("stack_type_" + type, id);
        assertNotNull(n);
        return n;
    }

    /**
     * Returns the title of the first posted notification whose text equals text, or null when none
     * does.
     */
    private static String title(String text) {
        for (Notification n : notifications().getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return n.extras.getString(Notification.EXTRA_TITLE);
            }
        }
        return null;
    }
}
