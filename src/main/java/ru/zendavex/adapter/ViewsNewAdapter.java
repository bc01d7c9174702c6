/*
 * Fills a ListView with the users who viewed the profile, recycling rows through a Holder stored
 * in the view's tag. Each row shows the name, with the age when it is at least 18, the status and
 * a circular avatar. A click opens that user's profile with setMode(7), but only while the parent
 * ViewsFragment allows item clicks, and then clears that flag. addData appends further pages to
 * the caller-supplied list.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewsFragment;

public class ViewsNewAdapter extends BaseAdapter implements IAddData<OtherUser> {
    private static final String TAG = "ViewsNewAdapter";
    private ViewsFragment parentFragment;
    private ArrayList<OtherUser> mUsers;
    private final LayoutInflater mInflater;
    private Context mContext;
    private int avatarSize;

    public ViewsNewAdapter(Context context, ArrayList<OtherUser> objects, Fragment parentFragment) {
        mContext = context;
        mUsers = objects;
        // The cast means only a ViewsFragment may be passed; any other Fragment throws
        // ClassCastException here.
        this.parentFragment = (ViewsFragment) parentFragment;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read once in pixels and used for both avatar dimensions.
        avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    public ArrayList<OtherUser> getItems() {
        // Returns the live backing list, not a copy.
        return mUsers;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public OtherUser getItem(int position) {
        if (getCount() == 0) {
            return null;
        }

        return (position < getCount()) ? mUsers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when earlier items are inserted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final OtherUser user = getItem(position);
        // No row is built for a missing user; a null convertView then ends in the empty layout
        // returned below.
        if (user != null) {
            Holder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_row_views, parent, false);
                holder = new Holder();
                holder.name = (TextView) convertView.findViewById(R.id.view_row_chat_users_list_tv_name);
                holder.slogan = (TextView) convertView.findViewById(R.id.view_row_views_tv_slogan);
                holder.img = (ImageView) convertView.findViewById(R.id.view_row_chat_users_list_iv_avatar);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // The age is added only from 18 up, so age 0 shows the name alone.
            holder.name.setText(user.name + (user.age >= 18 ? ", " + user.age : ""));
            holder.slogan.setText(user.getStatus());
            ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true,
                    avatarSize, avatarSize, null, true, 300, null, null);



            // Set again on every bind so a recycled view opens the user now at its position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewsNewAdapter.this.parentFragment != null && ViewsNewAdapter.this.parentFragment.isAllowItemClick()) {
                        OtherUserProfileFragment f = new OtherUserProfileFragment();
                        f.setUser(user);
                        f.setMode(7);
                        UserHomeActivity.addFragment(f, "ru.zendavex.ui.ViewUserFragment", false);
                        // Cleared after pushing the profile so rapid taps do not stack several.
                        ViewsNewAdapter.this.parentFragment.setAllowItemClick(false);
                        LPApplication.sendFireBaseEvent("looks_show_toprofile", null);
                    }
                }
            });
        }

        return (convertView != null) ? convertView : new LinearLayout(mContext);  // пустой лайаут
    }

    private class Holder {
        TextView name;
        TextView status;
        TextView slogan;
        ImageView img;
    }


    @Override
    public int addData(Collection<? extends OtherUser> users) {
        // Appends without notifying the list; callers must call notifyDataSetChanged to show the
        // new rows.
        mUsers.addAll(users);
        return users.size();
    }



}
