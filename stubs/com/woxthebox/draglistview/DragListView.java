// Stand-in for the draglistview library's DragListView (not served by any registry): a RecyclerView whose rows can
// be dragged to a new place (from the row's drag handle) with RecyclerView's ItemTouchHelper; the listener hears
// where a drag started and ended.
package com.woxthebox.draglistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragListView extends FrameLayout {
    private final RecyclerView mRecyclerView;
    final ItemTouchHelper mTouchHelper;
    private DragListListener mDragListListener;
    private boolean mCanDragHorizontally = true;
    private int mDragFrom = RecyclerView.NO_POSITION;
    private int mDragTo;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int horizontal = mCanDragHorizontally ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | horizontal, 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false; // drags start from the rows' handles (DragItemAdapter.ViewHolder)
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                mDragTo = to.getAbsoluteAdapterPosition();
                ((DragItemAdapter<?, ?>) recyclerView.getAdapter()).moveItem(from.getAbsoluteAdapterPosition(), mDragTo);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    mDragFrom = mDragTo = viewHolder.getAbsoluteAdapterPosition();
                    if (mDragListListener != null) {
                        mDragListListener.onItemDragStarted(mDragFrom);
                    }
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (mDragFrom != RecyclerView.NO_POSITION && mDragListListener != null) {
                    mDragListListener.onItemDragEnded(mDragFrom, mDragTo);
                }
                mDragFrom = RecyclerView.NO_POSITION;
            }
        });
        mTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setDragListListener(DragListListener listener) {
        mDragListListener = listener;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        mRecyclerView.setLayoutManager(layout);
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        adapter.mDragListView = this;
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    /**
     * The listener has only the start and end callbacks in this stub, unlike the draglistview
     * library's DragListListener, which also has onItemDragging to report where the dragged row is
     * while it moves.
     */
    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    public static abstract class DragListListenerAdapter implements DragListListener {
        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
        }
    }
}
