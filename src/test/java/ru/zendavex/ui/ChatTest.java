/*
 * Drives the messaging screens of a logged-in home activity with view clicks and synthesized
 * touches, and checks results both in the views and through other accounts' calls to the server
 * API. Peer registers a throwaway account and talks to the server directly; openMessages and
 * openChat walk the UI to the conversation list and into one chat. await polls a condition while
 * moving the main looper's clock forward 50 ms at a time, so posted and delayed UI work runs.
 * MotionEvents drive swipes, drags and pulls, and the sticker tests also check what the sticker
 * set screens store through the ORM.
 */
package ru.zendavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.sebbia.query.Select;
import com.google.android.material.tabs.TabLayout;
import com.wonder.dating.R;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;
import ru.zendavex.adapter.StickerSetHorizontalAdapter;
import ru.zendavex.adapter.StickerSetListAdapter;
import ru.zendavex.backend.LongPollingClientService;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.ui.messages.MessagesFragment;
import ru.zendavex.view.FlingListItemView;

/** Jobs 41-53: the conversation list, the chat, stickers; and long polling into an open chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Counter put into every Peer login beside nanoTime, so logins made in the same test differ.
     */
    private static int seq;
    /** the age of the users made here, born on 1 January 1995 */
    private static final int AGE = java.time.Period.between(java.time.LocalDate.of(1995, 1, 1), java.time.LocalDate.now()).getYears();

    /** Another user (or the same user on another phone), acting through the server's API. */
    private static final class Peer extends TestSupport.Account {
        Peer(String name) {
            assumeNotNull(TestSupport.server()); // its test hooks answer captchas
            // Login is the lowercased name, the counter and nanoTime under the chat.example
            // domain; the fixed birthday is why rows and titles read "Name, AGE".
            register(name.toLowerCase() + (++seq) + "." + System.nanoTime() + "@chat.example", "pass", "password1",
                    "name", name, "birthday", "1/1/1995", "city", "4400");
        }

        /**
         * Sends text to another peer through a-send and returns the server's whole reply, whose
         * errno some tests read.
         */
        JSONObject write(Peer to, String text) throws Exception {
            return call("a-send", "login", to.login, "msg", text);
        }

        /** The conversation with other, newest first. */
        JSONArray messagesWith(Peer other) throws Exception {
            // Asks for up to 100 messages, more than any conversation here holds.
            return call("a-messages", "login", other.login, "limit", "100").getJSONArray("messages");
        }

        /**
         * Logins of the contacts the server lists under the given type, in the server's order.
         */
        List<String> contacts(int type) throws Exception {
            JSONArray users = call("a-contacts", "type", String.valueOf(type)).getJSONArray("user");
            List<String> logins = new ArrayList<>();
            for (int i = 0; i < users.length(); i++) {
                logins.add(users.getJSONObject(i).getString("login"));
            }
            return logins;
        }
    }

    /**
     * Logs in through the UI, taps the fifth bottom menu item, and waits until the messages
     * fragment exists and has a view.
     */
    private static UserHomeActivity openMessages(Peer me) {
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        ((ViewGroup) home.bottomMenuView).getChildAt(4).performClick();
        await(() -> messages(home) != null && messages(home).getView() != null);
        return home;
    }

    private static MessagesFragment messages(UserHomeActivity home) {
        return (MessagesFragment) home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.MESSAGES_TAG);
    }

    private static RecyclerView tabList(UserHomeActivity home, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" + position, so
        // a tab's fragment is found by that tag; position 0 is the list "All".
        Fragment tab = messages(home).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.message_viewpager + ":" + position);
        return tab.getView().findViewById(R.id.messages_rv);
    }

    /** The row of the list whose name starts with name, null when none. */
    private static View row(RecyclerView list, String name) {
        // Only rows attached to the RecyclerView are searched, so a conversation scrolled out of
        // view counts as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.view_row_chat_users_list_tv_name).startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the chat with other by tapping its row in the list "All". */
    private static CurrentChatFragment openChat(UserHomeActivity home, String name) {
        RecyclerView all = tabList(home, 0);
        await(() -> row(all, name) != null);
        row(all, name).findViewById(R.id.flinge_container).performClick();
        // Opening a chat replaces UserHomeActivity.fragment; waiting for its view too means the
        // chat's views can be looked up at once by callers.
        await(() -> UserHomeActivity.fragment instanceof CurrentChatFragment
                && ((CurrentChatFragment) UserHomeActivity.fragment).getView() != null);
        return (CurrentChatFragment) UserHomeActivity.fragment;
    }

    private static List<String> chatTexts(CurrentChatFragment chat) {
        List<String> texts = new ArrayList<>();
        // Reads the adapter rather than visible rows, so messages scrolled off screen still count;
        // the first entry is the oldest.
        for (int i = 0; i < chat.getCurrentChatAdapter().getCount(); i++) {
            texts.add(chat.getCurrentChatAdapter().getItem(i).message);
        }
        return texts;
    }

    private static void send(CurrentChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.chat_send_te_message_send)).setText(text);
        // The text goes in as typed, so trimming and the empty check are left to the app.
        chat.getView().findViewById(R.id.chat_send_btn_send).performClick();
    }

    /** TestSupport.waitUntil, the app's clock moving on meanwhile, so its delayed tasks run. */
    private static void await(BooleanSupplier condition) {
        // Each poll first advances the main looper by 50 ms; without it, a condition that depends
        // on a delayed runnable would never become true while the clock stood still.
        TestSupport.waitUntil(() -> {
            idleFor(50);
            return condition.getAsBoolean();
        });
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View v, int action, float x, float y) {
        // Both down time and event time are now; MotionEvent.obtain takes from a pool, so the
        // event is recycled after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Scrolls the chat to its first row, as a finger would; the list then stops there. */
    private static void scrollToTop(CurrentChatFragment chat) {
        ListView list = chat.getView().findViewById(R.id.current_chat_list);
        // At most ten gestures, ending early once the first visible position is 0, so a list that
        // cannot reach the top does not loop forever.
        for (int i = 0; i < 10 && list.getFirstVisiblePosition() > 0; i++) {
            touch(list, MotionEvent.ACTION_DOWN, 100, 50);
            // A downward drag from y 50 to 500 in 50 px steps scrolls the list toward its first
            // row.
            for (int y = 50; y <= 500; y += 50) {
                touch(list, MotionEvent.ACTION_MOVE, 100, y);
            }
            // Idling two seconds before and after the finger lifts lets the scroll and any loading
            // it starts run on the main looper.
            idleFor(2000);
            touch(list, MotionEvent.ACTION_UP, 100, 500);
            idleFor(2000);
        }
    }

    @Test
    public void conversationListShowsTabsWithUnreadBadges() throws Exception {
        Peer me = new Peer("Alice");
        // Nineteen peers plus Bob and Carl make 21 conversations, one more than a page, so a
        // second page must be fetched.
        for (int i = 0; i < 19; i++) {
            new Peer("Pen").write(me, "Hi"); // the server's pages hold 20 contacts
        }
        Peer bob = new Peer("Bob");
        Peer carl = new Peer("Carl");
        bob.write(me, "Hi Alice");
        carl.write(me, "Hello there");
        carl.write(me, "Are you around?");
        // Moving Bob to the fav folder is what puts him in the third tab, checked at the end.
        me.call("a-movetodir", "login", bob.login, "dir", "fav");
        UserHomeActivity home = openMessages(me);

        TabLayout tabs = messages(home).getView().findViewById(R.id.message_sliding_tabs);
        // Three tabs with "New" second; openChat relies on the first being "All".
        assertEquals(3, tabs.getTabCount());
        assertEquals("New", tabs.getTabAt(1).getText().toString());
        RecyclerView all = tabList(home, 0);
        await(() -> row(all, "Carl") != null && row(all, "Bob") != null);
        // Carl wrote last, so his row is first, named with the age from the fixed birthday.
        assertEquals("Carl, " + AGE, text(all.getChildAt(0), R.id.view_row_chat_users_list_tv_name));
        assertEquals("Are you around?", text(all.getChildAt(0), R.id.view_row_chat_users_list_tv_message));
        // The badges count unread messages: Carl sent 2 and Bob 1.
        assertEquals("2", text(row(all, "Carl"), R.id.msg_indicator));
        assertEquals("1", text(row(all, "Bob"), R.id.msg_indicator));
        await(() -> all.getAdapter().getItemCount() > 20); // the next page came
        RecyclerView selected = tabList(home, 2);
        // Only Bob was moved to the folder, so the third tab shows exactly one row.
        await(() -> selected.getChildCount() == 1);
        assertNotNull(row(selected, "Bob"));
    }

    @Test
    public void tabStripToggleIsRememberedPerLogin() throws Exception {
        Peer me = new Peer("Alice");
        UserHomeActivity home = openMessages(me);
        View tabs = messages(home).getView().findViewById(R.id.message_sliding_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The options item with id 9 is expected to hide the tab strip.
        shadowOf(home).clickMenuItem(9);
        assertEquals(View.GONE, tabs.getVisibility());

        ((ViewGroup) home.bottomMenuView).getChildAt(1).performClick();
        ((ViewGroup) home.bottomMenuView).getChildAt(4).performClick();
        // Leaving for another bottom tab and returning rebuilds the messages fragment, so the
        // hidden strip must come back from stored state.
        await(() -> messages(home) != null && messages(home).getView() != null);
        assertEquals(View.GONE, messages(home).getView().findViewById(R.id.message_sliding_tabs).getVisibility());
        // The flag sits in the messages_state preferences under a key built from the login,
        // defaulting to true, which keeps it per login.
        assertFalse(home.getSharedPreferences("messages_state", 0).getBoolean(me.login + "_messages_state", true));
    }

    @Test
    public void tappingAConversationOpensTheChatAndMarksItRead() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        bob.write(me, "Hi Alice");
        UserHomeActivity home = openMessages(me);
        CurrentChatFragment chat = openChat(home, "Bob");

        // The action bar title uses the same "Name, age" form as the list row.
        assertEquals("Bob, " + AGE, chat.getActionBarTitle());
        await(() -> chatTexts(chat).contains("Hi Alice"));
        // Bob must drop out of the server's type 2 contacts once the chat is open; the lambda
        // cannot throw checked exceptions, so the API call's one is rethrown unchecked.
        await(() -> {
            try {
                return !me.contacts(2).contains(bob.login);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void rowSwipedAsideDeletesTheConversationOrBlocksTheUser() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        Peer carl = new Peer("Carl");
        Peer dan = new Peer("Dan");
        bob.write(me, "Hi Alice");
        carl.write(me, "Hello");
        dan.write(me, "Hey");
        UserHomeActivity home = openMessages(me);
        RecyclerView all = tabList(home, 0);
        await(() -> row(all, "Bob") != null);

        // Button 1 on Bob's swiped row is expected to remove him from the server's type 0
        // contacts.
        swipeAside(home, row(all, "Bob")).getChildAt(1).performClick();
        await(() -> {
            try {
                return !me.contacts(0).contains(bob.login);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The tab's RecyclerView is fetched anew for the checks after the reload.
        RecyclerView reloaded = tabList(home, 0);
        await(() -> {
            // The list reloads at the tap, alongside the move; a reload that ran first still shows
            // Bob, so the user pulls to refresh.
            if (row(reloaded, "Bob") != null) {
                TestSupport.pull((View) reloaded.getParent());
            }
            return row(reloaded, "Carl") != null && row(reloaded, "Bob") == null;
        });

        // Button 0 on Carl's swiped row is expected to put Carl into the server's type 5 contacts.
        swipeAside(home, row(reloaded, "Carl")).getChildAt(0).performClick();
        await(() -> {
            try {
                return me.contacts(5).contains(carl.login);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void listFailingToLoadStopsItsSpinnerAndLoadsOnTheNextPull() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        // Logged in before maintenance starts, so only the message list's requests meet it.
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        TestSupport.server().setMaintenance(true);
        RecyclerView all;
        SwipeRefreshLayout spinner;
        // The finally turns maintenance off even when a wait fails, so the rest of the test and
        // later tests get a working server.
        try {
            ((ViewGroup) home.bottomMenuView).getChildAt(4).performClick();
            await(() -> messages(home) != null && messages(home).getView() != null);
            all = tabList(home, 0);
            spinner = (SwipeRefreshLayout) all.getParent();
            // a pull after the failed first page reloads, and that reload fails too
            await(() -> {
                if (!spinner.isRefreshing()) {
                    TestSupport.pull((View) all.getParent());
                }
                return spinner.isRefreshing();
            });
            // The reload under maintenance fails too, and the spinner must stop rather than spin
            // on.
            await(() -> !spinner.isRefreshing());
        } finally {
            TestSupport.server().setMaintenance(false);
        }
        bob.write(me, "Hi Alice");
        // With the server back, pulls repeat whenever the spinner is idle until Bob's new message
        // brings his row.
        await(() -> {
            if (!spinner.isRefreshing()) {
                TestSupport.pull((View) all.getParent());
            }
            return row(all, "Bob") != null;
        });
    }

    /** Drags the row aside with real touches and returns its Block/Delete buttons, now shown. */
    private static ViewGroup swipeAside(UserHomeActivity home, View row) {
        // Touches go to the tab fragment's root view; the row's centre is converted into that
        // view's coordinates from both screen positions.
        View interceptor = messages(home).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.message_viewpager + ":0").getView();
        int[] at = new int[2];
        int[] rowAt = new int[2];
        interceptor.getLocationOnScreen(at);
        row.getLocationOnScreen(rowAt);
        // Example: root at screen y 200 and a row with top 500 and height 100 give y = 350.
        float y = rowAt[1] - at[1] + row.getHeight() / 2f;
        // Starting at 80% of the width, two moves carry the finger 400 px left before it lifts.
        float x = interceptor.getWidth() * 0.8f;
        touch(interceptor, MotionEvent.ACTION_DOWN, x, y);
        touch(interceptor, MotionEvent.ACTION_MOVE, x - 100, y);
        touch(interceptor, MotionEvent.ACTION_MOVE, x - 400, y);
        touch(interceptor, MotionEvent.ACTION_UP, x - 400, y);
        FlingListItemView fling = row.findViewById(R.id.fling_msg_list_element_root);
        // isFlinged and the visible first child show the row stayed open after the finger lifted.
        assertTrue(fling.isFlinged);
        ViewGroup buttons = (ViewGroup) fling.getChildAt(0);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        return buttons;
    }

    @Test
    public void chatShowsHistoryLoadsOlderPagesWhileMoreExistAndPullsNewOnes() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        for (int i = 1; i <= 25; i++) {
            bob.write(me, "m" + i);
        }
        CurrentChatFragment chat = openChat(openMessages(me), "Bob");
        // The first page holds 20 of the 25, the newest, so the oldest shown is m6 and the newest
        // m25.
        await(() -> chat.getCurrentChatAdapter().getCount() == 20);
        assertEquals("m6", chatTexts(chat).get(0));
        assertEquals("m25", chatTexts(chat).get(19));

        // Scrolling to the top loads the remaining five, and isNext then reports no older page.
        scrollToTop(chat);
        await(() -> chat.getCurrentChatAdapter().getCount() == 25);
        assertEquals("m1", chatTexts(chat).get(0));
        assertFalse(chat.getCurrentChatManager().isNext());
        // A further scroll to the top must add nothing: the wrapper, which also holds any loading
        // row, stays at 25.
        scrollToTop(chat);
        await(() -> chat.getCurrentChatAdapterWrapper().getCount() == 25);

        bob.write(me, "fresh");
        ListView list = chat.getView().findViewById(R.id.current_chat_list);
        // The list is put on its last row so the upward drag below acts at the bottom of the
        // conversation.
        list.setSelection(list.getCount() - 1);
        idleFor(100);
        View pull = chat.getView().findViewById(R.id.chat_messages_container);
        // Drags from y 600 up to 100 in 40 px steps on the messages container.
        touch(pull, MotionEvent.ACTION_DOWN, 100, 600);
        for (int y = 580; y >= 100; y -= 40) {
            touch(pull, MotionEvent.ACTION_MOVE, 100, y);
        }
        touch(pull, MotionEvent.ACTION_UP, 100, 100);
        await(() -> chatTexts(chat).contains("fresh"));
        // Exactly 26: the pull adds only the new message and no copies of the 25.
        assertEquals(26, chatTexts(chat).size());
    }

    @Test
    public void sentTextReachesTheOtherUserEmptyTextIsNotSentAndARefusedOneLeaves() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        bob.write(me, "Hi Alice");
        CurrentChatFragment chat = openChat(openMessages(me), "Bob");
        await(() -> chatTexts(chat).contains("Hi Alice"));

        // The surrounding spaces are trimmed: the server stores "Hello Bob".
        send(chat, "  Hello Bob  ");
        // The sent flag on the second row marks the server's acceptance.
        await(() -> chat.getCurrentChatAdapter().getCount() == 2
                && chat.getCurrentChatAdapter().getItem(1).sent);
        assertEquals("Hello Bob", bob.messagesWith(me).getJSONObject(0).getString("msg"));
        // Whitespace alone is not sent: neither the adapter nor the server gains a message.
        send(chat, "   ");
        assertEquals(2, chat.getCurrentChatAdapter().getCount());
        assertEquals(2, bob.messagesWith(me).length());

        bob.call("a-delete_account"); // the server refuses a message to a deleted user: it leaves the chat
        send(chat, "Where are you?");
        await(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast the refused message is gone, leaving the two rows from before.
        await(() -> chat.getCurrentChatAdapter().getCount() == 2);
    }

    @Test
    public void restrictionAndCaptchaAnswersReachTheChat() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        Peer eve = new Peer("Eve");
        bob.write(me, "Hi Alice");
        eve.write(me, "Hi from Eve");
        // Eve is restricted on the server before the chat opens.
        TestSupport.server().setRestricted(eve.login, true);
        UserHomeActivity home = openMessages(me);

        CurrentChatFragment eveChat = openChat(home, "Eve");
        send(eveChat, "Hello Eve");
        // The message to Eve stays as a row flagged showRestrictions and drawn as a notice, while
        // Eve's side still holds only her own message.
        await(() -> eveChat.getCurrentChatAdapter().getCount() == 2
                && eveChat.getCurrentChatAdapter().getItem(1).showRestrictions);
        ListView list = eveChat.getView().findViewById(R.id.current_chat_list);
        await(() -> list.getChildCount() == 2);
        assertEquals("Eve accepts messages from premium members only",
                text(list.getChildAt(1), R.id.view_row_chat_restriction));
        assertEquals(1, eve.messagesWith(me).length());

        home.onBackPressed();
        CurrentChatFragment chat = openChat(home, "Bob");
        // Ten quick messages through the API all succeed, so the eleventh, sent from the UI, is
        // the one answered with a captcha demand.
        for (int i = 0; i < 10; i++) {
            assertEquals(0, me.write(bob, "quick " + i).optInt("errno"));
        }
        send(chat, "eleventh");
        // The captcha popup is reached through LPApplication.currentPopupWindow, and its code
        // comes from the server's test hook.
        await(() -> home.isCaptchaIsShowingNow() && LPApplication.currentPopupWindow != null);
        View popup = LPApplication.currentPopupWindow.getContentView();
        ((EditText) popup.findViewById(R.id.activity_captcha_code)).setText(TestSupport.server().getLastCaptchaCode());
        popup.findViewById(R.id.activity_captcha_btn_ok).performClick();
        // Once the code is accepted the message must be resent and marked sent.
        await(() -> {
            for (int i = 0; i < chat.getCurrentChatAdapter().getCount(); i++) {
                if (chat.getCurrentChatAdapter().getItem(i).sent && "eleventh".equals(chat.getCurrentChatAdapter().getItem(i).message)) {
                    return true;
                }
            }
            return false;
        });
        assertEquals("eleventh", bob.messagesWith(me).getJSONObject(0).getString("msg"));
        // Exactly one "eleventh" row, both now and after reopening the chat, so the resend adds no
        // copy.
        assertEquals(1, java.util.Collections.frequency(chatTexts(chat), "eleventh"));
        home.onBackPressed();
        CurrentChatFragment again = openChat(home, "Bob");
        await(() -> chatTexts(again).containsAll(List.of("Hi Alice", "eleventh")));
        assertEquals(1, java.util.Collections.frequency(chatTexts(again), "eleventh"));
    }

    @Test
    public void stickerFromThePanelReachesTheOtherUser() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        bob.write(me, "Hi Alice");
        CurrentChatFragment chat = openChat(openMessages(me), "Bob");
        // As in openStickerSets, a keyboard height is set before the sticker panel opens.
        LPApplication.getInstance().setCurrentKeyboardHeight(700);
        chat.getView().findViewById(R.id.btn_smiles).performClick();
        Fragment panel = chat.getChildFragmentManager().findFragmentById(R.id.sticker_container);
        RecyclerView stickers = panel.getView().findViewById(R.id.stickers_list);
        await(() -> stickers.getChildCount() > 0);
        // The first sticker on the panel is expected to reach the server as sticker id 101.
        stickers.getChildAt(0).findViewById(R.id.sticker_image).performClick();

        await(() -> chat.getCurrentChatAdapter().getCount() == 2 && chat.getCurrentChatAdapter().getItem(1).sent);
        JSONObject attach = bob.messagesWith(me).getJSONObject(0).getJSONArray("attach").getJSONObject(0);
        assertEquals("stick", attach.getString("type"));
        assertEquals(101, attach.getInt("id"));
    }

    @Test
    public void pickedPhotoIsUploadedAndSent() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        bob.write(me, "Send me a picture");
        UserHomeActivity home = openMessages(me);
        CurrentChatFragment chat = openChat(home, "Bob");
        chat.getView().findViewById(R.id.btn_attach_from_album).performClick();

        // The attach button starts an ACTION_PICK for result; the test answers it with a file URI
        // itself.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // The picked file is the server's photo 1, downloaded into the cache directory.
        Files.write(picture.toPath(), new URL("http://127.0.0.1:18765/photos/1/@.png").openStream().readAllBytes());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        await(() -> chat.getCurrentChatAdapter().getCount() == 2 && chat.getCurrentChatAdapter().getItem(1).sent);
        JSONObject attach = bob.messagesWith(me).getJSONObject(0).getJSONArray("attach").getJSONObject(0);
        assertEquals("image", attach.getString("type"));
        // The upload gets a positive photoId and a URL that answers 200.
        assertTrue(attach.getInt("photoId") > 0);
        HttpURLConnection image = (HttpURLConnection) new URL(attach.getString("url")).openConnection();
        assertEquals(200, image.getResponseCode());
    }

    @Test
    public void longPressCopiesOrQuotesAMessage() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        bob.write(me, "Hi Alice");
        CurrentChatFragment chat = openChat(openMessages(me), "Bob");
        ListView list = chat.getView().findViewById(R.id.current_chat_list);
        // one row, the message's rather than the loading row that comes before it
        await(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.message_bubble_container) != null);

        // Copy and then quote go through the same long-click popup; each pass opens a new menu and
        // clicks one item.
        for (int item : new int[] {R.id.copy_message, R.id.cite_message}) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        }
        ClipboardManager clipboard = (ClipboardManager) chat.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi Alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        String quote = ((EditText) chat.getView().findViewById(R.id.chat_send_te_message_send)).getText().toString();
        // The quote is a header line naming Alice followed by the message on a line prefixed with
        // "> ".
        assertTrue(quote, quote.startsWith("> Alice (") && quote.endsWith(")\n> Hi Alice\n"));
    }

    @Test
    public void chatMenuBlocksUnblocksFavouritesAndComplains() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        bob.write(me, "Hi Alice");
        UserHomeActivity home = openMessages(me);
        CurrentChatFragment chat = openChat(home, "Bob");
        await(() -> home.findViewById(CurrentChatFragment.MENU_ID_CHAT_MORE) != null);
        TestSupport.settle(); // the contact's block state has come

        home.findViewById(CurrentChatFragment.MENU_ID_CHAT_MORE).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // While Bob is not blocked the menu offers block and no unblock item.
        assertNull(menu.getMenu().findItem(R.id.user_unblock));
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.user_block));
        await(() -> chat.getOtherUser().isBlocked());
        // After the block, the server refuses Bob's message with errno 12, and Bob is among the
        // type 5 contacts.
        assertEquals(12, bob.write(me, "still there?").optInt("errno"));
        assertTrue(me.contacts(5).contains(bob.login));

        home.findViewById(CurrentChatFragment.MENU_ID_CHAT_MORE).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.user_unblock));
        await(() -> !chat.getOtherUser().isBlocked());
        assertEquals(0, bob.write(me, "back again").optInt("errno"));

        // The favourite toolbar item makes Bob the only type 3 contact, and its icon changes to
        // ic_favotite_true.
        home.findViewById(CurrentChatFragment.MENU_ID_ADD_TO_FAVORITE).performClick();
        await(() -> chat.getOtherUser().isFav());
        assertEquals(List.of(bob.login), me.contacts(3));
        await(() -> shadowOf(shadowOf(home).getOptionsMenu().findItem(CurrentChatFragment.MENU_ID_ADD_TO_FAVORITE)
                .getIcon()).getCreatedFromResId() == R.drawable.ic_favotite_true);

        home.findViewById(CurrentChatFragment.MENU_ID_CHAT_MORE).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.user_show_complain));
        // Complain opens ComplainsFragment; back returns to the chat, whose menu is waited for
        // again before show_profile opens the profile.
        await(() -> UserHomeActivity.fragment instanceof ComplainsFragment);
        home.onBackPressed();
        await(() -> home.findViewById(CurrentChatFragment.MENU_ID_CHAT_MORE) != null);
        home.findViewById(CurrentChatFragment.MENU_ID_CHAT_MORE).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.show_profile));
        await(() -> UserHomeActivity.fragment instanceof OtherUserProfileFragment);
    }

    @Test
    public void chatPaywallPurchaseEndsUnpaid() throws Exception {
        Peer me = new Peer("Alice");
        Peer dana = new Peer("Dana");
        me.write(dana, "Hi Dana");
        dana.write(me, "Hi Alice");
        // Restricting Dana after the exchange makes the chat show the premium offer instead of the
        // input section.
        TestSupport.server().setRestricted(dana.login, true);
        CurrentChatFragment chat = openChat(openMessages(me), "Dana");
        View offer = chat.getView().findViewById(R.id.buy_premium_section);
        await(() -> offer.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, chat.getView().findViewById(R.id.input_section).getVisibility());

        offer.findViewById(R.id.buy_premium_button).performClick();
        await(() -> LPApplication.currentPopupWindow != null
                && LPApplication.currentPopupWindow.getContentView().findViewById(R.id.buy_premium_popup_root) != null);
        // Pressing buy only opens the purchase popup: the server still reports elite 0 and the
        // local user is not isStar.
        assertEquals(0, me.call("a-myprofile").getInt("elite"));
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
    }

    @Test
    public void messageArrivingWhileTheChatIsOpenComesByLongPolling() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        bob.write(me, "Hi Alice");
        CurrentChatFragment chat = openChat(openMessages(me), "Bob");
        await(() -> chatTexts(chat).contains("Hi Alice"));

        Intent started;
        // Takes started services off the queue until the LongPollingClientService one, whose
        // intent then builds the service.
        while (!(started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent()
                .getClassName().equals(LongPollingClientService.class.getName())) {
            assertNotNull(started);
        }
        AtomicBoolean polled = new AtomicBoolean();
        // The observer records the first update, so Bob writes only after a polling round has
        // completed.
        LPApplication.getInstance().getLongPollingObservable().addObserver((o, update) -> polled.set(true));
        // startCommand runs onStartCommand so polling begins; destroy in the finally stops it so
        // it does not run into the next test.
        ServiceController<LongPollingClientService> service = Robolectric.buildService(LongPollingClientService.class, started).create().startCommand(0, 1);
        try {
            await(polled::get);
            bob.write(me, "Are you there?");
            await(() -> chatTexts(chat).contains("Are you there?"));
        } finally {
            service.destroy();
        }
    }

    /**
     * Drags a row by its handle: starts at the handle's centre in list coordinates, long-presses
     * the handle, then moves in ten steps with idling between.
     */
    private static void drag(RecyclerView list, int from, int to) {
        View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
        int[] at = new int[2];
        int[] handleAt = new int[2];
        list.getLocationOnScreen(at);
        handle.getLocationOnScreen(handleAt);
        float x = handleAt[0] - at[0] + handle.getWidth() / 2f;
        float y = handleAt[1] - at[1] + handle.getHeight() / 2f;
        // Rows 120 px apart give steps of 18 px, 180 px in all.
        float step = 1.5f * (list.getChildAt(to).getTop() - list.getChildAt(from).getTop()) / 10f; // past the target's edge
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        handle.performLongClick();
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + i * step);
            idleFor(20);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + 10 * step);
        // Two idle seconds let the drop finish before the list is read.
        idleFor(2000);
    }

    /** Opens the chat's sticker panel and, from it, the sticker sets. */
    private static StickerSetFragment openStickerSets(CurrentChatFragment chat) throws InterruptedException {
        LPApplication.getInstance().setCurrentKeyboardHeight(700); // the keyboard was shown before
        chat.getView().findViewById(R.id.btn_smiles).performClick();
        View button = chat.getView().findViewById(R.id.btn_sticker_sets);
        await(button::isShown);
        button.performClick();
        await(() -> UserHomeActivity.fragment instanceof StickerSetFragment && ((Fragment) UserHomeActivity.fragment).getView() != null);
        return (StickerSetFragment) UserHomeActivity.fragment;
    }

    @Test
    public void stickerSetsAreReorderedByDragAndHiddenFromThePanel() throws Exception {
        Peer me = new Peer("Alice");
        Peer bob = new Peer("Bob");
        bob.write(me, "Hi Alice");
        me.call("a-service", "service", "sticks", "id", "2"); // the free set
        UserHomeActivity home = openMessages(me);
        CurrentChatFragment chat = openChat(home, "Bob");
        StickerSetFragment sets = openStickerSets(chat);
        ((TabHost) sets.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // DragListView wraps a RecyclerView, whose children are the rows.
        RecyclerView mine = ((DragListView) sets.getView().findViewById(R.id.my_sticker_set_list)).getRecyclerView();
        await(() -> mine.getChildCount() == 2);
        assertEquals("Hearts", text(mine.getChildAt(0), R.id.sticker_set_name));

        // Dragging the first row onto the second makes set 2 first and set 1 second.
        drag(mine, 0, 1);
        await(() -> List.of(2, 1).equals(List.of(sets.myStickerSetAdapter.getItemList().get(0).stickerSetId,
                sets.myStickerSetAdapter.getItemList().get(1).stickerSetId)));
        await(() -> mine.getChildCount() == 2 && text(mine.getChildAt(1), R.id.sticker_set_name).equals("Hearts"));
        CompoundButton hearts = mine.getChildAt(1).findViewById(R.id.include_this_sticker_set);
        CompoundButton cats = mine.getChildAt(0).findViewById(R.id.include_this_sticker_set);
        hearts.performClick();
        cats.performClick(); // the last set on the panel stays on
        assertFalse(hearts.isChecked());
        assertTrue(cats.isChecked());

        home.onBackPressed();
        RecyclerView panel = chat.getView().findViewById(R.id.sticker_set_list);
        // Back in the chat, the panel holds only set 2.
        await(() -> panel.getAdapter().getItemCount() == 1);
        assertEquals(2, ((StickerSetHorizontalAdapter) panel.getAdapter()).getItem(0).stickerSetId);
        // Set 1 is stored with sortPosition 1 and hidden from the panel, so order and visibility
        // are persisted, not only shown.
        StickerSet stored = new Select().from(StickerSet.class).where("stickerSetId = ?", 1).executeSingle();
        assertEquals(1, stored.sortPosition);
        assertFalse(stored.isVisibleOnPanel);
    }

    @Test
    public void stickerSetRowsShowAndChangeOnlyTheirOwnSet() throws Exception {
        Peer me = new Peer("Alice");
        new Peer("Bob").write(me, "Hi Alice");
        me.call("a-service", "service", "sticks", "id", "2"); // the free set
        CurrentChatFragment chat = openChat(openMessages(me), "Bob");
        LPApplication.getInstance().setCurrentKeyboardHeight(700);
        chat.getView().findViewById(R.id.btn_smiles).performClick();
        RecyclerView panel = chat.getView().findViewById(R.id.sticker_set_list);
        await(() -> panel.getChildCount() == 2);
        // Tapping the second set on the panel is expected to colour it pink_dark_color while the
        // first keeps another colour.
        panel.getChildAt(1).performClick();
        int pink = chat.getResources().getColor(R.color.pink_dark_color);
        await(() -> ((ColorDrawable) panel.getChildAt(1).getBackground()).getColor() == pink);
        assertNotEquals(pink, ((ColorDrawable) panel.getChildAt(0).getBackground()).getColor());

        chat.getView().findViewById(R.id.btn_sticker_sets).performClick();
        await(() -> UserHomeActivity.fragment instanceof StickerSetFragment && ((Fragment) UserHomeActivity.fragment).getView() != null);
        StickerSetFragment sets = (StickerSetFragment) UserHomeActivity.fragment;
        ((TabHost) sets.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        RecyclerView mine = ((DragListView) sets.getView().findViewById(R.id.my_sticker_set_list)).getRecyclerView();
        await(() -> mine.getChildCount() == 2);
        mine.getChildAt(1).findViewById(R.id.include_this_sticker_set).performClick(); // Cats off the panel
        sets.myStickerSetAdapter.bindViewHolder((StickerSetListAdapter.ViewHolder) mine.getChildViewHolder(mine.getChildAt(1)), 0); // its row reused for Hearts
        // Set 2 stays hidden in the database after its row is rebound to position 0, so binding
        // another set to the row does not write the old switch state to set 2.
        assertFalse(new Select().from(StickerSet.class).where("stickerSetId = ?", 2).<StickerSet>executeSingle().isVisibleOnPanel);
    }

    /**
     * Runs with the ru resource qualifier.
     */
    @Test
    @Config(qualifiers = "ru")
    public void aPaidSetsRowReusedForAFreeSetShowsNoPriceAndOpensNothing() throws Exception {
        Peer me = new Peer("Alice");
        new Peer("Bob").write(me, "Hi Alice");
        StickerSetFragment sets = openStickerSets(openChat(openMessages(me), "Bob"));
        RecyclerView all = ((DragListView) sets.getView().findViewById(R.id.sticker_set_list)).getRecyclerView();
        await(() -> all.getChildCount() == 2);
        sets.stickerSetAdapter.bindViewHolder((StickerSetListAdapter.ViewHolder) all.getChildViewHolder(all.getChildAt(1)), 0); // Flowers' row reused for Cats
        TextView buy = all.getChildAt(1).findViewById(R.id.buy_sticker_set);
        // Rebound to a free set, the row shows no price and its buy text has no click listener, so
        // performClick returns false.
        assertEquals("", buy.getText().toString());
        assertFalse(buy.performClick());
    }

    @Test
    @Config(qualifiers = "ru")
    public void buyingAStickerSetEndsUnpaid() throws Exception {
        Peer me = new Peer("Alice");
        new Peer("Bob").write(me, "Hi Alice");
        StickerSetFragment sets = openStickerSets(openChat(openMessages(me), "Bob"));
        RecyclerView all = ((DragListView) sets.getView().findViewById(R.id.sticker_set_list)).getRecyclerView();
        await(() -> all.getChildCount() == 2);
        TextView buy = all.getChildAt(1).findViewById(R.id.buy_sticker_set);
        // The paid set's row shows its price.
        assertEquals("Buy for 50", buy.getText().toString());
        buy.performClick();

        await(() -> UserHomeActivity.fragment instanceof StickersFragment && ((Fragment) UserHomeActivity.fragment).getView() != null);
        View screen = ((Fragment) UserHomeActivity.fragment).getView();
        assertEquals("Flowers", text(screen, R.id.sticker_set_name));
        // The purchase screen's buy button opens a popup and nothing is paid: the server's
        // mysticks still lists only set 1.
        screen.findViewById(R.id.buy_sticker_set).performClick();
        await(() -> LPApplication.currentPopupWindow != null);
        assertEquals("[1]", me.call("a-myprofile").getJSONArray("mysticks").toString());
    }
}
