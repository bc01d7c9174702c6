/*
 * Shows the user's own photos in a grid of square cells, with one extra cell at the end for adding
 * a photo. Cell size comes from the screen width and is fixed when the adapter is built. Each bind
 * reads the fragment's inUploadingState and this adapter's toDeletePhotoIndex, so those two decide
 * what a cell shows. Taps go back to the fragment: the add cell either opens the upload menu or
 * cancels the upload, and a photo's delete button asks the fragment to delete that photo.
 */
package ru.zendavex.adapter;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.wonder.dating.R;

import java.util.ArrayList;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.MyProfileFragment;

/**
 * The own photos as square cells, followed by one cell that adds a photo. While the fragment is
 * busy uploading or deleting, the add cell shows progress and cancels the upload when tapped, and
 * the photo being deleted shows progress.
 */
public class UserPhotoGridAdapter extends RecyclerView.Adapter<UserPhotoGridAdapter.Holder> {
    /** Padding around each cell, in pixels. */
    public int oneSidePadding;
    /** Left plus right margin of the grid, in pixels. */
    public int outerPadding;
    /**
     * Only read in the constructor to work out itemSize, so changing it later does not resize the
     * cells.
     */
    public int currentNumbersInRow = 3;
    /** Index of the photo being deleted, -1 for none. */
    public int toDeletePhotoIndex = -1;

    private final MyProfileFragment fragment;
    /**
     * Screen width minus the outer margin, split evenly across the row. For example, a 1080 px
     * wide screen at density 3 gives outerPadding 48 and (1080 - 48) / 3 = 344 px.
     */
    private final int itemSize;
    private ArrayList<Photo> photos = new ArrayList<Photo>();

    public UserPhotoGridAdapter(User user, MyProfileFragment fragment) {
        this.fragment = fragment;
        DisplayMetrics metrics = LPApplication.getInstance().getResources().getDisplayMetrics();
        oneSidePadding = (int) (4 * metrics.density);
        outerPadding = (int) (16 * metrics.density);
        itemSize = (metrics.widthPixels - outerPadding) / currentNumbersInRow;
    }

    /** Side of one cell in pixels. */
    public int getItemSize() {
        return itemSize;
    }

    /**
     * Keeps the caller's list itself rather than a copy and does not notify the RecyclerView, so
     * the grid only shows the change after the adapter is notified.
     */
    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    @Override
    public int getItemCount() {
        // The extra position is the add cell, so an empty list still gives one cell.
        return photos.size() + 1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_row_user_photo_grid, parent, false);
        // Only the height is set here; with itemSize it makes the cell square in the grid.
        view.getLayoutParams().height = itemSize;
        view.setPadding(oneSidePadding, oneSidePadding, oneSidePadding, oneSidePadding);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Read at bind time, so a cell only reflects a change in this state once it is bound
        // again.
        final boolean busy = fragment.inUploadingState;
        // The position just past the last photo is the add cell.
        if (position == photos.size()) {
            holder.image.setImageResource(R.drawable.img_upload_photo_stub);
            holder.delete.setVisibility(View.GONE);
            // The spinner shows only for the upload case: busy with no pending delete. A busy
            // state during a delete shows its spinner on the photo instead.
            holder.progress.setVisibility(busy && toDeletePhotoIndex < 0 ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read again on click because it may have changed since this cell
                    // was bound.
                    if (fragment.inUploadingState) {
                        fragment.cancelPhotoUpload();
                    } else {
                        fragment.showUploadPhotoMenu(v);
                    }
                }
            });
            return;
        }
        final Photo photo = photos.get(position);
        // Captured for the delete listener; it is the position at bind time.
        final int index = position;
        ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.mUrl, holder.image, R.drawable.stub_default_photo,
                true, 300, null, null, 3);
        holder.progress.setVisibility(toDeletePhotoIndex == position ? View.VISIBLE : View.GONE);
        holder.delete.setVisibility(busy ? View.GONE : View.VISIBLE);
        // Holders are recycled, and a holder that was the add cell still has its click listener,
        // so it is cleared here.
        holder.itemView.setOnClickListener(null);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete taps are ignored while busy, even if the button is still visible from an
                // earlier bind.
                if (fragment.inUploadingState) {
                    return;
                }
                // Set before the request so that the next bind of this position shows its progress
                // spinner.
                toDeletePhotoIndex = index;
                fragment.deletePhoto(photo);
            }
        });
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View delete;
        final View progress;

        Holder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.user_photo_grid_image);
            delete = itemView.findViewById(R.id.user_photo_grid_delete);
            progress = itemView.findViewById(R.id.user_photo_grid_progress);
        }
    }
}
