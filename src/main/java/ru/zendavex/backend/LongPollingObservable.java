/*
 * Applies one long-polling update to local state and then passes it on: onUpdate copies the
 * counters onto the static fields of UserHomeActivity, runs each event through storeMessage or
 * markRead, and only then calls setChanged and notifyObservers. Observers therefore always find
 * the database already updated. A failing event is logged and skipped, so the events after it are
 * still applied.
 */
package ru.zendavex.backend;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Hands the updates of long polling to its observers. Before they hear of an update (its JSON
 * object), the counters of the home screen are set from it, new messages are stored and the
 * messages a contact has read are marked read.
 */
public class LongPollingObservable extends Observable {

    private final LPApplication app;

    public LongPollingObservable(LPApplication app) {
        this.app = app;
    }

    public void onUpdate(JSONObject update) {
        JSONObject counts = update.optJSONObject("counts");
        if (counts != null) {
            // optInt falls back to the current value, so a key missing from counts leaves its
            // counter unchanged; e.g. {"newsymp":3} sets only newsymp, to 3.
            UserHomeActivity.newmess = counts.optInt("newmess", UserHomeActivity.newmess);
            UserHomeActivity.newsymp = counts.optInt("newsymp", UserHomeActivity.newsymp);
            UserHomeActivity.newviews = counts.optInt("newviews", UserHomeActivity.newviews);
        }
        JSONArray events = update.optJSONArray("events");
        // When "events" is missing or not an array, the loop never runs, but observers are still
        // notified below.
        for (int i = 0; events != null && i < events.length(); i++) {
            // optJSONObject gives null for an element that is not an object; the optString call
            // then throws, and the catch below logs the error and moves on.
            JSONObject event = events.optJSONObject(i);
            try {
                if ("mess".equals(event.optString("type"))) {
                    storeMessage(event);
                } else if ("read".equals(event.optString("type"))) {
                    markRead(event.optString("login"));
                }
            } catch (Exception e) {
                Log.e("LongPolling", "event " + event, e);
            }
        }
        // java.util.Observable sends nothing unless setChanged was called first, so this must come
        // before notifyObservers.
        setChanged();
        // Observers run synchronously on the calling thread, after all storage above is done.
        notifyObservers(update);
    }

    /**
     * The sender is the stored OtherUser of that login, else loaded from the server.
     */
    private void storeMessage(JSONObject event) throws Exception {
        String login = event.optString("login");
        // executeSingle gives the first matching row, or null when this login was never stored.
        OtherUser sender = new Select().from(OtherUser.class).where("login = ?", login).executeSingle();
        if (sender == null) {
            sender = new OtherUser();
            sender.login = login;
            // When the profile can't be loaded, the message is dropped, because there is no sender
            // row to link it to.
            if (!app.getAccountService().loadOtherUserProfile(sender).ok) {
                return;
            }
            // The sender is saved before the message, so it has a row id when msg.save() writes
            // the otherUser link.
            sender.saveUser();
        }
        ChatMessage msg = new ChatMessage();
        // getJSONObject throws when "message" is missing; this happens after a new sender may
        // already have been saved.
        msg.initLongPolMessage(event.getJSONObject("message"), false);
        msg.mid = msg.muid;
        msg.otherUser = sender;
        msg.sent = true;
        msg.save();
    }

    private void markRead(String login) {
        OtherUser reader = new Select().from(OtherUser.class).where("login = ?", login).executeSingle();
        // An unknown login has no stored messages to mark, so the event is ignored.
        if (reader == null) {
            return;
        }
        // Only outgoing messages to this contact that are still unread are selected, because the
        // event means the contact has read what we sent.
        List<ChatMessage> unread = new Select().from(ChatMessage.class).where("otherUser = ? AND type = ? AND isRead = ?",
                reader.getId(), ChatMessage.MESSAGE_TYPE_OUT, ChatMessage.MESSAGE_READ_STATUS_NOT_READED).execute();
        for (ChatMessage msg : unread) {
            msg.isRead = ChatMessage.MESSAGE_READ_STATUS_READED;
            msg.save();
        }
    }
}
