/*
 * Fills a ListView with users for one of three sympathy tabs, picked by the tag string. Rows are
 * recycled through a Holder stored in the view's tag. Each row shows the name, with the age when
 * it is at least 18, the status and a circular avatar. A click first checks the parent fragment's
 * allow-item-click flag. For "i_like" and "both_like" it opens the user's profile. For "i_liked"
 * it opens the profile only for star accounts and otherwise starts a premium purchase offer.
 * addData appends further pages to the same list the caller supplied.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.os.Handler;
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

import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.SympathyFragment;
import ru.zendavex.ui.UserHomeActivity;

public class SympathyNewAdapter extends BaseAdapter implements IAddData<OtherUser> {
    private static final String TAG = "SympathyNewAdapter";
    private SympathyFragment parentFragment;
    private ArrayList<OtherUser> mUsers;
    private final LayoutInflater mInflater;
    private Context mContext;
    private int avatarSize;
    private String tag = null;

    public SympathyNewAdapter(Context context, ArrayList<OtherUser> objects, String tag, Fragment parentFragment) {
        mContext = context;
        mUsers = objects;
        // The cast means only a SympathyFragment may be passed; any other Fragment throws
        // ClassCastException here.
        this.parentFragment = (SympathyFragment) parentFragment;
        this.tag = tag;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read once in pixels and used for both avatar width and height.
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
        // Ids are plain positions, so they shift whenever items are added before a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OtherUser user = getItem(position);
        // For a missing user no row is inflated; a null convertView then ends in the empty layout
        // returned at the end.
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
            // Age is shown only from 18 up: a user aged 25 reads as "name, 25", while age 0 shows
            // the name alone.
            holder.name.setText(user.name + (user.age >= 18 ? ", " + user.age : ""));
            holder.slogan.setText(user.getStatus());
            ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true,
                    avatarSize, avatarSize, null, true, 300, null, null);
        }

        if (convertView != null) {
            // A fresh listener is attached on every bind so a recycled view opens the user of its
            // current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentFragment != null && parentFragment.isAllowItemClick()) {
                        // Any tag other than the three listed leaves the click with no effect.
                        if (tag.equals("i_like")) {
                            showUser(user);
                        } else if (tag.equals("i_liked")) {
                            // Non-star accounts are sent to the purchase offer instead of the
                            // profile on this tab.
                            if (!LPApplication.getInstance().getAccountService().getUser().isStar) {
                                offerBuyPremium();
                            } else {
                                showUser(user);
                            }
                        } else if (tag.equals("both_like")) {
                            showUser(user);
                        }
                    }
                }
            });
        }

        return (convertView != null) ? convertView : new LinearLayout(mContext);  // пустой лайаут
    }

    private class Holder {
        TextView name;
        TextView slogan;
        ImageView img;
    }


    @Override
    public int addData(Collection<? extends OtherUser> users) {
        // Appends without notifying the ListView; rows appear only after notifyDataSetChanged is
        // called on this adapter.
        mUsers.addAll(users);
        return users.size();
    }

    private void showUser(OtherUser user) {
        OtherUserProfileFragment f = new OtherUserProfileFragment();
        f.setUser(user);
        UserHomeActivity.addFragment(f, "ru.zendavex.ui.ViewUserFragment", false);
        // Cleared after pushing the profile so a second tap cannot stack another one.
        parentFragment.setAllowItemClick(false);
        LPApplication.sendFireBaseEvent("looks_show_toprofile", null);
    }

    private void offerBuyPremium() {
        if (parentFragment.isAllowItemClick()) {
            // Trial-eligible accounts get the "elite_trial" product with origin and event
            // parameters; others get "elite" with an empty list.
            if (LPApplication.getInstance().getAccountService().getUser().isTrialSubscribeEnabled) {
                final ArrayList statParams = new ArrayList<>();
                statParams.add(new BasicNameValuePair("origin", "view user profile"));
                statParams.add(new BasicNameValuePair("event", "purchase"));
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        LPApplication.getInstance().getAccountService().makePaymentServiceRequest(
                                null,
                                "elite_trial",
                                statParams);
                    }
                });
                LPApplication.sendGoogleAnalyticsEvent("event", "promo", "elite_trial", null);
                LPApplication.sendFireBaseEvent("trial_premium_promo", null);
            } else {
                final ArrayList statParams = new ArrayList<>();
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        LPApplication.getInstance().getAccountService().makePaymentServiceRequest(
                                null,
                                "elite",
                                statParams);
                    }
                });
                LPApplication.sendFireBaseEvent("search_settings_block", null);
                LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "3");
                // Only the non-trial branch clears the click flag; after the trial offer, clicks
                // stay allowed.
                parentFragment.setAllowItemClick(false);
            }
        }
    }
}
