/*
 * Shows geo chats as list rows: getView fills a row with title, cover image, admin icon,
 * participant and unread counts, distance and last-message time, and sets click handlers that open
 * the chat or, for own chats, its edit screen. Rows are looked up in a list of weak references
 * indexed by position, kept at least as long as the chat list by padding with nulls in the
 * constructor, getView and addData; an empty slot or collected reference means a new row is
 * inflated. Navigation is gated by the parent GeoChatFragment's allow-item-click flag, which each
 * action turns off.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.wonder.dating.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.cover.Cover;
import ru.zendavex.ui.GeoChatCreateFragment;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.UserHomeActivity;

public class GeoChatListAdapter extends BaseAdapter implements IAddData<GeoChat> {
    private static final String TAG = "GeoChatListAdapter";

    /**
     * One slot per chat position; weak references let unused rows be garbage-collected, and null
     * marks a slot with no row.
     */
    private ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();

    private ArrayList<GeoChat> geoChatList;
    private Context mContext;

    private GeoChatFragment parentFragment;
    private int mode = 0;

    private final LayoutInflater mInflater;

    public GeoChatListAdapter(Context c, ArrayList<GeoChat> list, GeoChatFragment parentFragment) {
        mContext = c;

        geoChatList = list;

        this.parentFragment = parentFragment;

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Starts with one null slot per initial chat so views.get(position) is in range.
        for (int i = 0; i < geoChatList.size(); i++) {
            views.add(null);
        }
    }

    public ArrayList<GeoChat> getItems() {
        return geoChatList;
    }

    @Override
    public int getCount() {
        return geoChatList.size();
    }

    @Override
    public GeoChat getItem(int position) {
        // Returns null for an empty list or a position at or past the end.
        return getCount() == 0 ? null : ((position < getCount()) ? geoChatList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GeoChat geoChat = getItem(position);
        // Clamps the index used for the views list, e.g. position 5 with 3 chats reads slot 2.
        int ofsPosition = position >= getCount() ? getCount() - 1 : position;
        View rowView;
        Holder holder;

        // Adds slots for chats put into the list directly, such as through getItems, so the lookup
        // below stays in range.
        for (int i = views.size(); i < geoChatList.size(); i++) {
            views.add(null);
        }

        WeakReference<View> ref = views.get(ofsPosition);

        // A row is reused only while its weak reference still holds it; otherwise a new row and
        // holder are built.
        if (ref == null || ref.get() == null) {
            rowView = mInflater.inflate(R.layout.view_row_geo_chat_list_item, parent, false);

            holder = new Holder();

            holder.title = (TextView) rowView.findViewById(R.id.geo_chat_title);
            holder.lastMessageTime = (TextView) rowView.findViewById(R.id.geo_chat_last_message_time);
            holder.distance = (TextView) rowView.findViewById(R.id.geo_chat_distance);
            holder.totalMessagesCount = (TextView) rowView.findViewById(R.id.geo_chat_total_messages_count);
            holder.totalParticipantCount = (TextView) rowView.findViewById(R.id.geo_chat_participants_count);
            holder.badge = (BadgeView) rowView.findViewById(R.id.geo_chat_new_messages_count);
            holder.photoBackground = (ImageView) rowView.findViewById(R.id.photo_background);
            holder.statusIcon = (ImageView) rowView.findViewById(R.id.geo_chat_status);
            holder.totalCountContainer = rowView.findViewById(R.id.total_messages_count_container);
            holder.totalParticipantCountContainer = rowView.findViewById(R.id.participants_count_container);
            holder.distanceIcon = (ImageView) rowView.findViewById(R.id.geo_chat_distance_icon);
            holder.adminStatus = (ImageView) rowView.findViewById(R.id.adminStatusIcon);
            holder.editChat = (ImageView) rowView.findViewById(R.id.geo_chat_edit_button);

            rowView.setTag(holder);
        } else {
            rowView = ref.get();
            holder = (Holder) rowView.getTag();
        }

        Cover cover = LPApplication.coverMap.get(geoChat.coverId);

        // coverUrl takes priority over the cover found by coverId; with neither, the image is
        // INVISIBLE, so it keeps its space in the layout.
        if (geoChat.coverUrl != null) {
            ImageLoaderHelper.getInstance().loadAndDisplayImage(geoChat.coverUrl, holder.photoBackground, 0, true, 300, null, null,
                    5);
            holder.photoBackground.setVisibility(View.VISIBLE);
        } else if (cover != null) {
            ImageLoaderHelper.getInstance().loadAndDisplayImage(cover.getCoverImageURL(), holder.photoBackground, 0, true, 300, null, null,
                    5);
            holder.photoBackground.setVisibility(View.VISIBLE);
        } else {
            holder.photoBackground.setVisibility(View.INVISIBLE);
        }

        // The edit button is shown only for own chats, though its listener is set on every row.
        holder.editChat.setVisibility(geoChat.isOwn ? View.VISIBLE : View.GONE);
        holder.editChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(parentFragment.isAllowItemClick()) {
                    GeoChatCreateFragment fragment = new GeoChatCreateFragment();
                    fragment.setMode(2);
                    fragment.setEditGeochat(geoChat);
                    UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.GeoChatCreateFragment", false);
                    parentFragment.setAllowItemClick(false);
                }
            }
        });
        holder.statusIcon.setVisibility(View.GONE);
        holder.photoBackground.setBackgroundColor(geoChat.getChatColor());

        // Own chats show geo_chat_0; chats the user can only moderate show geo_chat_21.
        if (geoChat.isOwn || geoChat.canModerate) {
            holder.adminStatus.setVisibility(View.VISIBLE);
            holder.adminStatus.setImageResource(geoChat.isOwn ? R.drawable.geo_chat_0 : R.drawable.geo_chat_21);
        } else {
            holder.adminStatus.setVisibility(View.GONE);
        }

        holder.title.setText(geoChat.title);

        // Zero or negative participant counts hide the whole container, not just the number.
        if (geoChat.participants > 0) {
            holder.totalParticipantCountContainer.setVisibility(View.VISIBLE);
            holder.totalParticipantCount.setText(String.valueOf(geoChat.participants));
        } else {
            holder.totalParticipantCountContainer.setVisibility(View.GONE);
        }

        holder.distance.setText(LPApplication.getInstance().getDistanceText(geoChat.distance));
        holder.lastMessageTime.setText(LPApplication.getInstance().getRelativeTime(geoChat.lastdate));

        // The badge is shown only for a positive unread count and is hidden otherwise, so a reused
        // row does not keep an old count.
        if (geoChat.unread > 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setBadgeBackgroundColor(Color.BLACK);
            holder.badge.setText(String.valueOf(geoChat.unread));
            holder.badge.show();
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (parentFragment != null && parentFragment.isAllowItemClick()) {
                    // The chat is fetched again by position at click time, so if the list changed
                    // after binding, the chat now at that position is opened.
                    parentFragment.openChat(getItem(position));
                    parentFragment.setAllowItemClick(false);
                }
            }
        });

        return rowView;
    }

    @Override
    public int addData(Collection<? extends GeoChat> data) {
        geoChatList.addAll(data);
        for (int i = 0; i < data.size(); i++) {
            views.add(null);
        }
        return data.size();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Filled once per inflated row and kept as its tag, so a reused row skips the findViewById
     * lookups.
     */
    private class Holder {
        TextView title;
        TextView lastMessageTime;
        TextView distance;
        TextView totalMessagesCount;
        TextView totalParticipantCount;
        BadgeView badge;
        ImageView photoBackground;
        ImageView statusIcon;
        ImageView distanceIcon;
        View totalCountContainer;
        View totalParticipantCountContainer;
        ImageView adminStatus;
        ImageView editChat;
    }
}
