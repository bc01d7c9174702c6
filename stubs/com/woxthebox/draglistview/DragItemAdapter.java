// Stand-in for the draglistview library's DragItemAdapter (not served by any registry): a RecyclerView adapter over
// an item list whose rows DragListView can move. A ViewHolder starts a drag from its handle view.
package com.woxthebox.draglistview;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    private List<T> mItemList;
    DragListView mDragListView;

    public List<T> getItemList() {
        return mItemList;
    }

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.mAdapter = this;
    }

    void moveItem(int fromPosition, int toPosition) {
        mItemList.add(toPosition, mItemList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        DragItemAdapter<?, ?> mAdapter;

        /** With dragOnLongPress a long press on the handle starts a drag, otherwise touching it does. */
        @SuppressLint("ClickableViewAccessibility")
        public ViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            View handle = itemView.findViewById(handleResId);
            if (dragOnLongPress) {
                handle.setOnLongClickListener(view -> startDrag());
            } else {
                handle.setOnTouchListener((view, event) -> event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag());
            }
            itemView.setOnClickListener(this::onItemClicked);
            if (handle != itemView) {
                itemView.setOnLongClickListener(this::onItemLongClicked);
            }
        }

        private boolean startDrag() {
            if (mAdapter == null || mAdapter.mDragListView == null) {
                return false;
            }
            mAdapter.mDragListView.mTouchHelper.startDrag(this);
            return true;
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
