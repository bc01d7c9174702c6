/*
 * Shows a single text field as the whole screen and adds a done item to the shared toolbar. In
 * mode 2 with a chat set, the field starts with that chat's title. Done trims the text, stores it
 * in the chat, saves it and closes the screen through the home activity's back handling.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.wonder.dating.R;

import ru.zendavex.data.GeoChat;

/**
 * Renames one of the user's geo chats (mode 2, the mode its callers open it in): "done" stores the
 * new title locally and goes back. The server API offers no geo chat editing.
 */
public class GeoChatCreateFragment extends BaseFragment {

    private static final int MENU_ID_DONE = 1;

    private int mode;
    private GeoChat editGeochat;
    private EditText title;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setEditGeochat(GeoChat editGeochat) {
        this.editGeochat = editGeochat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        title = new EditText(getActivity());
        title.setHint(R.string.str_home_geo_chat_title_hint);
        // Only mode 2 with a chat set fills in the field; in any other case it starts empty and
        // shows only the hint.
        if (mode == 2 && editGeochat != null) {
            title.setText(editGeochat.title);
        }
        root = title;
        // The static field is cleared again in UserHomeActivity.onDestroy.
        UserHomeActivity.currentInflatedRoot = root;
        return root;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ID_DONE, 0, "").setIcon(R.drawable.icon_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false, leaving the item unhandled, for another item, another mode, no chat, or a
        // title that is blank after trimming, such as "   ".
        if (item.getItemId() != MENU_ID_DONE || mode != 2 || editGeochat == null
                || title.getText().toString().trim().isEmpty()) {
            return false;
        }
        editGeochat.title = title.getText().toString().trim();
        editGeochat.save();
        // Back removes this screen from the activity's stack and shows the one below.
        UserHomeActivity.getInstance().onBackPressed();
        return true;
    }

    @Override
    public String getActionBarTitle() {
        return getActivity() != null ? getString(R.string.str_home_geo_chat_title_hint) : null;
    }
}
