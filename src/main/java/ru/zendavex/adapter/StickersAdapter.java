/*
 * Shows the stickers of one set from a caller-supplied list, sizing each image from the sticker's
 * own width and height scaled by a density factor. A stub image is visible while a sticker loads
 * and after a failure, and it is hidden once the image arrives. Tapping a sticker hands its
 * stickerId to the send callback of the parent StickersFragment, when that parent still exists and
 * has a callback. The list is not copied, so changes the caller makes to it appear at the next
 * bind.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.wonder.dating.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.image.ImageLoadingListener;
import ru.zendavex.data.sticker.Sticker;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.ui.StickersFragment;

public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.ViewHolder> {

    /**
     * Kept by reference; a null list is treated as empty by getItemCount and getItem.
     */
    private ArrayList<Sticker> stickers;

    private final LayoutInflater mInflater;
    private int viewMode = 1;

    /**
     * Weak so the adapter does not keep the fragment alive; taps are dropped once it has been
     * collected.
     */
    private WeakReference<Fragment> parentFragment;

    public StickersAdapter(ArrayList<Sticker> stickers, int mode, Fragment parentFragment) {
        this.stickers = stickers;

        this.parentFragment = new WeakReference<>(parentFragment);
        viewMode = mode;

        mInflater = (LayoutInflater) LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Ids come from stickerId in getItemId, so stickerIds within the list need to be distinct.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View rowView = mInflater.inflate(R.layout.view_row_sticker_item, parent, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Sticker sticker = getItem(position);

        // The size is set in place on the existing layout params. A sticker 64 high with a density
        // factor of 2 gets 128 pixels. The new size takes effect when requestLayout runs after the
        // load.
        holder.stickerImage.getLayoutParams().height = sticker.height * StickerSet.getDensity();
        holder.stickerImage.getLayoutParams().width = sticker.width * StickerSet.getDensity();

        ImageLoadingListener stickerImageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Shown at the start of each load, because a recycled row may have had its stub
                // hidden by an earlier sticker.
                holder.stickerStub.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view) {
                // On failure the stub stays visible in place of the image.
                holder.stickerStub.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Drawable loadedImage) {
                holder.stickerStub.setVisibility(View.GONE);
                // Needed so the width and height written at bind time are measured again now that
                // the image is in place.
                holder.stickerImage.requestLayout();
            }
        };



        ImageLoaderHelper.getInstance().loadAndDisplayImage(
                sticker.getStickerImageURL(), holder.stickerImage,
                0,
                true, 300, null,
                stickerImageLoadingListener, 5, 0, 0);


        holder.stickerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment parent = StickersAdapter.this.parentFragment.get();
                // instanceof already rejects null, so only a live StickersFragment reaches the
                // callback.
                if (parent != null && parent instanceof StickersFragment) {
                    if (((StickersFragment) parent).getStickerSendCallback() != null) {
                        ((StickersFragment) parent).getStickerSendCallback().onStickerSend(sticker.stickerId);
                    }
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // Null list counts as empty.
        return (stickers != null) ? stickers.size() : 0;
    }

    public Sticker getItem(int position) {
        if (stickers != null && position < stickers.size()) return stickers.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Unlike getItem, this reads the list directly with no bounds or null check.
        return stickers.get(position).stickerId;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView stickerImage;
        ImageView stickerStub;


        @Override
        public void onClick(View view) {

        }

        public ViewHolder(final View rowView) {
            super(rowView);
            stickerImage = (ImageView) rowView.findViewById(R.id.sticker_image);
            stickerStub = (ImageView) rowView.findViewById(R.id.sticker_stub);

        }

    }

}
