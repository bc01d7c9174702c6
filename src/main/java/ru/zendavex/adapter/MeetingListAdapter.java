/*
 * Binds a list of OtherUser entries into RecyclerView cells that show name and age, optional
 * distance text, a meeting-type icon and an avatar whose height is scaled to the cell width. The
 * host calls setCellWidth once the cell width is known; a changed width with items already present
 * starts a preload of up to the first 50 avatars. The alreadyLoaded set keeps the logins whose
 * avatars have finished loading, so later binds for them pass no placeholder stub and 300 instead
 * of 0 to the loader. Tapping the photo's parent opens a profile fragment and turns off further
 * item clicks on the parent fragment.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.Target;
import com.wonder.dating.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.image.ImageLoadingListener;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 *
 * Адаптер для отображения списка пользователей в различных COLUMNS
 *
 */
public class MeetingListAdapter extends RecyclerView.Adapter<MeetingListAdapter.ViewHolder> implements IAddData<OtherUser> {

    /**
     * Pixel width of one cell, 0 until setCellWidth runs; it goes into the avatar URL and scales
     * the photo height, so a bind before setCellWidth requests width "0" and gives the photo a
     * height of 0.
     */
    private int cellWidth;

    /**
     * Read once when the class loads through the application singleton, so
     * LPApplication.getInstance() must already be set up before this class is first touched.
     */
    private static int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);

    // Сколько колонок
    private int columnNumber;

    /**
     * One value shared by every holder; each completed image load overwrites it with that cell's
     * computed height.
     */
    private int newHeight = 0;

    private ArrayList<OtherUser> userList;

    /**
     * Weak references keep the adapter from holding the fragment and list alive; the click handler
     * checks get() for null before using the fragment.
     */
    private WeakReference<BaseFragment> parentFragment;
    private WeakReference<RecyclerView> parentRecyclerView;

    private final LayoutInflater mInflater;

    public MeetingListAdapter(ArrayList<OtherUser> userList, BaseFragment parentFragment, RecyclerView parentRecyclerView) {
        this.userList = userList;
        this.parentFragment = new WeakReference<BaseFragment>(parentFragment);
        this.parentRecyclerView = new WeakReference<RecyclerView>(parentRecyclerView);
        mInflater = (LayoutInflater) LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stable ids come from getItemId, which returns the user's uid, so two entries with the
        // same uid would get the same id.
        this.setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every view type inflates this same layout.
        View view = mInflater.inflate(R.layout.view_row_search_page_item_small_size, viewGroup, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView viewUserName;
        ImageView viewPhoto;
        TextView viewDistance;

        ImageView viewMeetingIcon;

        RelativeLayout viewMeetingContainer;

        Target<Drawable> glideTarget;

        public ViewHolder(View itemView) {
            super(itemView);
            this.viewUserName = (TextView) itemView.findViewById(R.id.user_name_and_age);
            this.viewPhoto = (ImageView) itemView.findViewById(R.id.search_grid_section_row_photo);
            this.viewDistance = (TextView) itemView.findViewById(R.id.search_grid_section_row_distance);
            this.viewMeetingIcon = (ImageView) itemView.findViewById(R.id.meeting_icon);
            this.viewMeetingContainer = (RelativeLayout) itemView.findViewById(R.id.meeting_container);
        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The position comes from RecyclerView and is below getItemCount, so getItem returns a
        // real entry here.
        final OtherUser otherUser = getItem(position);

        String distanceText = LPApplication.getInstance().getDistanceText(otherUser.distance);
        // A null distance text hides the label and centres the meeting container horizontally;
        // otherwise the label is shown and the container aligns to start and top.
        if (distanceText == null) {
            holder.viewDistance.setVisibility(View.GONE);

            holder.viewMeetingContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            holder.viewDistance.setVisibility(View.VISIBLE);
            holder.viewDistance.setText(distanceText);
            holder.viewMeetingContainer.setGravity(Gravity.START | Gravity.TOP);
        }

        String userNameAndAge = otherUser.name + ", " + otherUser.age;
        holder.viewUserName.setText(userNameAndAge);
        // Raises the name label above its siblings in the parent so the photo cannot cover it.
        holder.viewUserName.bringToFront();

        // Type 5 reuses the icon for type 3; any other type looks up a drawable named
        // "meeting_icon_" plus the type, e.g. type 2 gives "meeting_icon_2", in the package named
        // by package_name_for_resources. If no such drawable exists, getIdentifier returns 0.
        if (otherUser.meetingType == 5) {
            holder.viewMeetingIcon.setImageResource(LPApplication.getInstance().getResources().getIdentifier("meeting_icon_3", "drawable", LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources)));
        } else {
            holder.viewMeetingIcon.setImageResource(LPApplication.getInstance().getResources().getIdentifier("meeting_icon_" + otherUser.meetingType, "drawable", LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources)));
        }

        ((View)holder.viewPhoto.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment's allow flag is switched off before the profile fragment is added,
                // so a second tap before it appears does nothing.
                if (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {

                    parentFragment.get().setAllowItemClick(false);

                    OtherUserProfileFragment otherUserProfileFragment = new OtherUserProfileFragment();
                    otherUserProfileFragment.setUser(otherUser);
                    UserHomeActivity.addFragment(otherUserProfileFragment, OtherUserProfileFragment.class.getName(), false);

                    parentFragment.get().setAllowItemClick(false);
                }
            }
        });

        final String width = cellWidth + "";
        // The loader's URL for this uid and width is substituted into avatarURL at the "@" marker
        // through replaceFromEnd.
        String avatarUrlAfterReplace = ImageLoaderHelper.getUrl(otherUser.uid, width);
        final String avatarUrlWithSize = LPApplication.replaceFromEnd(otherUser.avatarURL, "@", avatarUrlAfterReplace);

        // For a login already in alreadyLoaded, no placeholder (0) is passed and the numeric
        // argument is 300; otherwise the male or female stub is chosen by sexId and that argument
        // is 0.
        holder.glideTarget = ImageLoaderHelper.getInstance().loadAndDisplayImage(avatarUrlWithSize, holder.viewPhoto, alreadyLoaded.contains(otherUser.login) ? 0 : (otherUser.sexId == AbstractUser.SEX_MAN ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female), true, alreadyLoaded.contains(otherUser.login) ? 300 : 0, null, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String url, View view) {

            }

            @Override
            public void onLoadingFailed(String url, View view) {

            }

            @Override
            public void onLoadingComplete(String url, View view, Drawable glideDrawable) {
                // Recorded here, so any later bind of this user takes the already-loaded branch
                // above.
                alreadyLoaded.add(otherUser.login);

                int glideDrawableHeight = glideDrawable.getIntrinsicHeight();
                int glideDrawableWidth = glideDrawable.getIntrinsicWidth();

                // The height-to-width ratio turns into a height at the cell width: a 600 wide by
                // 800 high image gives 1.333, and with cellWidth 300 the photo becomes 400 px
                // tall.
                float glideDrawableProportion = ((float)glideDrawableHeight / glideDrawableWidth);

                newHeight = (int)(glideDrawableProportion * cellWidth);

                holder.viewPhoto.getLayoutParams().height = newHeight;

                holder.viewPhoto.setImageDrawable(glideDrawable);
            }
        }, 5, 0, 0);

        // FIT_CENTER fits the drawable inside the resized view and keeps its aspect ratio.
        holder.viewPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clearing the image stops a reused cell from briefly showing the previous user's avatar
        // while the next load runs.
        holder.viewPhoto.setImageBitmap(null);
    }

    @Override
    public boolean onFailedToRecycleView(ViewHolder holder) {
        // Returning true tells RecyclerView to recycle the holder even when its view still has
        // transient state.
        return true;
    }


    @Override
    public int getItemViewType(int position) {
        // Every position returns the same value, so all cells share one view type.
        return columnNumber;
    }

    @Override
    public int getItemCount() {
        return userList != null ? userList.size() : 0;
    }

    public OtherUser getItem(int i) {
        // A null list or an index at or past the end gives null.
        return userList != null && i < userList.size() ? userList.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        // Unlike getItem, this reads userList directly and expects it to be non-null.
        return userList.get(position).uid;
    }

    /**
     * Logins whose avatar load has completed; clearData leaves this set as it is.
     */
    private HashSet<String> alreadyLoaded = new HashSet<String>();

    @Override
    public int addData(Collection<? extends OtherUser> data) {
        // Appends without notifying RecyclerView, so the caller has to send the change
        // notification; the return value is the number of added items.
        userList.addAll(data);
        return data.size();
    }

    public void clearData() {
        // Empties the list without notifying RecyclerView.
        userList.clear();
    }

    // При инициализации адаптера cellWidth = 0
    public void setCellWidth(int cellWidth) {

        Log.d("TEST", "MeetingListAdapter this.cellWidth = " + this.cellWidth + " cellWidth = " + cellWidth + " getItemCount = " + getItemCount());

        // Preloading runs only when the width really changes and there are items; the very first
        // call (0 to a real width) qualifies if data has already arrived. The call happens before
        // the field is updated.
        if(this.cellWidth != cellWidth && getItemCount() > 0) {
            // Ширина ячейки изменилась, а результаты уже есть - предзагружаем их
            runPreload();
        }
        // Сохраняем реальные данные размера ячейки (для любого случая)
        this.cellWidth = cellWidth;
    }

    // Запустить предзагрузку первых 50 результатов поиска
    private void runPreload() {
        Log.d("TEST", "MeetingListAdapter runPreload");

        String width = cellWidth + "" + cellWidth + "";

        // getItem returns null past the end of the list, so lists shorter than 50 are only partly
        // walked.
        for(int i = 0; i < 50; i++) {
            // todo: переделать убрав 50
            OtherUser otherUser = getItem(i);
            if(otherUser != null) {
                String avatarUrlAfterReplace = ImageLoaderHelper.getUrl(otherUser.uid, width);
                String avatarUrlWithSize = LPApplication.replaceFromEnd(otherUser.avatarURL, "@", avatarUrlAfterReplace);
                // A null target view and null listener only warm up the loader's cache; nothing is
                // displayed.
                ImageLoaderHelper.getInstance().loadAndDisplayImage(avatarUrlWithSize, null, 0, true, 0, null, null, 5, 0, 0);
            }
        }
    }
}
