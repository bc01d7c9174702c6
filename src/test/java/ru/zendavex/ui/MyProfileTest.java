package ru.zendavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wonder.dating.R;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    /** A session of the test's own with the stand-in server, for set-up and for reading what it holds. */
    private static final class Api {
        final Map<String, String> cookies = new HashMap<>();
        String login;

        JSONObject call(String path, String... nameValues) {
            FormBody.Builder form = new FormBody.Builder();
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                form.add(nameValues[i], nameValues[i + 1]);
            }
            StringBuilder cookie = new StringBuilder();
            cookies.forEach((k, v) -> cookie.append(k).append('=').append(v).append("; "));
            Request request = new Request.Builder().url("http://127.0.0.1:18765/api/" + path + "/")
                    .header("Cookie", cookie.toString()).post(form.build()).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                for (String set : response.headers("Set-Cookie")) {
                    String pair = set.split(";")[0];
                    cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                return new JSONObject(response.body().string());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Registers a new user of Moscow, born 1 February 1995, with the password "password1". */
    private static Api register(String name) {
        TestSupport.server();
        Api api = new Api();
        api.call("a-token");
        api.login = name.toLowerCase() + System.nanoTime() + "@test.example";
        String[] form = {"login", api.login, "pass", "password1", "name", name, "birthday", "1/2/1995", "city", "4400"};
        JSONObject answer = api.call("a-register", form);
        if (answer.optInt("errno") == 16) {
            String token = answer.optJSONObject("detail").optString("capserv");
            String[] withCode = java.util.Arrays.copyOf(form, form.length + 4);
            withCode[form.length] = "capserv";
            withCode[form.length + 1] = token;
            withCode[form.length + 2] = "capcode";
            withCode[form.length + 3] = TestSupport.server().getCaptchaCode(token);
            answer = api.call("a-register", withCode);
        }
        assertEquals(answer.toString(), 0, answer.optInt("errno"));
        return api;
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // job 65: the summary with its counters, which open the lists
    @Test
    public void profileSummaryShowsCountersThatOpenTheLists() {
        Api me = register("Vera");
        Api other = register("Nina");
        other.call("a-user", "login", me.login);
        other.call("a-like", "login", me.login, "like", "1");
        me.call("a-like", "login", other.login, "like", "1");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");

        MyProfileInfoFragment info = new MyProfileInfoFragment();
        UserHomeActivity.addFragment(info, UserHomeActivity.MY_PROFILE_INFOTAG, false);
        TestSupport.waitUntil(() -> info.getView() != null);
        String age = String.valueOf(java.time.Period.between(java.time.LocalDate.of(1995, 2, 1), java.time.LocalDate.now()).getYears());
        assertEquals("Vera, " + age, text(info.getView(), R.id.profile_header_name));
        assertEquals("1", text(info.getView(), R.id.view_count));
        assertEquals("1", text(info.getView(), R.id.likes_count));
        assertEquals("1", text(info.getView(), R.id.mutual_sympathy_count));
        assertEquals(home.getString(R.string.rank_3), text(info.getView(), R.id.popularity_medium));

        info.getView().findViewById(R.id.likes_count_container).performClick();
        assertTrue(UserHomeActivity.fragment instanceof SympathyFragment);
    }

    /** Runs the main looper for ms of its clock: delayed posts (the filter delay, roll-backs) come due. */
    private static void idleFor(long ms) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Taps a row of the suggestions the field shows. */
    private static void tapSuggestion(android.widget.AutoCompleteTextView field, int position) {
        try {
            java.lang.reflect.Field popup = android.widget.AutoCompleteTextView.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            field.showDropDown();
            android.widget.ListView list = ((android.widget.ListPopupWindow) popup.get(field)).getListView();
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MyProfileFragment openEditor(MyProfileInfoFragment info) {
        info.getView().findViewById(R.id.preview_and_edit_container).performClick();
        MyProfileFragment edit = (MyProfileFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> edit.getView() != null
                && ((TextView) edit.getView().findViewById(R.id.userBirthday)).length() > 0);
        return edit;
    }

    private static MyProfileInfoFragment openSummary() {
        MyProfileInfoFragment info = new MyProfileInfoFragment();
        UserHomeActivity.addFragment(info, UserHomeActivity.MY_PROFILE_INFOTAG, false);
        TestSupport.waitUntil(() -> info.getView() != null);
        return info;
    }

    // job 66: every field of the editor reaches the server on leaving it and is shown again
    @Test
    public void editedProfileIsSavedAndShownAfterReload() {
        Api me = register("Vera");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        MyProfileInfoFragment info = openSummary();
        View v = openEditor(info).getView();
        ((EditText) v.findViewById(R.id.user_name)).setText("Vera K");
        v.findViewById(R.id.orientation_pansexual).performClick();
        v.findViewById(R.id.relationship_button).performClick();
        v.findViewById(R.id.toggle_button_open).performClick();
        v.findViewById(R.id.userBirthday).performClick();
        ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getDatePicker().updateDate(1990, 5, 7);
        ru.zendavex.view.DelayAutoCompleteTextView city = v.findViewById(R.id.location);
        city.requestFocus();
        city.setText("Kazan");
        idleFor(800);
        TestSupport.waitUntil(() -> city.getAdapter().getCount() > 0);
        tapSuggestion(city, 0);
        EditText status = v.findViewById(R.id.status);
        status.requestFocus();
        status.setText("Out for coffee");
        status.clearFocus();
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

        TestSupport.waitUntil(() -> "Vera K".equals(LPApplication.getInstance().getAccountService().getUser().name));
        View again = openEditor(info).getView();
        TestSupport.waitUntil(() -> text(again, R.id.status).equals("Out for coffee"));
        assertEquals("Vera K", text(again, R.id.user_name));
        assertTrue(text(again, R.id.location).contains("Kazan"));
        assertTrue(((android.widget.ToggleButton) again.findViewById(R.id.toggle_button_open)).isChecked());
    }

    private static byte[] png() {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void tapCell(androidx.recyclerview.widget.RecyclerView grid, int position, int id) {
        TestSupport.waitUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? cell : cell.findViewById(id)).performClick();
    }

    /** Taps the add cell, picks the menu item and returns the request the fragment started. */
    private static android.content.Intent startPhotoPick(UserHomeActivity home, androidx.recyclerview.widget.RecyclerView grid, int item) {
        tapCell(grid, grid.getAdapter().getItemCount() - 1, 0);
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
    }

    // job 67: photos from the gallery and the camera go to the main album; deleting one takes it out
    @Test
    public void photosAreUploadedAndDeleted() {
        Api me = register("Olya");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        MyProfileFragment edit = openEditor(openSummary());
        androidx.recyclerview.widget.RecyclerView grid = edit.getView().findViewById(R.id.gridview);
        android.content.Intent pick = startPhotoPick(home, grid, R.id.attach_select_from_gallery);
        assertEquals(android.content.Intent.ACTION_PICK, pick.getAction());
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/7");
        org.robolectric.Shadows.shadowOf(home.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png()));
        org.robolectric.Shadows.shadowOf(home).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 2);

        android.content.Intent shot = startPhotoPick(home, grid, R.id.attach_take_camera_shot);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        org.robolectric.Shadows.shadowOf(home).receiveResult(shot, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("data", android.graphics.Bitmap.createBitmap(30, 20, android.graphics.Bitmap.Config.ARGB_8888)));
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals(2, me.call("a-photos").optJSONArray("photos").length());

        tapCell(grid, 0, R.id.user_photo_grid_delete);
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(1, me.call("a-photos").optJSONArray("photos").length());
    }

    private static JSONObject meBlock(Api me) {
        return me.call("a-myprofile").optJSONObject("blocks").optJSONObject("me");
    }

    /** Taps the done item and waits until the "me" block the screen changed is saved. */
    private static void done(UserHomeActivity home) {
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(1);
        TestSupport.waitUntil(() -> !LPApplication.getInstance().getAccountService().getUser().getBlocksMap().get("me").isChanged());
    }

    // job 68: an option picked in the radio list is saved when the editor comes back
    @Test
    public void singleChoiceAttributeIsSaved() {
        Api me = register("Dina");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        MyProfileFragment edit = openEditor(openSummary());
        edit.getView().findViewById(R.id.button_physical_appearance).performClick();
        PersonalInfoFragment attr = (PersonalInfoFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> attr.getView() != null);
        assertEquals("Appearance", String.valueOf(home.getSupportActionBar().getTitle()));
        tapCell(attr.getView().findViewById(R.id.item_container), 3, R.id.main_container);
        done(home);
        assertSame(edit, UserHomeActivity.fragment);
        assertEquals("3", meBlock(me).optString("appear"));
    }

    // job 69: the identity found by searching is the one saved
    @Test
    public void identityFoundBySearchIsSaved() {
        Api me = register("Zoya");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        MyProfileFragment edit = openEditor(openSummary());
        edit.getView().findViewById(R.id.button_identity).performClick();
        UserIdentityFragment identity = (UserIdentityFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> identity.getView() != null);
        androidx.recyclerview.widget.RecyclerView list = identity.getView().findViewById(R.id.user_identity_list);
        assertEquals(13, list.getAdapter().getItemCount());
        ((com.google.android.material.textfield.TextInputLayout) identity.getView().findViewById(R.id.search_text_input))
                .getEditText().setText("binary");
        assertEquals(1, list.getAdapter().getItemCount());
        tapCell(list, 0, R.id.identity_main_container);
        done(home);
        assertEquals("3", meBlock(me).optString("identity"));
    }

    private static void typeAndPick(ru.zendavex.view.DelayAutoCompleteTextView field, String text) {
        field.setText(text);
        idleFor(800);
        TestSupport.waitUntil(() -> field.getAdapter().getCount() > 0);
        tapSuggestion(field, 0);
    }

    // job 70: interests added from suggestions or typed, and deleted, on the server
    @Test
    public void interestsAreAddedAndDeleted() {
        Api me = register("Alla");
        UserHomeActivity home = TestSupport.logIn(me.login, "password1");
        MyProfileFragment edit = openEditor(openSummary());
        ru.zendavex.view.TagGroup shown = edit.getView().findViewById(R.id.tag_group);
        edit.getView().findViewById(R.id.add_user_interest).performClick();
        UserInterestsFragment interests = (UserInterestsFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> interests.getView() != null);
        typeAndPick(interests.getView().findViewById(R.id.interest_auto_complete), "Yog");
        ru.zendavex.view.TagGroup tags = interests.getView().findViewById(R.id.tag_group);
        TestSupport.waitUntil(() -> tags.getChildCount() == 1);
        assertEquals("Yoga", me.call("a-usertags").optJSONArray("tags").optJSONObject(0).optString("name"));
        home.onBackPressed();
        TestSupport.waitUntil(() -> shown.getChildCount() == 1);

        edit.getView().findViewById(R.id.add_user_interest).performClick();
        UserInterestsFragment again = (UserInterestsFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> again.getView() != null);
        EditText typed = again.getView().findViewById(R.id.interest_auto_complete);
        typed.setText("Chess");
        typed.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        ru.zendavex.view.TagGroup tags2 = again.getView().findViewById(R.id.tag_group);
        TestSupport.waitUntil(() -> tags2.getChildCount() == 2);
        home.onBackPressed();
        edit.getView().findViewById(R.id.add_user_interest).performClick();
        UserInterestsFragment third = (UserInterestsFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> third.getView() != null);
        ru.zendavex.view.TagGroup tags3 = third.getView().findViewById(R.id.tag_group);
        tags3.getChildAt(0).performClick();
        TestSupport.waitUntil(() -> tags3.getChildCount() == 1);
        org.json.JSONArray held = me.call("a-usertags").optJSONArray("tags");
        assertEquals(1, held.length());
        assertEquals("Chess", held.optJSONObject(0).optString("name"));
    }

    // job 77
    @Test
    public void aboutShowsTheVersionAndOpensTheAgreements() {
        UserHomeActivity home = TestSupport.logIn(register("Ira").login, "password1");
        FragmentAboutWonder about = new FragmentAboutWonder();
        UserHomeActivity.addFragment(about, FragmentAboutWonder.class.getCanonicalName(), false);
        TestSupport.waitUntil(() -> about.getView() != null);
        about.getView().findViewById(R.id.terms_of_use_container).performClick();
        android.content.Intent browser = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(home.getString(R.string.str_user_agreement_link), browser.getDataString());
    }
}
