/*
 * Shows chat partners as swipeable rows with name and age, unread badge, relative time of the last
 * message, last message text, a deleted mark and a round avatar. The last message text is taken
 * from the newest ChatMessage in the local ActiveAndroid database whenever one is found. Swipe
 * handling is shared between each row's FlingListItemView and one FlingTouchInterceptView, and
 * activeDeleteModePosition tells bind which row to restore in its open delete state. The delete
 * and block buttons report a position back here, and the adapter passes the matching user to
 * MessagesFragment.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.sebbia.query.Select;
import com.readystatesoftware.viewbadger.BadgeView;
import com.wonder.dating.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.messages.MessagesFragment;
import ru.zendavex.view.FlingListItemView;
import ru.zendavex.view.FlingTouchInterceptView;

public class MessagesListAdapter extends RecyclerView.Adapter<MessagesListAdapter.ViewHolder> implements IAddData<OtherUser>, FlingListItemView.OnDeleteButtonTouch, FlingListItemView.OnBlockButtonTouch {
	private Context mContext;
    private final LayoutInflater mInflater;
	private static final String TAG = "MessagesListAdapter";
	/**
	 * Public and the same list object that the caller passed in; getItems returns it as well.
	 */
	public ArrayList<OtherUser> mUsers;

	private MessagesFragment parentFragment;

    private int avatarSize;

	private int type;

	private WeakReference<FlingTouchInterceptView> touchInterceptorView;

	public MessagesListAdapter(Context context, ArrayList<OtherUser> users,
			Fragment parentFragment, FlingTouchInterceptView touchInterceptorView, int type) {
		mContext = context;
		mUsers = users;
		// The fragment passed in must be a MessagesFragment, or this cast throws
		// ClassCastException.
		this.parentFragment = (MessagesFragment) parentFragment;
		this.type = type;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.touchInterceptorView = new WeakReference<FlingTouchInterceptView>(touchInterceptorView);
        avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.view_row_chat_users_list, parent, false);
		return new ViewHolder(view);
	}

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final OtherUser user = getItem(position);

        // A null entry leaves the recycled row showing whatever it was last bound to.
        if(user != null) {
            if (touchInterceptorView.get() != null) {
                // Each bind registers the row view with the interceptor, which is what lets it
                // track swipes across rows.
                touchInterceptorView.get().addTouchListener((ViewGroup) holder.itemView);
            }

            // The listener is given the position at the moment of binding, and the delete callback
            // later reports that number.
            holder.flingView.addOnDeleteButtonTouchListener(position, this);
            // A recycled row may carry another row's swipe state, so every row except the active
            // one is reset to closed; the active row gets the delete-mode flags on both views and
            // is restored open.
            if (activeDeleteModePosition != position) {
                holder.flingView.resetViewState(holder.flingeContainer, false, true, false, this);
            } else {
                if (touchInterceptorView.get() != null) {
                    touchInterceptorView.get().deleteModeIsActive = true;
                }
                holder.flingView.deleteModeIsActive = true;
                holder.flingView.isFlinged = true;
                holder.flingView.resetViewState(holder.flingeContainer, false, false, false, MessagesListAdapter.this);
            }

            // Получение информации о местоположении пользователя
            user.getLocationName(LPApplication.getInstance());

            try {
                // Anonymous users and users under 18 show only the name; others show "name, 25"
                // for age 25.
                holder.name.setText(user.name
                        + (!user.isAnonymousUser ? (user.age < 18) ? ""
                        : (", " + user.age)
                        : ""));

                // A positive unread count shows the pink badge with that number; zero or less
                // hides it but keeps its space.
                if (user.newmessage > 0) {
                    holder.badge.setVisibility(View.VISIBLE);
                    holder.badge.setBadgeBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.pink_badge_color));
                    holder.badge.setText(String.valueOf(user.newmessage));
                } else {
                    holder.badge.setVisibility(View.INVISIBLE);
                }

                String lastMessage = user.lastMessage;
                // An empty lastMessage falls back to the stored OtherUser with the same uid and
                // the newest of its ChatMessages by timestamp.
                if(lastMessage == null || lastMessage.isEmpty()) {
                    OtherUser otherUser = new Select().from(OtherUser.class).where("uid = ?", user.uid).executeSingle();
                    if(otherUser != null) {
                        ChatMessage msg = new Select().from(ChatMessage.class).where("otherUser = ?", otherUser.getId()).limit(1).orderBy("timestamp DESC").executeSingle();
                        if(msg != null) {
                            lastMessage = msg.message;
                        }
                    }
                }
                if (user.lastMessageTime > 0) {
                    String text = LPApplication.getInstance().getRelativeTime(user.lastMessageTime);
                    holder.messageTime.setText(Html.fromHtml(text));
                    holder.messageTime.setVisibility(View.VISIBLE);
                } else {
                    holder.messageTime.setVisibility(View.INVISIBLE);
                }

                // If this user object is itself stored, its newest stored message replaces
                // lastMessage even when the field was not empty.
                if(user.getId() != null) {
                    ChatMessage msg = new Select().from(ChatMessage.class).where("otherUser = ?", user.getId()).limit(1).orderBy("timestamp DESC").executeSingle();
                    if (msg != null) {
                        lastMessage = msg.message;
                    }
                }

                // Html.fromHtml followed by toString drops the markup and leaves plain text; a
                // null message shows as empty.
                holder.message.setText(Html.fromHtml(lastMessage != null ? lastMessage : "").toString());

                if (user.isDeleted()) {
                    holder.userDeletedMark.setVisibility(View.VISIBLE);

                    // Blanking the URL changes the shared user object itself, so the avatar call
                    // that follows, and any later bind of this user, gets an empty avatar URL.
                    user.avatarURL = "";

                    ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null, true, 300, null, null);
                } else {
                    holder.userDeletedMark.setVisibility(View.GONE);

                    ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null, true, 300, null, null);
                }
            } catch (Exception e) {
                // Any failure while filling the row is logged and binding goes on, so the click
                // listener below is still attached.
                Log.e(TAG, "", e);
            }

            holder.flingeContainer.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(
                                View view) {
                            // Opening a chat needs both the fragment's allow flag and permission
                            // from the current account; clicks are then switched off until the
                            // fragment allows them again.
                            if (parentFragment != null && parentFragment.isAllowItemClick()) {
                                if (LPApplication.getInstance().getAccountService().getUser().chatWithoutLiveIsAllow()) {
                                    parentFragment.openChat(user);
                                    parentFragment.setAllowItemClick(false);
                                }
                            }
                        }
                    });
        }
	}

	public ArrayList<OtherUser> getItems() {
		return mUsers;
	}

	@Override
	public int getItemCount() {
        // mUsers must not be null.
        return mUsers.size();
	}

	public OtherUser getItem(int i) {
        // Returns null for an empty list or an index at or past the end.
        if(getItemCount() == 0) {
            return null;
        }
		return i < getItemCount() ? mUsers.get(i) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids change whenever rows move.
		return position;
	}

	@Override
	public int addData(Collection<? extends OtherUser> data) {
		// Appends without notifying RecyclerView; the caller has to send the notification.
		mUsers.addAll(data);
		return data.size();
	}

	public void clearData() {
		mUsers.clear();
        // Unlike addData, this notifies RecyclerView itself.
        notifyDataSetChanged();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		private TextView name;
		private TextView message;
        private TextView userDeletedMark;
		private BadgeView badge;
		private ImageView img;
		private TextView messageTime;

        private FlingListItemView flingView;
        private View flingeContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.view_row_chat_users_list_tv_name);
            message = (TextView) itemView.findViewById(R.id.view_row_chat_users_list_tv_message);
            img = (ImageView) itemView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
            userDeletedMark = (TextView) itemView.findViewById(R.id.user_is_deleted);
            badge = (BadgeView) itemView.findViewById(R.id.msg_indicator);
            messageTime = (TextView) itemView.findViewById(R.id.messageTime);
            flingView = (FlingListItemView) itemView.findViewById(R.id.fling_msg_list_element_root);
            flingeContainer = itemView.findViewById(R.id.flinge_container);
        }
    }

    /**
     * Надо убрать помеченные в touchInterceptorView удаленные сообщения, а также тот item, который инициировал событие удаления
     */
    @Override
    public void onDeleteButtonTouch(int position) {
        // The markToRemove map is locked while it is rebuilt; it maps each registered row group to
        // itself.
        if (touchInterceptorView.get() != null) {
            // пересобрать метки в touchInterceptView: пометить все зарегистрированные элементы
            synchronized (touchInterceptorView.get().markToRemove) {
                touchInterceptorView.get().markToRemove.clear();
                for (ViewGroup viewGroup : touchInterceptorView.get().getListenersList().keySet()) {
                    touchInterceptorView.get().markToRemove.put(viewGroup, viewGroup);
                }
            }
        }
        // The adapter list is left unchanged here; the fragment receives the user and handles the
        // removal.
        if (parentFragment != null && getItem(position) != null) {
            parentFragment.removeUser(getItem(position));
        }
    }

    /**
     * Removes only the first entry whose login matches, without notifying RecyclerView; no match
     * leaves the list unchanged.
     */
    public void removeItem(String login) {
        // удалить пользователя с указанным логином из списка
        int position = -1;
        for (int i = 0; i < mUsers.size(); i++) {
            if (mUsers.get(i).login.equals(login)) {
                position = i;
                break;
            }
        }
        if (position >= 0) {
            mUsers.remove(position);
        }
    }

    /**
     * -1 means no row is open in delete mode; other code sets this field from outside.
     */
    public int activeDeleteModePosition = -1;


    @Override
    public void OnBlockButtonTouch(int position) {
        Log.d("TEST", "blockUser OnBlockButtonTouch");
        // As with delete, the adapter only passes the user at this position to the fragment.
        if (parentFragment != null && getItem(position) != null) {
            parentFragment.blockUser(getItem(position));
        }
    }
}
