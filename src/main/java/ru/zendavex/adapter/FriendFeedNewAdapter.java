/*
 * Turns a list of FriendFeed events into list rows: getView picks the message text, icon and
 * button visibility from each event's numeric type, loads a round avatar and wires the click
 * handlers. Tapping some event rows opens the other user's profile through UserHomeActivity. The
 * confirm and reject buttons send a respondent status in the background, then update the row and
 * record the meeting id in default SharedPreferences under a key built from the last login. All
 * navigation and button actions are gated by the parent FriendFeedFragment's allow-item-click
 * flag. The list passed to the constructor is held, not copied, so addData and clearData change
 * the caller's list.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.FriendFeed;
import ru.zendavex.data.LPResponse;
import ru.zendavex.ui.FriendFeedFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

public class FriendFeedNewAdapter extends BaseAdapter implements IAddData<FriendFeed> {
    private Context mContext;

    private static final String TAG = FriendFeedNewAdapter.class.getSimpleName();
    public SharedPreferences preferences;

    private Set<String> restoredMeetingIdSet;

    private ArrayList<FriendFeed> mFeed;

    private final LayoutInflater mInflater;

    /**
     * Pixel size read once from the user_list_avatar_size dimension and passed as both width and
     * height of every avatar.
     */
    private int avatarSize;

    private FriendFeedFragment parentFragment;

    public FriendFeedNewAdapter(Context c, ArrayList<FriendFeed> feedList, Fragment fragment) {
        this.mContext = c;

        mFeed = feedList;

        // The cast throws ClassCastException at construction if the fragment is any other type, so
        // only a FriendFeedFragment may host this adapter.
        parentFragment = (FriendFeedFragment) fragment;

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
        // Default preferences of the context, used by saveMeetingId to store answered meeting ids.
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Returns the live backing list, so changes made through it are seen by getCount and getView.
     */
    public ArrayList<FriendFeed> getItems() {
        return mFeed;
    }

    @Override
    public int getCount() {
        return mFeed.size();
    }

    @Override
    public int addData(Collection<? extends FriendFeed> data) {
        mFeed.addAll(data);
        Log.d("TEST", "mFeed size " + mFeed.size());
        return data.size();
    }

    /**
     * Empties the same shared list; the caller must also refresh the view.
     */
    public void clearData() {
        mFeed.clear();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public FriendFeed getItem(int position) {
        // Returns null for an empty list or a position at or past the end, e.g. count 3 and
        // position 3 gives null; a negative position reaches ArrayList.get and throws
        // IndexOutOfBoundsException.
        return getCount()==0 ? null : ((position < getCount()) ? mFeed.get(position) : null);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every non-null item gets a freshly inflated row; convertView is used only when the item
        // is null, so every bind starts from the layout's default visibility.
        final View rowView;
        final FriendFeed feed = getItem(position);

        if(feed != null) {
            rowView = mInflater.inflate(R.layout.view_row_action_event, parent, false);

            final Holder holder = new Holder();

            holder.feedMessage = (TextView) rowView.findViewById(R.id.view_row_users_feed_message);
            holder.timestamp = (TextView) rowView.findViewById(R.id.view_row_feed_timestamp);
            holder.buttonContainer = rowView.findViewById(R.id.feed_button_container);
            holder.userAvatar = (ImageView) rowView.findViewById(R.id.users_list_avatar_image);
            holder.btnConfirm = (ImageButton) rowView.findViewById(R.id.button_confirm);
            holder.btnReject = (ImageButton) rowView.findViewById(R.id.button_reject);
            holder.meetingIcon = (ImageView) rowView.findViewById(R.id.meeting_icon);

            // The holder is stored on the row, and the final local is captured by the button
            // callbacks, so an async result updates the views of the row that started it.
            rowView.setTag(holder);

            holder.timestamp.setText(LPApplication.getInstance().getRelativeTime(feed.time));

            String feedMessage;

            // Each case sets the text and the button container; a type not listed keeps the text,
            // icon and buttons as the layout inflates them. Only types 17, 18 and 19 use
            // setFeedMeetingIcon, and 13, 15 and 16 set a fixed icon.
            switch (feed.type) {
                case 12:
                    feedMessage = LPApplication.getInstance()
                            .getString(R.string.str_feed_change_profile, feed.otherUser.name);
                    // getFeedSpannedText receives the user name along with the full message, so
                    // the name can be marked inside the formatted text.
                    holder.feedMessage.setText(LPApplication.getInstance()
                            .getFeedSpannedText(feedMessage, feed.otherUser.name));

                    holder.buttonContainer.setVisibility(View.GONE);

                    break;
                case 14:
                    feedMessage = LPApplication.getInstance()
                            .getString(R.string.str_feed_reviewed_profile, feed.otherUser.name);
                    holder.feedMessage.setText(LPApplication.getInstance()
                            .getFeedSpannedText(feedMessage, feed.otherUser.name));

                    holder.buttonContainer.setVisibility(View.GONE);

                    break;
                case 15:
                    feedMessage = LPApplication.getInstance()
                            .getString(R.string.str_feed_sympathy, feed.otherUser.name);
                    holder.feedMessage.setText(LPApplication.getInstance()
                            .getFeedSpannedText(feedMessage, feed.otherUser.name));

                    holder.meetingIcon.setVisibility(View.VISIBLE);
                    holder.meetingIcon.setImageResource(R.drawable.img_like);

                    holder.buttonContainer.setVisibility(View.GONE);

                    break;
                case 16:
                    feedMessage = LPApplication.getInstance()
                            .getString(R.string.str_feed_mutual_sympathy, feed.otherUser.name);
                    holder.feedMessage.setText(LPApplication.getInstance()
                            .getFeedSpannedText(feedMessage, feed.otherUser.name));

                    holder.meetingIcon.setVisibility(View.VISIBLE);
                    holder.meetingIcon.setImageResource(R.drawable.img_like);

                    holder.buttonContainer.setVisibility(View.GONE);

                    break;
                case 17:

                    // Type 17 is the only case with no user name in its text, and below it also
                    // gets the current account user's avatar instead of otherUser's.
                    setFeedMeetingIcon(holder, feed);

                    holder.feedMessage.setText(R.string.str_feed_creating_new_meeting);

                    holder.buttonContainer.setVisibility(View.GONE);

                    break;

                case 18:
                    feedMessage = LPApplication.getInstance()
                            .getString(R.string.str_feed_request_for_meeting, feed.otherUser.name);
                    holder.feedMessage.setText(LPApplication.getInstance()
                            .getFeedSpannedText(feedMessage, feed.otherUser.name));

                    // Type 18 is the only type that shows the confirm and reject buttons.
                    holder.buttonContainer.setVisibility(View.VISIBLE);

                    setFeedMeetingIcon(holder, feed);

                    break;

                case 19:

                    // The string is chosen by isMeetingOwner: true gives
                    // str_feed_agreement_to_meeting, false gives str_feed_agreement_to_my_meeting.
                    feedMessage = LPApplication.getInstance()
                            .getString((feed.isMeetingOwner ? R.string.str_feed_agreement_to_meeting : R.string.str_feed_agreement_to_my_meeting),
                                    feed.otherUser.name);
                    holder.feedMessage.setText(LPApplication.getInstance()
                            .getFeedSpannedText(feedMessage, feed.otherUser.name));

                    holder.buttonContainer.setVisibility(View.GONE);

                    setFeedMeetingIcon(holder, feed);

                    break;


                case 4:
                    feedMessage = LPApplication.getInstance()
                            .getString(R.string.str_feed_upload_photos_album, feed.otherUser.name);
                    holder.feedMessage.setText(LPApplication.getInstance()
                            .getFeedSpannedText(feedMessage, feed.otherUser.name));

                    holder.buttonContainer.setVisibility(View.GONE);

                    break;

                case 3:
                    feedMessage = LPApplication.getInstance()
                            .getString(R.string.str_feed_photo_upload_portfolio, feed.otherUser.name);
                    holder.feedMessage.setText(LPApplication.getInstance()
                            .getFeedSpannedText(feedMessage, feed.otherUser.name));

                    holder.buttonContainer.setVisibility(View.GONE);

                    break;

                case 1:
                    holder.feedMessage.setText(R.string.str_feed_changing_status_line);

                    holder.buttonContainer.setVisibility(View.GONE);

                    break;

                case 13:
                    feedMessage = LPApplication.getInstance()
                            .getString(R.string.str_feed_message_from_user, feed.otherUser.name);
                    holder.feedMessage.setText(LPApplication.getInstance()
                            .getFeedSpannedText(feedMessage, feed.otherUser.name));

                    holder.meetingIcon.setVisibility(View.VISIBLE);
                    holder.meetingIcon.setImageResource(R.drawable.img_message);

                    holder.buttonContainer.setVisibility(View.GONE);

                    break;

                case 9:
                    holder.feedMessage.setText(R.string.str_feed_other_text_messages);

                    holder.buttonContainer.setVisibility(View.GONE);

                    break;

            }

            // For type 17 the avatar is the logged-in account user; every other type shows
            // feed.otherUser.
            if(feed.type == 17) {
                ImageLoaderHelper.getInstance().setCircleAvatar(LPApplication.getInstance().getAccountService().getUser(),
                        holder.userAvatar, true, avatarSize, avatarSize, null,
                        true,
                        300,
                        null,
                        null);
            } else {
                ImageLoaderHelper.getInstance().setCircleAvatar(feed.otherUser,
                        holder.userAvatar, true, avatarSize, avatarSize, null,
                        true,
                        300,
                        null,
                        null);
            }

            // Only types 14, 15, 16, 18 and 19 open a profile on tap; other rows get no row click
            // listener.
            if(feed.type == 14 || feed.type == 15 || feed.type == 16 || feed.type == 19 || feed.type == 18) {
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The flag is checked before the profile fragment is added and cleared
                        // right after, so further taps are ignored until it is turned back on.
                        if (parentFragment.isAllowItemClick()) {
                            if (parentFragment == null || !parentFragment.isAllowItemClick()) {
                                return;
                            }

                            OtherUserProfileFragment viewUserFragment = new OtherUserProfileFragment();
                            viewUserFragment.setUser(feed.otherUser);
                            viewUserFragment.setMode(7);
                            UserHomeActivity.addFragment(viewUserFragment, "ru.zendavex.ui.ViewUserFragment", false);
                            parentFragment.setAllowItemClick(false);

                            // отправка эвента в FireBase
                            LPApplication.sendFireBaseEvent("looks_show_toprofile", null);
                        }
                    }
                });
            }
            // The confirm listener is attached to every row, but its buttons are visible only for
            // type 18, so only those rows can fire it.
            holder.btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(parentFragment.isAllowItemClick()) {

                        new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
                            @Override
                            protected void onPreExecute() {
                                // The flag is set before the base onPreExecute runs.
                                this.showDialog = false;
                                super.onPreExecute();
                            }

                            @Override
                            protected LPResponse doInBackground(Void... params) {
                                Log.d(TAG, "feed.meetingId = " + feed.meetingId);
                                // Sends status "1" with the other user's login; meetingId is only
                                // logged here and is not part of the request.
                                return LPApplication.getInstance()
                                        .getAccountService()
                                        .meetingRespondentStatus(String.valueOf(1), feed.otherUser.login);
                            }

                            @Override
                            protected void onPostExecute(LPResponse response) {
                                super.onPostExecute(response);

                                // On success the buttons are hidden, the text becomes the plain
                                // agreement string without the spanned name formatting, a toast
                                // repeats it, and the meeting id is stored.
                                if(response.ok) {
                                    holder.buttonContainer.setVisibility(View.GONE);
                                    holder.feedMessage.setText(LPApplication.getInstance()
                                            .getString(R.string.str_feed_agreement_to_meeting, feed.otherUser.name));

                                    // показываем toast
                                    LPApplication.getInstance()
                                            .showToast(LPApplication.getInstance()
                                                    .getString(R.string.str_feed_agreement_to_meeting, feed.otherUser.name),
                                                    Toast.LENGTH_LONG);

                                    saveMeetingId(feed.meetingId);
                                } else {
                                    // On failure the server error is shown and the buttons are
                                    // hidden as well; because getView re-inflates rows, a later
                                    // bind of the same type 18 item shows the buttons again.
                                    LPApplication.getInstance()
                                            .showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                                    Log.d(TAG, "response.strErr.toString() = " + response.strErr.toString());

                                    holder.buttonContainer.setVisibility(View.GONE);
                                }
                            }
                        }.executeInThreadPool();
                    }
                }
            });
            // Mirrors the confirm handler, sending status "2" and showing
            // str_feed_declined_to_meeting instead.
            holder.btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(parentFragment.isAllowItemClick()) {
                        new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
                            @Override
                            protected void onPreExecute() {
                                this.showDialog = false;
                                super.onPreExecute();
                            }

                            @Override
                            protected LPResponse doInBackground(Void... params) {
                                Log.d(TAG, "feed.meetingId = " + feed.meetingId);
                                return LPApplication.getInstance()
                                        .getAccountService()
                                        .meetingRespondentStatus(String.valueOf(2), feed.otherUser.login);
                            }

                            @Override
                            protected void onPostExecute(LPResponse response) {
                                super.onPostExecute(response);

                                if (response.ok) {
                                    holder.buttonContainer.setVisibility(View.GONE);
                                    holder.feedMessage.setText(LPApplication.getInstance()
                                            .getString(R.string.str_feed_declined_to_meeting, feed.otherUser.name));
                                    LPApplication.getInstance()
                                            .showToast(LPApplication.getInstance()
                                                            .getString(R.string.str_feed_declined_to_meeting, feed.otherUser.name),
                                                    Toast.LENGTH_LONG);

                                    saveMeetingId(feed.meetingId);
                                } else {
                                    LPApplication.getInstance()
                                            .showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                                    Log.d(TAG, "response.strErr.toString() = " + response.strErr.toString());

                                    holder.buttonContainer.setVisibility(View.GONE);
                                }
                            }
                        }.executeInThreadPool();
                    }
                }
            });
        } else {
            // A null item (empty list or out-of-range position) reuses whatever convertView was
            // passed, which may itself be null.
            rowView = convertView;
        }

        Log.d("TEST", "feed.type = " + (feed != null ? feed.type : null) + " | " + position);

        // Never returns null: when no row exists an empty LinearLayout is returned in its place.
        return rowView == null ? new LinearLayout(mContext) : rowView;
    }

    /**
     * Does nothing when character is -1, leaving the icon as the layout sets it; otherwise shows
     * it tinted white on a black circle background.
     */
    private void setFeedMeetingIcon(Holder holder, FriendFeed feed) {
        if(feed.character != -1) {
            holder.meetingIcon.setVisibility(View.VISIBLE);
            holder.meetingIcon.setColorFilter(Color.argb(255, 255, 255, 255));
            holder.meetingIcon.setBackground(LPApplication.getInstance().getResources().getDrawable(R.drawable.circle_black_background_with_stroke));

            // иконка встречи ищется по имени ресурса "meeting_icon_<character>"
            int resId = LPApplication.getInstance().getResources().getIdentifier("meeting_icon_" + feed.character, "drawable", LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources));
            holder.meetingIcon.setImageResource(resId);
        }
    }

    /**
     * The key is the last login plus "meeting_id", e.g. login "user1" gives "user1meeting_id", so
     * each account keeps its own set of answered meetings.
     */
    private void saveMeetingId(int meetingId) {

        Log.d(TAG, "saveMeetingId meetingId = " + meetingId);

        // копия нужна: множество из SharedPreferences менять нельзя
        Set<String> set = new HashSet<String>(preferences.getStringSet(Settings.getLastUserLogin() + "meeting_id", new HashSet<String>()));
        // Ids are stored as strings; adding an id already present leaves the set unchanged.
        set.add(String.valueOf(meetingId));
        SharedPreferences.Editor e = preferences.edit();
        e.putStringSet(Settings.getLastUserLogin() + "meeting_id", set);
        // apply writes in the background and returns at once; the new set is visible to readers of
        // these preferences right away.
        e.apply();
    }

    /**
     * One holder per inflated row, filled once in getView and kept as the row's tag.
     */
    private class Holder {
        TextView feedMessage;
        TextView timestamp;
        ImageView userAvatar;
        View buttonContainer;
        ImageButton btnConfirm;
        ImageButton btnReject;
        ImageView meetingIcon;
    }

}
