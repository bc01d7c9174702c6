/*
 * One class serves two screens, chosen by whether chat is set. Without a chat it loads the list of
 * chats and shows them through GeoChatListAdapter, which gets this fragment so its rows can call
 * openChat(). With a chat, which only openChat() sets, it loads that chat's first page of messages
 * and shows their texts, and a tap opens the author's card. onCreateView starts the background
 * request and fills the list when the answer arrives.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wonder.dating.R;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import java.util.ArrayList;

import ru.zendavex.adapter.GeoChatListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;

/**
 * Geo chats: as a main screen the list of chats ("a-geochats/"); opened on one chat, its newest
 * messages ("a-geochat_messages/"), where a tap opens the card of the message's author.
 */
public class GeoChatFragment extends BaseFragment {

    /**
     * Null on the chat list; openChat() sets it before the fragment is shown.
     */
    private GeoChat chat;
    private final ArrayList<GeoChat> chats = new ArrayList<GeoChat>();
    /**
     * Filled in the same order as the texts given to the adapter, so entry i is the message on
     * list row i, which the click listener relies on.
     */
    private final ArrayList<GeoChatMessage> messages = new ArrayList<GeoChatMessage>();

    public GeoChatFragment() {
        // A new instance counts as a main screen, so addFragment() clears the stack for it;
        // openChat() turns this off for the message view.
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final ListView list = new ListView(getActivity());
        root = list;
        UserHomeActivity.currentInflatedRoot = root;
        if (chat != null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The guard is turned off at once, so a second tap before the profile opens
                    // does nothing; UserHomeActivity.onBackPressed turns it on again when this
                    // screen is shown again.
                    if (isAllowItemClick()) {
                        setAllowItemClick(false);
                        GeoChatUserProfileFragment fragment = new GeoChatUserProfileFragment();
                        fragment.setGeoChatMessage(messages.get(position));
                        UserHomeActivity.addFragment(fragment, GeoChatUserProfileFragment.class.getName(), false);
                    }
                }
            });
        }

        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... params) {
                ArrayList<BasicNameValuePair> request = new ArrayList<BasicNameValuePair>();
                // The chat list request carries no parameters; messages are asked for from offset
                // 0, the first page.
                if (chat != null) {
                    request.add(new BasicNameValuePair("chat_id", String.valueOf(chat.chat_id)));
                    request.add(new BasicNameValuePair("offset", "0"));
                }
                return LPApplication.getInstance().getAccountService()
                        .httpRequestWrapper(chat == null ? "a-geochats/" : "a-geochat_messages/", request, false);
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                // A failed request, or an activity already gone when the answer arrives, leaves
                // the list empty.
                if (!result.ok || getActivity() == null) {
                    return;
                }
                try {
                    if (chat == null) {
                        JSONArray array = result.jsResponse.getJSONArray("chats");
                        for (int i = 0; i < array.length(); i++) {
                            GeoChat geoChat = new GeoChat();
                            geoChat.initGeoChat(array.getJSONObject(i));
                            chats.add(geoChat);
                        }
                        list.setAdapter(new GeoChatListAdapter(getActivity(), chats, GeoChatFragment.this));
                    } else {
                        JSONArray array = result.jsResponse.getJSONArray("messages");
                        // Reading the array from its last index shows the oldest message at the
                        // top and the newest at the bottom: an array [c, b, a] gives rows a, b, c.
                        ArrayList<String> texts = new ArrayList<String>();
                        // the server sends the newest first
                        for (int i = array.length() - 1; i >= 0; i--) {
                            GeoChatMessage message = new GeoChatMessage();
                            message.initMessage(array.getJSONObject(i), chat);
                            messages.add(message);
                            texts.add(message.msg);
                        }
                        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, texts));
                    }
                } catch (Exception e) {
                    // Any parse error shows a generic error toast; items read before it stay in
                    // chats or messages, but no adapter is set.
                    LPApplication.getInstance().showToast(R.string.err_unknown);
                }
            }
        }.executeInThreadPool();
        return root;
    }

    public void openChat(GeoChat geoChat) {
        GeoChatFragment fragment = new GeoChatFragment();
        fragment.chat = geoChat;
        // Cleared so that addFragment() puts the message view on top of the list instead of
        // replacing the stack.
        fragment.isRootFragment = false;
        UserHomeActivity.addFragment(fragment, GeoChatFragment.class.getName(), false);
    }

    @Override
    public String getActionBarTitle() {
        if (chat != null) {
            return chat.title;
        }
        // The main screen's title is entry 2 of the bottom menu titles, the same position as
        // GeoChatFragment in MAIN_SCREENS; it is null while detached.
        return getActivity() != null ? getResources().getStringArray(R.array.home_menu_titles)[2] : null;
    }
}
