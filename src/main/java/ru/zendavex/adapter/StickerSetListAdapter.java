/*
 * Adapts StickerSet records into draggable rows for two screens, chosen once by the mode passed to
 * the constructor. In the catalogue mode a row shows a price button and a "new" badge. In the
 * own-list mode it shows an inclusion switch and a drag handle instead. The price click opens
 * StickersFragment in buy mode, then clears the parent fragment's allow-item-click flag so a
 * second tap opens nothing. The switch writes isVisibleOnPanel straight to the database and will
 * not let the last visible owned set be switched off. Row ids come from stickerSetId so the drag
 * list can track rows while they move.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.activeandroid.sebbia.query.Select;
import com.wonder.dating.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.lang.ref.WeakReference;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.StickersFragment;
import ru.zendavex.ui.UserHomeActivity;

public class StickerSetListAdapter extends DragItemAdapter<StickerSet, StickerSetListAdapter.ViewHolder> {
    private static final String TAG = "StickerSetAdapter";

    public static final int MODE_STICKER_SET_LIST = 0;
    public static final int MODE_MY_STICKER_SET_LIST = 1;

    private final LayoutInflater mInflater;
    private Context mContext;
    /**
     * Every visibility choice in onBindViewHolder compares against this mode, so any value other
     * than the two constants behaves like the own-list mode for the switch and handle.
     */
    private int viewMode = MODE_STICKER_SET_LIST; // 0 - Sticker Set List, 1 - My Sticker Set List

    /**
     * Held weakly so rows do not keep a closed fragment alive; each click re-reads it and does
     * nothing once it is gone.
     */
    private WeakReference<BaseFragment> parentFragment;

    public StickerSetListAdapter(Context context, int mode, BaseFragment parentFragment) {
        this.mContext = context;
        this.parentFragment = new WeakReference<>(parentFragment);
        viewMode = mode;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stable ids rely on getItemId returning stickerSetId, so two rows with the same
        // stickerSetId would confuse the drag and animation tracking.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View rowView = mInflater.inflate(R.layout.view_row_sticker_set_item, parent, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // DragItem onbind
        super.onBindViewHolder(holder, position);

        final StickerSet stickerSet = getItem(position);

        // Cleared so a recycled row does not show the previous set's cover while the new image
        // loads.
        holder.stickerSetCover.setImageDrawable(null);
        holder.stickerSetBuyButton.setVisibility((viewMode == MODE_STICKER_SET_LIST) ? View.VISIBLE : View.GONE);
        if (stickerSet.cost > 0) {
            // The cost fills the placeholder of the price string resource; the listener below
            // captures this row's stickerSet, not the position.
            holder.stickerSetBuyButton.setText(LPApplication.getInstance().getString(R.string.str_sticker_set_list_price, stickerSet.cost));
            holder.stickerSetBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment must still exist and allow clicks; the flag is cleared on
                    // success, so rapid repeat taps push only one StickersFragment.
                    if (StickerSetListAdapter.this.parentFragment.get() != null && StickerSetListAdapter.this.parentFragment.get().isAllowItemClick()) {
                        StickersFragment stickersFragment = new StickersFragment();
                        stickersFragment.setStickerSetId(stickerSet.stickerSetId);
                        stickersFragment.setMode(StickersFragment.MODE_BUY_STICKER_SET);
                        UserHomeActivity.addFragment(stickersFragment, "ru.zendavex.ui.StickersFragment", false);
                        StickerSetListAdapter.this.parentFragment.get().setAllowItemClick(false);
                    }
                }
            });
        } else {
            // A free set shows no price and opens nothing, like a new row.
            holder.stickerSetBuyButton.setText(null);
            holder.stickerSetBuyButton.setOnClickListener(null);
        }

        holder.includeToList.setVisibility((viewMode == MODE_STICKER_SET_LIST) ? View.GONE : View.VISIBLE);
        // на свитче нет onClick, только onCheckedChanged
        // Dropped first, so setChecked cannot fire the earlier position's listener.
        holder.includeToList.setOnCheckedChangeListener(null);
        holder.includeToList.setChecked(stickerSet.isVisibleOnPanel);
        holder.includeToList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // The count is read from the database, where this set is still marked visible.
                    // With two visible owned sets the count is 2, so the set is hidden and saved.
                    // With one, the count is 1, and the switch is turned back on.
                    int currentActiveNumber = new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?", true, true).count();
                    Log.v("TEST", "currentActiveNumber:" + currentActiveNumber);
                    if (currentActiveNumber > 1) {
                        stickerSet.isVisibleOnPanel = false;
                        stickerSet.save();
                    } else {
                        // Пусть остаётся хотя бы один активный набор - переопределяем состояние свитча на тру.
                        buttonView.setChecked(true);
                    }
                } else {
                    stickerSet.isVisibleOnPanel = true;
                    stickerSet.save();
                }
            }
        });
        holder.dragHandle.setVisibility((viewMode == MODE_STICKER_SET_LIST) ? View.GONE : View.VISIBLE);

        holder.stickerSetName.setText(stickerSet.stickerSetName);

        // The badge needs both catalogue mode and isNew; in own-list mode it is always hidden.
        holder.stickerSetNewBadge.setVisibility((viewMode != MODE_MY_STICKER_SET_LIST && stickerSet.isNew) ? View.VISIBLE : View.GONE);

        // The stub drawable stays in place until the cover URL loads.
        ImageLoaderHelper.getInstance().loadAndDisplayImage(
                stickerSet.getStickerSetImageURL(), holder.stickerSetCover,
                R.drawable.stub_default_photo,
                true, 300, null, null, 5, 0, 0);
    }

    public StickerSet getItem(int position) {
        // Positions at or past the end give null; onBindViewHolder and getItemId would then fail
        // on the null.
        if (position >= getItemCount()) return null;

        return getItemList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).stickerSetId;
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        ImageView stickerSetCover;
        TextView stickerSetName;
        Button stickerSetBuyButton;
        TextView stickerSetNewBadge;
        SwitchCompat includeToList;
        ImageView dragHandle;


        public ViewHolder(final View rowView) {
            // The handle view id tells the drag library which child starts a drag; the true flag
            // is its long-press drag option.
            super(rowView, R.id.drag_handle, true);

            stickerSetCover = (ImageView) rowView.findViewById(R.id.sticker_set_cover);
            stickerSetName = (TextView) rowView.findViewById(R.id.sticker_set_name);
            stickerSetBuyButton = (Button) rowView.findViewById(R.id.buy_sticker_set);
            stickerSetNewBadge = (TextView) rowView.findViewById(R.id.sticker_set_new);
            includeToList = (SwitchCompat) rowView.findViewById(R.id.include_this_sticker_set);
            dragHandle = (ImageView) rowView.findViewById(R.id.drag_handle);
        }

        @Override
        public void onItemClicked(View view) {

        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true consumes the long click, so no other long-click handling runs on the
            // row.
            return true;
        }
    }

}
