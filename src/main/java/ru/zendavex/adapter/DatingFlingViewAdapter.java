/*
 * Feeds a stack of dating cards. Each getView call builds a new card with the big avatar, a city,
 * distance and orientation line, a premium badge and the name, sized from screen figures worked
 * out in the constructor. The holder for position 0 is kept as topCard so updateLikes can fade its
 * like and dislike overlays from a signed value. removeTop and revertTop move the front user onto
 * and off an undo stack. addData skips users whose uid was added before, until clearAllVotedUsers
 * empties the list, that uid record and the undo stack together.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.view.LPViewPager;

public class DatingFlingViewAdapter extends BaseAdapter implements IAddData<OtherUser> {

    private static final String TAG = "DatingFlingViewAdapter";
    private ArrayList<OtherUser> mUsers;

    public ArrayList<OtherUser> getItems() {
        return mUsers;
    }

    private final LayoutInflater mInflater;
    private DatingsFragment parentFragment;
    private Context mContext;
    /**
     * Undo stack: removeTop pushes the front user and revertTop pops it back to the front, so
     * undos restore users in reverse order of removal.
     */
    private Stack<OtherUser> mUsersRemoved = new Stack<OtherUser>();
    /**
     * Maps each uid to itself and serves as the set of every uid ever added. Only
     * clearAllVotedUsers clears it, so a user taken off with removeTop still can't come back
     * through addData.
     */
    private HashMap<Long, Long> allVotedUsers = new HashMap<>();

    private int avatarWidth;
    private int avatarHeight;

    public class Holder {
        public ImageView distanceIcon;
        public ViewGroup dislikeIcon;
        public ViewGroup likeIcon;
        public ViewGroup mainContainer;
        public ImageView mainPhoto;
        public TextView name;
        public TextView userShotInfo;
        public View userInfoContainer;
        public View premiumIcon;
        public View userProfile;
        public LPViewPager userAlbum;
    }

    public DatingFlingViewAdapter(Activity context, ArrayList<OtherUser> users, Fragment fragment) {
        mContext = context;
        mUsers = users;
        parentFragment = (DatingsFragment) fragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 93% of screen width on phones, 80% on tablets, truncated: 1080 px on a phone gives
        // 1004.4, then 1004.
        double width = LPApplication.displayMetrics.widthPixels
                * ((LPApplication.isTablet) ? 0.80 : 0.93);
        avatarWidth = (int)(width);
        // Default height is 71% of screen height, e.g. 2000 px gives 1420.
        double height = LPApplication.displayMetrics.heightPixels * 0.71;
        avatarHeight = (int)(height);
        // Screen height minus 130dp, the action bar, the status bar and the soft-button bar. The
        // fragment must already be attached, since getActivity is used here, and it must be a
        // DatingsFragment or the cast above fails.
        int screenHeightWithoutBottomBar = LPApplication.displayMetrics.heightPixels
                - LPApplication.getInstance().convertDPtoPX(130)
                - LPApplication.getInstance().getActionBarHeight()
                - LPApplication.getStatusBarHeight(parentFragment.getActivity())
                - LPApplication.getSoftButtonsBarSizePort(UserHomeActivity.getInstance(), false);
        // On API 23 and below the card is 71% of the height plus 15dp; above that it fills the
        // height left after the bars.
        if (Build.VERSION.SDK_INT <= 23) {
            avatarHeight = avatarHeight + LPApplication.getInstance().convertDPtoPX(15);
        } else {
            avatarHeight = screenHeightWithoutBottomBar;
        }
    }

    public int getCount() {
        return mUsers.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public OtherUser getItem(int position) {
        if (getCount() == 0) return null;
        return position < getCount() ? mUsers.get(position) : null;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        final OtherUser user = getItem(position);
        if (user == null) return convertView;

        // A new card view is inflated for every call
        convertView = mInflater.inflate(R.layout.view_dating_card, parent, false);

        holder = new Holder();

        holder.mainContainer = (ViewGroup) convertView.findViewById(R.id.user_photo_container);
        holder.mainPhoto = (ImageView) convertView.findViewById(R.id.user_photo);
        holder.likeIcon = (ViewGroup) convertView.findViewById(R.id.like_icon);
        holder.dislikeIcon = (ViewGroup) convertView.findViewById(R.id.dislike_icon);
        holder.distanceIcon = (ImageView) convertView.findViewById(R.id.dating_card_distance_icon);
        holder.name = (TextView) convertView.findViewById(R.id.search_grid_section_row_name);
        holder.userShotInfo = (TextView) convertView.findViewById(R.id.user_shot_info);
        holder.premiumIcon = convertView.findViewById(R.id.premium_bar);
        holder.userProfile = convertView.findViewById(R.id.dating_game_profile);
        holder.userInfoContainer = convertView.findViewById(R.id.user_info_container);
        holder.userAlbum = (LPViewPager) convertView.findViewById(R.id.user_album);

        convertView.setTag(holder);

        // Both the container and the photo get the same size. The params object is changed in
        // place and the card isn't laid out yet, so the sizes take effect when it is.
        ViewGroup.LayoutParams layoutParams = holder.mainContainer.getLayoutParams();
        layoutParams.height = avatarHeight;
        layoutParams.width = avatarWidth;

        layoutParams = holder.mainPhoto.getLayoutParams();
        layoutParams.height = avatarHeight;
        layoutParams.width = avatarWidth;

        ImageLoaderHelper.getInstance().loadAndDisplayImage(
                user.getBigAvatar(), holder.mainPhoto, 0, true, 300, null, null, 5);

        holder.userInfoContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                parentFragment.openUserProfile();
            }

        });
        holder.userProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                parentFragment.openUserProfile();
            }

        });

        // + Расстояние
        String distance = null;
        // A negative distance means none is shown. Distance text is added after the city only when
        // it isn't blank, e.g. "Kazan, 5 km " plus the str_away string; without a city the line
        // starts with the comma.
        if (user.distance >= 0) {
            distance = LPApplication.getInstance().getDistanceText(user.distance);
        }
        StringBuilder userInfo = new StringBuilder();
        // cityName must not be null.
        if (!user.cityName.isEmpty()) {
            userInfo.append(user.cityName);
        }
        if (distance != null && distance.trim().length() > 0) {
            userInfo.append(", " + distance + " " +
                    LPApplication.getInstance().getResources().getString(R.string.str_away));
        }
        String[] orientData = LPApplication.getInstance().getResources()
                .getStringArray(R.array.orientation_data);
        // Orientation ids -1 and 1 are left out; any other id indexes orientation_data, so it must
        // be within that array, e.g. 2 adds ", " plus orientData[2].
        if (user.orientId != -1 && user.orientId != 1) {
            userInfo.append(", " + orientData[user.orientId]);
        }

        holder.userShotInfo.setText(userInfo.toString());

        if (user.isStar) {
            holder.premiumIcon.setVisibility(View.VISIBLE);
        } else {
            holder.premiumIcon.setVisibility(View.GONE);
        }

        // Имя
        String name = ((user.name == null) ? "имя неизвестно" :
                (user.name.trim() + ((user.age > 0) ? ", " + user.age : "")));
        holder.name.setText(name);

        // Whenever position 0 is bound again, topCard is replaced, so updateLikes always acts on
        // the latest front card.
        if (position == 0) {
            topCard = holder;
        }
        // Hide cards below the top three
        if (position > 2) {
            holder.mainContainer.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The sign picks the overlay: -0.4 shows dislike at 0.4 and hides like, 0.7 shows like at 0.7,
     * 0 hides both. NaN matches no branch and leaves the alphas as they were.
     */
    public void updateLikes(float opacity) {
        if (topCard == null)
            return;
        if (opacity == 0) {
            topCard.likeIcon.setAlpha(0.0f);
            topCard.dislikeIcon.setAlpha(0.0f);
        } else if (opacity < 0) {
            topCard.likeIcon.setAlpha(0.0f);
            topCard.dislikeIcon.setAlpha(Math.abs(opacity));
        } else if (opacity > 0) {
            topCard.likeIcon.setAlpha(opacity);
            topCard.dislikeIcon.setAlpha(0.0f);
        }
    }

    public int addData(Collection<? extends OtherUser> users) {
        int count = 0;
        // The first load, with nothing recorded yet, adds the whole batch and counts every
        // element. Later loads add only unseen uids: with {1,2} recorded, the batch [2,3,3] adds
        // one user 3 and returns 1, since the second 3 is recorded by then.
        if (allVotedUsers.size() == 0) {
            mUsers.addAll(users);
            for (OtherUser otherUser : users) {
                allVotedUsers.put(otherUser.uid, otherUser.uid);
                count++;
            }
        } else {
            for (OtherUser otherUser : users) {
                if (!allVotedUsers.containsKey(otherUser.uid)) {
                    mUsers.add(otherUser);
                    allVotedUsers.put(otherUser.uid, otherUser.uid);
                    count++;
                }
            }
        }
        return count;
    }

    public void removeTop() {
        // The list must not be empty, or get(0) throws. It does not call notifyDataSetChanged.
        mUsersRemoved.push(mUsers.get(0));
        mUsers.remove(0);
    }

    public void revertTop() {
        // Does nothing when there is nothing to restore.
        if (mUsersRemoved.size() > 0) {
            OtherUser otherUser = mUsersRemoved.pop();
            mUsers.add(0, otherUser);
        }
    }

    public Holder getTopCard() {
        return topCard;
    }

    private Holder topCard;

    /**
     * After this the next addData takes the first-load path again.
     */
    public void clearAllVotedUsers() {
        mUsers.clear();
        allVotedUsers.clear();
        mUsersRemoved.clear();
    }
}
