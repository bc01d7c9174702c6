/*
 * Exercises the profile area of the home screen against a test server. Each test registers a fresh
 * account through TestSupport.Account, logs in, and taps through the summary, the editor and the
 * settings screens. Helpers open the summary, the editor, a settings row or a list row, and wait
 * until views exist or layouts have run, because results reach the UI through the main looper and
 * background calls. Navigation is read from the static UserHomeActivity.fragment. Results are
 * checked both on screen and by calling the server directly with the same account, so a test
 * proves a change was stored and not only displayed.
 */
package ru.zendavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.wonder.dating.R;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.TestSupport;
import ru.zendavex.TestSupport.Account;
import ru.zendavex.app.LPApplication;
import ru.zendavex.utill.Settings;
import ru.zendavex.view.DelayAutoCompleteTextView;
import ru.zendavex.view.TagGroup;
import standin.Paid;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    /** Registers a new user of Moscow, born 1 February 1995, with the password "password1". */
    private static Account register(String name) {
        // The nanoTime suffix makes each login unique, so tests never collide with accounts
        // already on the server. The remaining arguments are alternating keys and values, and the
        // birthday is written day/month/year.
        return new Account().register(name.toLowerCase() + System.nanoTime() + "@test.example", "pass", "password1",
                "name", name, "birthday", "1/2/1995", "city", "4400");
    }

    /**
     * Reads the current text of the view with this id under root; it fails with a cast error if
     * that view is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // job 65: the summary with its counters, which open the lists
    @Test
    public void profileSummaryShowsCountersThatOpenTheLists() {
        Account other = register("Nina"); // the first user the server registers gets a welcome: not this one
        Account me = register("Vera");
        // The other account opens this user's profile, and the two like each other. The summary
        // must then show one view, one like and one mutual sympathy.
        other.call("a-user", "login", me.login);
        other.call("a-like", "login", me.login, "like", "1");
        me.call("a-like", "login", other.login, "like", "1");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");

        MyProfileInfoFragment info = openSummary();
        // Whole years from the registered birthday to today, counted the same way the header is
        // expected to count them; the day before a birthday still gives the previous age.
        String age = String.valueOf(java.time.Period.between(LocalDate.of(1995, 2, 1), LocalDate.now()).getYears());
        assertEquals("Vera, " + age, text(info.getView(), R.id.profile_header_name));
        assertEquals("1", text(info.getView(), R.id.view_count));
        assertEquals("1", text(info.getView(), R.id.likes_count));
        assertEquals("1", text(info.getView(), R.id.mutual_sympathy_count));
        assertEquals(home.getString(R.string.rank_3), text(info.getView(), R.id.popularity_medium));

        // The preview item must replace the summary with the other-user profile view of oneself;
        // back then restores the summary, whose views stay attached.
        shadowOf(home).clickMenuItem(R.id.action_preview);
        assertTrue(UserHomeActivity.fragment instanceof OtherUserProfileFragment);
        home.onBackPressed();
        // The click is carried by the counter's container, not by the number view.
        info.getView().findViewById(R.id.view_count_container).performClick();
        assertTrue(UserHomeActivity.fragment instanceof ViewsFragment);
    }

    // job 65: the summary opened before the account service holds a user shows the user once loaded
    @Test
    public void summaryOpenedBeforeTheUserIsLoadedShowsItLater() {
        TestSupport.logIn(register("Vera").login, "password1");
        LPApplication.getInstance().getAccountService().getUser().delete(); // none kept on the device
        LPApplication.getInstance().mAccountService = null; // a new service, its user not loaded yet
        MyProfileInfoFragment info = openSummary();
        // The header fills only after the new service has loaded the user from the server, so it
        // is polled rather than asserted at once.
        TestSupport.waitUntil(() -> text(info.getView(), R.id.profile_header_name).startsWith("Vera, "));
    }

    /** Runs the main looper for ms of its clock: delayed posts (the filter delay, roll-backs) come due. */
    private static void idleFor(long ms) {
        // Advances the main looper's clock without real sleeping; everything posted with a delay
        // of up to ms then runs, in order.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Taps a row of the suggestions the field shows. */
    private static void tapSuggestion(android.widget.AutoCompleteTextView field, int position) {
        try {
            // The dropdown is a private field, so reflection reaches the ListPopupWindow behind
            // it; any failure becomes an IllegalStateException.
            java.lang.reflect.Field popup = android.widget.AutoCompleteTextView.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            // The popup's list view exists only while it is shown, so the dropdown is opened
            // first.
            field.showDropDown();
            android.widget.ListView list = ((android.widget.ListPopupWindow) popup.get(field)).getListView();
            // performItemClick needs a row view, so one is built from the adapter; this runs the
            // field's item click listener as a real tap would.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the editor and lets it load, as a user sees it before editing. */
    private static MyProfileFragment openEditor(MyProfileInfoFragment info) {
        info.getView().findViewById(R.id.preview_and_edit_container).performClick();
        MyProfileFragment edit = (MyProfileFragment) UserHomeActivity.fragment;
        // The birthday field is filled only after the editor has bound the user, so non-empty text
        // marks the end of loading.
        TestSupport.waitUntil(() -> edit.getView() != null
                && ((TextView) edit.getView().findViewById(R.id.userBirthday)).length() > 0);
        // settle lets the remaining posted work finish, so later changes are the test's own and
        // not part of the editor's initial bind.
        TestSupport.settle();
        return edit;
    }

    /**
     * Adds a fresh summary fragment, waits for its view and settles; most tests start from here.
     */
    private static MyProfileInfoFragment openSummary() {
        MyProfileInfoFragment info = new MyProfileInfoFragment();
        UserHomeActivity.addFragment(info, UserHomeActivity.MY_PROFILE_INFOTAG, false);
        // The view exists only after the fragment transaction has run on the main looper.
        TestSupport.waitUntil(() -> info.getView() != null);
        TestSupport.settle();
        return info;
    }

    // job 66: every field of the editor reaches the server on leaving it and is shown again
    @Test
    public void editedProfileIsSavedAndShownAfterReload() {
        Account me = register("Vera");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        MyProfileInfoFragment info = openSummary();
        View v = openEditor(info).getView();
        ((EditText) v.findViewById(R.id.user_name)).setText("Vera K");
        v.findViewById(R.id.orientation_pansexual).performClick();
        v.findViewById(R.id.relationship_button).performClick();
        v.findViewById(R.id.toggle_button_open).performClick();
        // Opens the date dialog. DatePicker months count from zero, so (1990, 5, 7) below is 7
        // June 1990, which the server is expected to hold as 07.06.1990.
        v.findViewById(R.id.userBirthday).performClick();
        ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getDatePicker().updateDate(1990, 5, 7);
        DelayAutoCompleteTextView city = v.findViewById(R.id.location);
        // The city is typed into a focused field as a user would. The search runs after the delay
        // that idleFor lets pass, and the wait then covers the suggestions arriving.
        city.requestFocus();
        city.setText("Kazan");
        idleFor(800);
        TestSupport.waitUntil(() -> city.getAdapter().getCount() > 0);
        tapSuggestion(city, 0);
        EditText status = v.findViewById(R.id.status);
        status.requestFocus();
        status.setText("Out for coffee");
        // Focus is cleared to leave the status field, since fields are taken on leaving them.
        status.clearFocus();
        // Back leaves the editor, which sends the profile; isProfileChanged turning false marks
        // the save as finished.
        home.onBackPressed();
        TestSupport.waitUntil(() -> !LPApplication.getInstance().isProfileChanged());

        JSONObject held = me.call("a-myprofile");
        assertEquals("Vera K", held.optString("name"));
        assertEquals("07.06.1990", held.optString("birth"));
        assertEquals(5269, held.optInt("city"));
        JSONObject blocks = held.optJSONObject("blocks");
        assertEquals("5", blocks.optJSONObject("me").optString("orient"));
        assertEquals("3", blocks.optJSONObject("me").optString("marr"));
        assertEquals("2", blocks.optJSONObject("meet").optString("m_purp_new"));
        assertEquals("Out for coffee", blocks.optJSONObject("meet").optString("selfwr"));

        // The account service must hold the saved name before the editor is reopened, or the
        // editor would bind the old user.
        TestSupport.waitUntil(() -> "Vera K".equals(LPApplication.getInstance().getAccountService().getUser().name));
        View again = openEditor(info).getView();
        // The status is polled; once it shows, the other fields are checked at once.
        TestSupport.waitUntil(() -> text(again, R.id.status).equals("Out for coffee"));
        assertEquals("Vera K", text(again, R.id.user_name));
        assertTrue(text(again, R.id.location).contains("Kazan"));
        assertTrue(((android.widget.ToggleButton) again.findViewById(R.id.toggle_button_open)).isChecked());
    }

    // job 66: opening the editor changes nothing; a name typed before the editor resumes (back from the camera) is saved
    @Test
    public void editorKeepsTheTypedNameOverAResume() {
        Account me = register("Vera");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        MyProfileFragment edit = openEditor(openSummary());
        // Merely opening the editor must not mark the profile changed.
        assertTrue(!LPApplication.getInstance().isProfileChanged());
        ((EditText) edit.getView().findViewById(R.id.user_name)).setText("Vera K");
        // Capping the fragment at STARTED pauses it, and RESUMED then resumes it, as after coming
        // back from the camera. commitNow applies each step before the next.
        for (androidx.lifecycle.Lifecycle.State state : new androidx.lifecycle.Lifecycle.State[]{
                androidx.lifecycle.Lifecycle.State.STARTED, androidx.lifecycle.Lifecycle.State.RESUMED}) {
            home.getSupportFragmentManager().beginTransaction().setMaxLifecycle(edit, state).commitNow();
        }
        TestSupport.settle();
        // Back must then save the name typed before the resume, not one rebound on resuming.
        home.onBackPressed();
        TestSupport.waitUntil(() -> !LPApplication.getInstance().isProfileChanged());
        assertEquals("Vera K", me.call("a-myprofile").optString("name"));
    }

    private static byte[] png() {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Real PNG bytes of a 40x30 image are built with the JVM's ImageIO, because the
            // gallery result is read from a content URI.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row at position once the list has laid it out (layout waits for the next frames). */
    private static View row(RecyclerView list, int position) {
        // Each poll advances the clock 20 ms so the list's layout frames run; the view holder
        // exists only once that row is laid out.
        TestSupport.waitUntil(() -> {
            idleFor(20);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tapCell(RecyclerView grid, int position, int id) {
        // An id of 0 means the whole row takes the tap; any other id taps the child view with that
        // id.
        View cell = row(grid, position);
        (id == 0 ? cell : cell.findViewById(id)).performClick();
    }

    /** Taps the add cell, picks the menu item and returns the request the fragment started. */
    private static Intent startPhotoPick(UserHomeActivity home, RecyclerView grid, int item) {
        // The add cell is always the last item, so with no photos it is the only one and the count
        // is 1.
        tapCell(grid, grid.getAdapter().getItemCount() - 1, 0);
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The popup menu's listener is called directly with the chosen item, as a tap on that item
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        // The pick or capture intent the fragment started for a result; the tests answer it with
        // receiveResult.
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    // job 67: photos from the gallery and the camera go to the main album; deleting one takes it out
    @Test
    public void photosAreUploadedAndDeleted() {
        Account me = register("Olya");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        MyProfileFragment edit = openEditor(openSummary());
        RecyclerView grid = edit.getView().findViewById(R.id.gridview);
        Intent pick = startPhotoPick(home, grid, R.id.attach_select_from_gallery);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver shadow returns the PNG bytes when this URI is opened.
        shadowOf(home.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png()));
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Two items: the uploaded photo and the add cell.
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 2);

        Intent shot = startPhotoPick(home, grid, R.id.attach_take_camera_shot);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera answer carries a small bitmap in the "data" extra, as ACTION_IMAGE_CAPTURE
        // does without an output URI.
        shadowOf(home).receiveResult(shot, Activity.RESULT_OK, new Intent()
                .putExtra("data", android.graphics.Bitmap.createBitmap(30, 20, android.graphics.Bitmap.Config.ARGB_8888)));
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        // The server counts only photos, so three grid items mean two photos.
        assertEquals(2, me.call("a-photos").optJSONArray("photos").length());

        // Taps the delete button inside the first photo cell.
        tapCell(grid, 0, R.id.user_photo_grid_delete);
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(1, me.call("a-photos").optJSONArray("photos").length());

        // a tap on the add cell while a photo goes up cancels the upload
        Intent another = startPhotoPick(home, grid, R.id.attach_take_camera_shot);
        // With one photo left, position 1 is the add cell. It is looked up before the result
        // arrives, so the later tap lands during the upload.
        View addCell = row(grid, 1);
        shadowOf(home).receiveResult(another, Activity.RESULT_OK, new Intent()
                .putExtra("data", android.graphics.Bitmap.createBitmap(30, 20, android.graphics.Bitmap.Config.ARGB_8888)));
        // The uploading state is set as soon as the result is received, so it is checked without
        // waiting.
        assertTrue(edit.inUploadingState);
        addCell.performClick();
        String canceled = home.getString(R.string.err_photo_canceled);
        TestSupport.waitUntil(() -> canceled.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!edit.inUploadingState);
        edit.getView().findViewById(R.id.button_ethnic_type).performClick(); // the block buttons work again
        assertTrue(UserHomeActivity.fragment instanceof PersonalInfoFragment);
    }

    private static JSONObject meBlock(Account me) {
        // The server's stored copy of the "me" block, as a fresh read.
        return me.call("a-myprofile").optJSONObject("blocks").optJSONObject("me");
    }

    /** Taps the done item and waits until the "me" block the screen changed is saved. */
    private static void done(UserHomeActivity home) {
        // Menu item id 1 is the done action of the attribute screens. The wait ends when the
        // user's "me" block is no longer marked changed, that is, after it is saved.
        shadowOf(home).clickMenuItem(1);
        TestSupport.waitUntil(() -> !LPApplication.getInstance().getAccountService().getUser().getBlocksMap().get("me").isChanged());
    }

    // job 68: an option picked in the radio list is saved when the editor comes back
    @Test
    public void singleChoiceAttributeIsSaved() {
        Account me = register("Dina");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        MyProfileFragment edit = openEditor(openSummary());
        edit.getView().findViewById(R.id.button_physical_appearance).performClick();
        PersonalInfoFragment attr = (PersonalInfoFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> attr.getView() != null);
        assertEquals("Appearance", String.valueOf(home.getSupportActionBar().getTitle()));
        RecyclerView options = attr.getView().findViewById(R.id.item_container);
        // The container turns the option descriptions on; the second tap below turns them off
        // again. Row 1 is checked as a sample.
        attr.getView().findViewById(R.id.personal_info_tap_to_more_info_container).performClick();
        assertEquals(home.getString(R.string.str_appear_description_feminine), text(row(options, 1), R.id.text_child_description));
        assertEquals(View.VISIBLE, row(options, 1).findViewById(R.id.text_child_description).getVisibility());
        attr.getView().findViewById(R.id.personal_info_tap_to_more_info_container).performClick();
        // Hiding is polled, since it shows only after a later layout.
        TestSupport.waitUntil(() -> row(options, 1).findViewById(R.id.text_child_description).getVisibility() == View.GONE);
        // Picks the option at row 3; the server is expected to hold "3" for it.
        tapCell(options, 3, R.id.main_container);
        done(home);
        // Done must return to the same editor instance rather than opening a new one.
        assertSame(edit, UserHomeActivity.fragment);
        assertEquals("3", meBlock(me).optString("appear"));
    }

    // job 69: the identity found by searching is the one saved
    @Test
    public void identityFoundBySearchIsSaved() {
        Account me = register("Zoya");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        MyProfileFragment edit = openEditor(openSummary());
        edit.getView().findViewById(R.id.button_identity).performClick();
        UserIdentityFragment identity = (UserIdentityFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> identity.getView() != null);
        RecyclerView list = identity.getView().findViewById(R.id.user_identity_list);
        // The list starts with all 13 identities. Typing into the search field filters it at once
        // to a single match, which is tapped.
        assertEquals(13, list.getAdapter().getItemCount());
        ((TextInputLayout) identity.getView().findViewById(R.id.search_text_input))
                .getEditText().setText("binary");
        assertEquals(1, list.getAdapter().getItemCount());
        tapCell(list, 0, R.id.identity_main_container);
        done(home);
        assertEquals("3", meBlock(me).optString("identity"));
    }

    private static void typeAndPick(DelayAutoCompleteTextView field, String text) {
        field.setText(text);
        // idleFor lets the field's delayed search run; the wait then covers the answer filling the
        // adapter, and the first suggestion is tapped.
        idleFor(800);
        TestSupport.waitUntil(() -> field.getAdapter().getCount() > 0);
        tapSuggestion(field, 0);
    }

    // job 70: interests added from suggestions or typed, and deleted, on the server
    @Test
    public void interestsAreAddedAndDeleted() {
        Account me = register("Alla");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        MyProfileFragment edit = openEditor(openSummary());
        TagGroup shown = edit.getView().findViewById(R.id.tag_group);
        edit.getView().findViewById(R.id.add_user_interest).performClick();
        UserInterestsFragment interests = (UserInterestsFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> interests.getView() != null);
        // The partial text "Yog" is completed by a suggestion, and the server holds the full name
        // checked below.
        typeAndPick(interests.getView().findViewById(R.id.interest_auto_complete), "Yog");
        TagGroup tags = interests.getView().findViewById(R.id.tag_group);
        TestSupport.waitUntil(() -> tags.getChildCount() == 1);
        assertEquals("Yoga", me.call("a-usertags").optJSONArray("tags").optJSONObject(0).optString("name"));
        home.onBackPressed();
        // Back returns to the editor, whose own tag group must show the new interest too.
        TestSupport.waitUntil(() -> shown.getChildCount() == 1);

        edit.getView().findViewById(R.id.add_user_interest).performClick();
        UserInterestsFragment again = (UserInterestsFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> again.getView() != null);
        EditText typed = again.getView().findViewById(R.id.interest_auto_complete);
        typed.setText("Chess");
        // Done on the keyboard adds the typed text as an interest without any suggestion.
        typed.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        TagGroup tags2 = again.getView().findViewById(R.id.tag_group);
        TestSupport.waitUntil(() -> tags2.getChildCount() == 2);
        home.onBackPressed();
        edit.getView().findViewById(R.id.add_user_interest).performClick();
        UserInterestsFragment third = (UserInterestsFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> third.getView() != null);
        TagGroup tags3 = third.getView().findViewById(R.id.tag_group);
        // Tapping a tag deletes it. The first tag is the interest added first, so only the typed
        // one must remain on the server.
        tags3.getChildAt(0).performClick();
        TestSupport.waitUntil(() -> tags3.getChildCount() == 1);
        org.json.JSONArray held = me.call("a-usertags").optJSONArray("tags");
        assertEquals(1, held.length());
        assertEquals("Chess", held.optJSONObject(0).optString("name"));
    }

    private static ProfileSettingsFragment openSettings() {
        openSummary().getView().findViewById(R.id.settings_container).performClick();
        ProfileSettingsFragment settings = (ProfileSettingsFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> settings.getView() != null);
        return settings;
    }

    private static <T extends BaseFragment> T openRow(BaseFragment from, int row) {
        from.getView().findViewById(row).performClick();
        // The cast is unchecked, so a wrong expected type fails only where the caller assigns the
        // result.
        @SuppressWarnings("unchecked")
        T next = (T) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> next.getView() != null);
        return next;
    }

    // job 71: the hub shows the e-mail, writes to support and offers premium
    @Test
    public void settingsHubWritesToSupportAndOffersPremium() {
        Account me = register("Lida");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        ProfileSettingsFragment settings = openSettings();
        View v = settings.getView();
        assertEquals(me.login, text(v, R.id.user_email));
        // A user without premium gets no subscription management row.
        assertEquals(View.GONE, v.findViewById(R.id.subscription_management_container).getVisibility());
        v.findViewById(R.id.write_to_support).performClick();
        // The support button starts a chooser; its EXTRA_INTENT holds the mail intent, whose text
        // carries the login.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Login:" + me.login));
        assertEquals(View.VISIBLE, v.findViewById(R.id.activate_premium_button).getVisibility());
        v.findViewById(R.id.activate_premium_button).performClick();
        // The premium offer opens as the popup held in LPApplication.currentPopupWindow; showing
        // it buys nothing, so the user stays non-premium.
        TestSupport.waitUntil(() -> LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.isShowing());
        assertTrue(LPApplication.currentPopupWindow.getContentView().findViewById(R.id.buy_premium_popup_root) != null);
        assertTrue(!LPApplication.getInstance().getAccountService().getUser().isStar);
    }

    // job 72: switches change the push flags, which reach the server when the summary comes back
    @Test
    public void notificationSettingsAreSent() {
        Account me = register("Rita");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        NotificationSettingsFragment push = openRow(openSettings(), R.id.show_notification_settings);
        androidx.appcompat.widget.SwitchCompat messages = push.getView().findViewById(R.id.toggle_messages_notification);
        // Message pushes start switched on for a new account.
        assertTrue(messages.isChecked());
        messages.performClick();
        push.getView().findViewById(R.id.toggle_views_notification).performClick();
        // Two backs lead from the notification screen through settings to the summary, which is
        // where the flags are sent.
        home.onBackPressed();
        home.onBackPressed();
        TestSupport.waitUntil(() -> !LPApplication.getInstance().getAccountService().getUser().settingsBlockIsChanged);
        // 63 has all six low bits set. Turning the two switches off must leave 63 minus 1 minus 4,
        // so the server holds 58.
        assertEquals(63 & ~1 & ~4, me.call("a-myprofile").optJSONObject("settings").optInt("pushnotify"));
        NotificationSettingsFragment again = openRow(openSettings(), R.id.show_notification_settings);
        // The reopened screen reflects the saved flags: messages off, and sympathy, never touched,
        // still on.
        assertTrue(!((android.widget.Checkable) again.getView().findViewById(R.id.toggle_messages_notification)).isChecked());
        assertTrue(((android.widget.Checkable) again.getView().findViewById(R.id.toggle_sympathy_notification)).isChecked());
    }

    private static void enterPasswords(ChangePasswordFragment screen, String password, String confirm) {
        idleFor(500); // the user types for longer than the double-tap guard lasts
        ((TextInputLayout) screen.getView().findViewById(R.id.new_user_password)).getEditText().setText(password);
        ((TextInputLayout) screen.getView().findViewById(R.id.new_user_password_again)).getEditText().setText(confirm);
        // Taps this screen's save item by its menu id.
        shadowOf(UserHomeActivity.getInstance()).clickMenuItem(ChangePasswordFragment.MENU_ID_SAVE_PROFILE);
    }

    // job 73: the new password is the one that logs in next
    @Test
    public void changedPasswordWorksOnTheNextLogIn() {
        Account me = register("Mila");
        TestSupport.logIn(me.login, "password1");
        ChangePasswordFragment screen = openRow(openSettings(), R.id.change_password);
        enterPasswords(screen, "secret2024", "secret2024");
        // A successful change sends the app back through the splash screen.
        TestSupport.startNext(SplashActivity.class);
        String changed = LPApplication.getInstance().getString(R.string.str_password_successfully_changed);
        TestSupport.waitUntil(() -> changed.equals(ShadowToast.getTextOfLatestToast()));
        // getLastUserLogin2 is read as the stored password, which must now be the new one.
        assertEquals("secret2024", Settings.getLastUserLogin2());
        Account next = new Account();
        // A fresh client takes a token before logging in. Then errno 2 for the old password and 0
        // for the new one show the server swapped them.
        next.call("a-token");
        assertEquals(2, next.call("a-login", "login", me.login, "pass", "password1").optInt("errno"));
        assertEquals(0, next.call("a-login", "login", me.login, "pass", "secret2024").optInt("errno"));
    }

    private static ManageProfileFragment openManage() {
        return openRow(openSettings(), R.id.manage_profile);
    }

    private static void confirm(int row, ManageProfileFragment manage) {
        manage.getView().findViewById(row).performClick();
        // Each of these rows asks first; the positive button confirms.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void assertBackAtTheLauncher() {
        SplashActivity splash = TestSupport.startNext(SplashActivity.class);
        // The launcher's visible login button marks the logged-out state.
        TestSupport.waitUntil(() -> splash.findViewById(R.id.login_btn) != null
                && splash.findViewById(R.id.login_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.registration_btn).getVisibility());
    }

    // job 74
    @Test
    public void logOutLeadsBackToTheLauncher() {
        Account me = register("Tina");
        TestSupport.logIn(me.login, "password1");
        confirm(R.id.user_logout, openManage());
        assertBackAtTheLauncher();
        // After logout the account service holds no user.
        assertEquals(null, LPApplication.getInstance().getAccountService().getUser());
    }

    // job 75: the server forgets the user
    @Test
    public void deletedAccountIsForgotten() {
        Account me = register("Gala");
        TestSupport.logIn(me.login, "password1");
        confirm(R.id.user_delete, openManage());
        assertBackAtTheLauncher();
        Account next = new Account();
        next.call("a-token");
        // The server now refuses the old login with errno 2.
        assertEquals(2, next.call("a-login", "login", me.login, "pass", "password1").optInt("errno"));
        // The saved login on the device is cleared as well.
        assertEquals("", Settings.getLastUserLogin());
    }

    // job 75: a delete the server never gets leaves the account and the user logged in
    @Test
    public void failedDeleteKeepsTheUserLoggedIn() {
        Account me = register("Lida");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        ManageProfileFragment manage = openManage();
        android.net.ConnectivityManager cm = home.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the app treats the device as offline. The old value is put back
        // in finally, even if the wait fails, before settle lets posted work run.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            confirm(R.id.user_delete, manage);
            String offline = home.getString(R.string.err_no_internet);
            TestSupport.waitUntil(() -> offline.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        TestSupport.settle();
        assertEquals(me.login, Settings.getLastUserLogin());
        assertEquals(me.login, LPApplication.getInstance().getAccountService().getUser().login);
    }

    // job 76: nothing can be paid here, so the server has no subscription to cancel
    @Test
    public void cancellingWithoutASubscriptionShowsTheServerAnswer() {
        Account me = register("Ada");
        TestSupport.logIn(me.login, "password1");
        SubscriptionManagementFragment subscription = new SubscriptionManagementFragment();
        // The settings hub hides the subscription row for users without premium, so the fragment
        // is added directly.
        UserHomeActivity.addFragment(subscription, SubscriptionManagementFragment.class.getCanonicalName(), false);
        TestSupport.waitUntil(() -> subscription.getView() != null);
        subscription.getView().findViewById(R.id.user_unsubscribe).performClick();
        // The server's refusal reaches the user as a toast, and the screen stays open.
        TestSupport.waitUntil(() -> "No active subscription".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(subscription, UserHomeActivity.fragment);
    }

    // job 77
    @Test
    public void aboutShowsTheVersionAndOpensTheAgreements() {
        UserHomeActivity home = TestSupport.logIn(register("Ira").login, "password1");
        FragmentAboutWonder about = openRow(openSettings(), R.id.about_wonder);
        assertEquals("Version " + LPApplication.APP_VERSION, text(about.getView(), R.id.version_string));
        about.getView().findViewById(R.id.terms_of_use_container).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        // The terms row opens the agreement link from resources in a viewing intent.
        assertEquals(home.getString(R.string.str_user_agreement_link), browser.getDataString());
    }

    // job 78: the karma rules take their numbers from the server's dictionary
    @Test
    public void karmaRulesShowTheServersNumbers() throws Exception {
        UserHomeActivity home = TestSupport.logIn(register("Ksenia").login, "password1");
        // The dictionary arrives from the server after login. It is awaited, then settle lets the
        // remaining work finish before the dictionary is edited.
        TestSupport.waitUntil(() -> LPApplication.constantDictionary != null);
        TestSupport.settle();
        LPApplication.constantDictionary.optJSONObject("rulezconst").put("plus", "$1"); // a value with a dollar sign
        home.findViewById(R.id.home_lightning_count).performClick();
        KarmaRulezFragment rules = (KarmaRulezFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> rules.getView() != null);
        RecyclerView list = rules.getView().findViewById(R.id.karma_view);
        String lose = text(row(list, 2), R.id.karma_rulez_chapter);
        // Row 2 keeps the server's own number, 5.
        assertEquals("You lose 5 points for every confirmed complaint about you.", lose);
        // A dollar sign is special in java.util.regex replacement text; the row must still show
        // "$1" literally.
        assertEquals("You get $1 points for every positive vote from another user.", text(row(list, 1), R.id.karma_rulez_chapter));
    }

    // job 79: eleven quick touches on the profile name open the dev menu, whose URL is kept for the next start
    @Test
    public void devMenuKeepsTheChosenServer() {
        TestSupport.logIn(register("Nika").login, "password1");
        MyProfileInfoFragment info = openSummary();
        View dm = info.getView().findViewById(R.id.dm);
        // Eleven down events with one time stamp count as quick touches; dispatchTouchEvent feeds
        // them straight to the view's touch handling.
        for (int i = 0; i < 11; i++) {
            dm.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        DevMenuFragment dev = (DevMenuFragment) UserHomeActivity.fragment;
        // Items react only once the dev menu allows clicks, so that state is awaited.
        TestSupport.waitUntil(() -> dev.getView() != null && dev.isAllowItemClick());
        // Button 9 opens the vote popup; its title is checked and the popup dismissed before the
        // URL is edited.
        dev.getView().findViewById(R.id.popup_btn_9).performClick();
        TestSupport.waitUntil(() -> LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.isShowing());
        assertEquals(LPApplication.getInstance().getString(R.string.str_home_vote_title),
                text(LPApplication.currentPopupWindow.getContentView(), R.id.home_popup_title));
        LPApplication.currentPopupWindow.dismiss();
        EditText url = dev.getView().findViewById(R.id.complain_text);
        // The URL field starts out holding the current base URL.
        assertEquals(LPApplication.BASE_SERVER_API_URL, url.getText().toString());
        // This URL is refused with the toast below, and the app stays on the menu.
        url.setText("http://example.com/api/");
        dev.getView().findViewById(R.id.complain_btn_ok).performClick();
        TestSupport.waitUntil(() -> "Неверный формат URL".equals(ShadowToast.getTextOfLatestToast()));
        // A loopback address with a port is accepted. The app then restarts at the launcher and
        // keeps the URL in Settings.
        url.setText("http://127.0.0.1:18765/api/");
        dev.getView().findViewById(R.id.complain_btn_ok).performClick();
        assertBackAtTheLauncher();
        assertEquals("http://127.0.0.1:18765/api/", Settings.getLastBaseUrl());
    }

    // rules of job 73: each check shows its message on its field, and done works again afterwards
    @Test
    public void passwordChecksShowTheirErrorsAndLetTheUserRetry() {
        Account me = register("Ella");
        TestSupport.logIn(me.login, "password1");
        ChangePasswordFragment screen = openRow(openSettings(), R.id.change_password);
        TextInputLayout pass = screen.getView().findViewById(R.id.new_user_password);
        TextInputLayout again = screen.getView().findViewById(R.id.new_user_password_again);
        LPApplication app = LPApplication.getInstance();
        // A single space trims to nothing, so the first field is reported empty.
        enterPasswords(screen, " ", "secret2024");
        assertEquals(app.getString(R.string.str_error_field_cant_be_empty), String.valueOf(pass.getError()));
        enterPasswords(screen, "secret2024", "");
        assertEquals(app.getString(R.string.str_error_field_cant_be_empty), String.valueOf(again.getError()));
        // Both "short1" and the eight digits count as too weak, so length alone does not pass.
        enterPasswords(screen, "short1", "short1");
        assertEquals(app.getString(R.string.str_error_password_too_weak), String.valueOf(pass.getError()));
        enterPasswords(screen, "12345678", "12345678");
        assertEquals(app.getString(R.string.str_error_password_too_weak), String.valueOf(pass.getError()));
        // A mismatch puts its error on the confirmation field and clears the first field's earlier
        // error.
        enterPasswords(screen, "secret2024", "secret2025");
        assertEquals(app.getString(R.string.err_new_password), String.valueOf(again.getError()));
        assertEquals(null, pass.getError());
        // the check trims, the server gets the text as typed
        enterPasswords(screen, "secret2024 ", "secret2024");
        // The local check passes here, so the mismatch comes back only as a toast and not on a
        // field.
        TestSupport.waitUntil(() -> "Passwords do not match".equals(ShadowToast.getTextOfLatestToast()));
        // After all the failures a valid pair still saves, so done was never left disabled.
        enterPasswords(screen, "secret2024", "secret2024");
        TestSupport.startNext(SplashActivity.class);
        assertEquals("secret2024", Settings.getLastUserLogin2());
    }

    // rule of job 66: a birthday under 18 years ago is rolled back and never saved
    @Test
    public void underageBirthdayIsRolledBack() {
        Account me = register("Yana");
        TestSupport.logIn(me.login, "password1");
        View v = openEditor(openSummary()).getView();
        v.findViewById(R.id.userBirthday).performClick();
        android.widget.DatePicker picker = ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getDatePicker();
        // Seventeen years back is under the 18-year limit.
        LocalDate young = LocalDate.now().minusYears(17);
        // The month argument counts from zero, so 1 is February.
        picker.updateDate(young.getYear(), 1, 1);
        ru.zendavex.data.user.User user = LPApplication.getInstance().getAccountService().getUser();
        // The user's birth is kept as day.month.year without zero padding, and the rejected pick
        // must not change it.
        assertEquals("1.2.1995", user.birth);
        // The roll-back is posted with a delay. Advancing 1600 ms brings it due, and the picker
        // returns to 1995.
        idleFor(1600);
        TestSupport.waitUntil(() -> picker.getYear() == 1995);
        assertEquals("1.2.1995", user.birth);
        // An adult date is taken at once: (1990, 1, 1) with its zero-based month is 1 February,
        // stored as "1.2.1990".
        picker.updateDate(1990, 1, 1);
        assertEquals("1.2.1990", user.birth);
        picker.updateDate(1990, 0, 1); // only the month, to the one before
        assertEquals("1.1.1990", user.birth);
    }

    // premium as a premium user sees it (a seeded user made premium): end date, no boost, no offer
    @Test
    public void premiumUserSeesWhenPremiumEnds() throws Exception {
        // Makes the seeded user premium on the test server before logging in.
        Paid.make(TestSupport.server(), "maria@seed.example");
        TestSupport.logIn("maria@seed.example", "password1");
        MyProfileInfoFragment info = openSummary();
        TestSupport.waitUntil(() -> info.getView().findViewById(R.id.premium_end_time).getVisibility() == View.VISIBLE);
        ru.zendavex.data.user.User user = LPApplication.getInstance().getAccountService().getUser();
        // The expected text is built from the same resource and the user's own expiry date, so it
        // holds whatever that date is.
        String ends = LPApplication.getInstance().getString(R.string.str_feed_premium_access, user.getPremiumExpireDate());
        assertEquals(ends, text(info.getView(), R.id.premium_end_time));
        // Premium hides the boost button on the summary, and below, the premium offer in settings.
        assertEquals(View.GONE, info.getView().findViewById(R.id.btn_boost_profile).getVisibility());
        View settings = openRow(info, R.id.settings_container).getView();
        assertEquals(ends, text(settings, R.id.premium_end_time));
        assertEquals(View.GONE, settings.findViewById(R.id.activate_premium_button).getVisibility());
    }
}
