/*
 * Adapter for a chat list backed by a map of messages that belongs to the caller; every access to
 * the map here synchronizes on it. Each change runs update, which copies the map's values into
 * items and sorts them by timestamp, then by muid, before notifyDataSetChanged. addMessage and
 * removeItem change the map on the caller's thread, while addData copies the page and posts the
 * change to the main thread. checkMessagesToAdd only counts. getView inflates an outgoing or
 * incoming row layout and fills in text, attachment images, time and a restriction note.
 */
package ru.zendavex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.chat.MessagesManager;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.utill.ChatMessageHelper;

/**
 * The messages of one conversation, oldest first. They are kept in a map keyed by muid, so a
 * message loaded again replaces the one shown.
 */
public class CurrentChatAdapter extends BaseAdapter implements IAddData<ChatMessage> {
    /**
     * The two view types pick the row layout; getViewTypeCount returns 2 to match, so recycled
     * rows always have the right layout.
     */
    private static final int TYPE_IN = 0;
    private static final int TYPE_OUT = 1;

    /** How many messages of the page last checked by checkMessagesToAdd were new. */
    public int addedMessagesCount;

    private final FragmentActivity activity;
    /**
     * Shared with whoever created the adapter; every read or write here locks on this map.
     */
    private final HashMap<Long, ChatMessage> messages;
    /**
     * Sorted snapshot read by getCount, getItem and getView; only update rebuilds it.
     */
    private final List<ChatMessage> items = new ArrayList<ChatMessage>();

    public CurrentChatAdapter(FragmentActivity activity, HashMap<Long, ChatMessage> messages, OtherUser otherUser,
                              MessagesManager manager, CurrentChatFragment fragment) {
        this.activity = activity;
        this.messages = messages;
        // Builds the first snapshot so the list has rows before any change arrives.
        update();
    }

    private void update() {
        items.clear();
        synchronized (messages) {
            // Values are copied under the lock; sorting happens afterwards on the private list.
            items.addAll(messages.values());
        }
        Collections.sort(items, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage a, ChatMessage b) {
                // A timestamp tie is broken by muid: (t=5, muid=9) comes before (t=5, muid=12).
                return a.timestamp != b.timestamp ? Long.compare(a.timestamp, b.timestamp) : Long.compare(a.muid, b.muid);
            }
        });
    }

    public void addMessage(ChatMessage msg) {
        synchronized (messages) {
            ChatMessageHelper.putChatMessageToMap(messages, msg);
        }
        update();
        notifyDataSetChanged();
    }

    public void removeItem(long muid) {
        synchronized (messages) {
            messages.remove(muid);
        }
        update();
        notifyDataSetChanged();
    }

    public void checkMessagesToAdd(List<ChatMessage> page) {
        int count = 0;
        synchronized (messages) {
            for (ChatMessage msg : page) {
                // A page of 20 with 15 muids already in the map gives 5; a new muid that appears
                // twice in the page is counted twice.
                if (!messages.containsKey(msg.muid)) {
                    count++;
                }
            }
        }
        addedMessagesCount = count;
    }

    /** May be called off the main thread; the list itself changes on the main thread. */
    @Override
    public int addData(Collection<? extends ChatMessage> data) {
        // The page is copied so that later changes to the caller's collection do not affect the
        // posted change.
        final List<ChatMessage> page = new ArrayList<ChatMessage>(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (messages) {
                    for (ChatMessage msg : page) {
                        ChatMessageHelper.putChatMessageToMap(messages, msg);
                    }
                }
                update();
                notifyDataSetChanged();
            }
        });
        // Returns the number of messages handed in, not the number that were new, and does so
        // before the map has changed.
        return page.size();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the muid, so ids stay the same when the list is re-sorted.
        return items.get(position).muid;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type = getItem(position).type;
        // Both outgoing types, with or without a restriction, use the outgoing layout; every other
        // type uses the incoming one.
        return type == ChatMessage.MESSAGE_TYPE_OUT || type == ChatMessage.MESSAGE_TYPE_OUT_WITH_RESTRICTION ? TYPE_OUT : TYPE_IN;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage msg = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(getItemViewType(position) == TYPE_OUT
                    ? R.layout.view_row_chat_message_me : R.layout.view_row_chat_message_other, parent, false);
        }
        // A null message is treated as empty text.
        String text = msg.message != null ? msg.message : "";
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout attachments = (LinearLayout) convertView.findViewById(R.id.view_row_chat_attachments);
        // A recycled row may still hold another message's images, so they are cleared first.
        attachments.removeAllViews();
        for (AbstractAttach attach : msg.attachList) {
            // A gift comment becomes the text only while the text is still empty, so it never
            // replaces a typed message.
            if (attach.attachType == AbstractAttach.ATTACH_TYPE_GIFT && text.isEmpty()) {
                text = ((GiftAttach) attach).getGiftComment();
            }
            String url = attach.getMediaURL();
            if (url != null && url.length() > 0) {
                // Images are 200 dp squares cropped to fill; other media are 120 dp and fitted.
                // With density 2 that is 400 or 240 px.
                int size = (int) ((attach.attachType == AbstractAttach.ATTACH_TYPE_IMAGE ? 200 : 120) * density);
                ImageView image = new ImageView(activity);
                image.setScaleType(attach.attachType == AbstractAttach.ATTACH_TYPE_IMAGE
                        ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                attachments.addView(image, new LinearLayout.LayoutParams(size, size));
                ImageLoaderHelper.getInstance().loadAndDisplayImage(url, image, R.drawable.stub_default_photo,
                        true, 300, null, null, 3);
            }
        }
        TextView message = (TextView) convertView.findViewById(R.id.view_row_chat_me_tv_message);
        message.setText(text);
        // Rows that have only attachments hide the text bubble.
        message.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);

        String time = msg.getRelativeTime(activity);
        ((TextView) convertView.findViewById(R.id.view_row_chat_me_tv_time)).setText(time);
        ((TextView) convertView.findViewById(R.id.view_row_chat_time)).setText(time.substring(time.lastIndexOf(' ') + 1));

        TextView restriction = (TextView) convertView.findViewById(R.id.view_row_chat_restriction);
        // The note is shown only when the flag is set and a text exists; otherwise it is cleared
        // and hidden.
        boolean restricted = msg.showRestrictions && msg.restrictionsText != null;
        restriction.setText(restricted ? msg.restrictionsText : "");
        restriction.setVisibility(restricted ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
