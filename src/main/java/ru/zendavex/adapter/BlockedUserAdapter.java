/*
 * Shows a list of blocked users, one row each with a round avatar, name (with age) and status
 * text. Tapping a row's delete area sends a background request that moves that user's login to
 * "del". Only a successful reply removes the user from the backing list and refreshes the rows.
 * Tapping elsewhere on the row opens that user's profile, but only while the parent fragment
 * allows item clicks, and the adapter then turns that permission off. The constructor keeps the
 * caller's list itself, so addData and removals change that same list.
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

import com.activeandroid.sebbia.util.Log;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.BlockedUserFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPAsyncTask;

public class BlockedUserAdapter extends BaseAdapter implements IAddData<OtherUser> {

    private final static String TAG = BlockedUserAdapter.class.getSimpleName();
    /**
     * Same list object the caller passed in: getItems returns it, addData appends to it and a
     * successful delete removes from it.
     */
    private ArrayList<OtherUser> mUsers;
    private final LayoutInflater mInflater;
    private Context mContext;
    private BlockedUserFragment parentFragment;

    /**
     * Read once from a dimension resource and used as both width and height of the circular
     * avatar.
     */
    private int avatarSize;

    /**
     * Child views of a row, stored as the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private class Holder {
        ImageView img;
        TextView name;
        TextView slogan;
        TextView status;
        View deleteBlockedUser;
    }

    public BlockedUserAdapter(Context context, ArrayList<OtherUser> users, BlockedUserFragment blockedUserFragment) {
        mContext = context;
        mUsers = users;
        parentFragment = blockedUserFragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Определяем размер аватарок
        this.avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    public ArrayList<OtherUser> getItems() {
        return mUsers;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public OtherUser getItem(int position) {
        // Returns null for an empty list or a position at or past the end, and getView turns that
        // into a blank row; position must not be negative.
        if (getCount() == 0) return null;
        return position < getCount() ? mUsers.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        final OtherUser user = getItem(position);
        // Never hands the list a null view: it reuses the recycled row or makes an empty
        // LinearLayout.
        if (user == null) return convertView == null ? new LinearLayout(mContext) : convertView;

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.view_row_blocked_user, parent, false);

            holder = new Holder();

            holder.name = (TextView) convertView.findViewById(R.id.view_row_chat_users_list_tv_name);
            holder.slogan = (TextView) convertView.findViewById(R.id.view_row_views_tv_slogan);
            holder.img = (ImageView) convertView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
            holder.deleteBlockedUser = convertView.findViewById(R.id.blocked_img_container);

            convertView.setTag(holder);
        } else {
            // Assumes every recycled row was inflated by the branch above and so carries a Holder
            // tag.
            holder = (Holder) convertView.getTag();
        }

        // Имя
        holder.name.setText(new StringBuilder().append(user.name).append(
                (user.age >= 18)? (", " + user.age) : "").toString());
        // Age is shown only when it is 18 or more: name "Anna" with age 25 gives "Anna, 25", with
        // age 17 just "Anna".
        holder.slogan.setText(user.getStatus());

        ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img,
                true, avatarSize, avatarSize, null, true, 300, null, null);

        // Set again on every bind so the listener holds this position's user, not whoever used the
        // recycled row before.
        holder.deleteBlockedUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click...");
                new LPAsyncTask<String, Void, String>(null) {

                    private LPResponse response = null;

                    @Override
                    protected void onPreExecute() {
                        // Set before super.onPreExecute so they are already in place when the base
                        // class's pre-execute step runs.
                        showDialog = false;
                        setCancelable(false);
                        super.onPreExecute();
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        // params[0] is the user's login and params[1] the target "del" from the
                        // execute call below. The reply is kept in a field so onPostExecute can
                        // read it on the UI thread.
                        response = LPApplication.getInstance()
                                .getAccountService()
                                .moveToDir(params[0], params[1]);
                        if (!response.ok) {
                            android.util.Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
                        } else {
                            Log.d(TAG, "user name deleted = " + user.name);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String resp) {
                        super.onPostExecute(resp);
                        // On failure the user stays listed. Only an ok response flips isDeleted
                        // and drops the user from the list, here on the UI thread that reads it.
                        if (response.ok) {
                            user.isDeleted = !user.isDeleted;
                            mUsers.remove(user);
                        }
                        // Runs whether or not the request succeeded.
                        notifyDataSetChanged();
                    }

                }.execute(user.login, "del");
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is cleared right after opening the profile, so further taps do nothing
                // until it is set true again.
                if (parentFragment!=null && parentFragment.isAllowItemClick()) {
                    OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                    fragment.setUser(user);
                    UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.ViewUserFragment",
                            false);
                    parentFragment.setAllowItemClick(false);
                    LPApplication.sendFireBaseEvent("looks_show_toprofile", null);
                }
            }
        });

        return convertView == null ? new LinearLayout(mContext) : convertView;
    }

    @Override
    public int addData(Collection<? extends OtherUser> users) {
        // Nothing is filtered out; the return value is the size of the input, e.g. 3 for three
        // users even if some are already listed.
        mUsers.addAll(users);
        return users.size();
    }

}
