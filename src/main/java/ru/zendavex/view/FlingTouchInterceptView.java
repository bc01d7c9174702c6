/*
 * Sits over the messages list and intercepts touches to drive the swipe state of its
 * FlingListItemView rows. On each touch down it drops rows marked for removal and finds the row
 * under the finger in screen coordinates. If another row is open, the touch closes that row and
 * swallows the whole gesture. A horizontal move past the touch slop slides the touched row, and
 * lifting the finger lets the row settle open or closed. Rows must be registered through
 * addTouchListener to take part.
 */
package ru.zendavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wonder.dating.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the messages list and coordinates the swipe state of its rows (FlingListItemView):
 * a sideways drag on a registered row slides it open or closed, only one row is open at a time,
 * and a touch anywhere but on the open row's buttons closes that row.
 */
public class FlingTouchInterceptView extends FrameLayout {
    /** Rows whose registration ends at the next touch unless they are registered again first. */
    public final Map<ViewGroup, ViewGroup> markToRemove = new HashMap<ViewGroup, ViewGroup>();
    /** Set while a row is open. */
    public boolean deleteModeIsActive;

    /**
     * Registered rows, each mapped to itself, so the map acts as a set.
     */
    private final Map<ViewGroup, ViewGroup> listeners = new HashMap<ViewGroup, ViewGroup>();
    private final int touchSlop;
    /**
     * The row being touched or dragged in the current gesture. It is null when the touch missed
     * every registered row or was swallowed.
     */
    private FlingListItemView touched;
    /**
     * The down position in this view's own coordinates, which ACTION_MOVE offsets are measured
     * against.
     */
    private float downX;
    private float downY;
    private boolean dragging;
    /**
     * Set when the down event only closed an open row. The rest of that gesture is then consumed
     * and never starts a drag.
     */
    private boolean swallow;

    public FlingTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addTouchListener(ViewGroup row) {
        // Locks markToRemove because it is public and cleared under the same lock when a touch
        // begins.
        synchronized (markToRemove) {
            markToRemove.remove(row);
        }
        listeners.put(row, row);
    }

    public void clearTouchListenerList() {
        listeners.clear();
    }

    public Map<ViewGroup, ViewGroup> getListenersList() {
        return listeners;
    }

    /** Closes the open row once its position has left the visible range. */
    public void setRVVisibleItemPosition(int first, int last) {
        // Expects the adapter positions of the first and last visible items. A row positioned
        // outside that range is closed without animation.
        FlingListItemView open = findOpen();
        if (open != null && (open.position < first || open.position > last)) {
            open.close(false);
            deleteModeIsActive = false;
        }
    }

    private static FlingListItemView flingView(ViewGroup row) {
        // A registered row may be the FlingListItemView itself or a parent of one with that id.
        // The result is null when neither holds.
        return row instanceof FlingListItemView ? (FlingListItemView) row
                : (FlingListItemView) row.findViewById(R.id.fling_msg_list_element_root);
    }

    private FlingListItemView findOpen() {
        // Returns the first open row in hash order. The down handler keeps at most one row open.
        for (ViewGroup row : listeners.keySet()) {
            FlingListItemView view = flingView(row);
            if (view != null && view.isFlinged) {
                return view;
            }
        }
        return null;
    }

    private FlingListItemView rowAt(float screenX, float screenY) {
        int[] location = new int[2];
        for (ViewGroup row : listeners.keySet()) {
            // Detached or hidden rows are skipped so recycled views off screen cannot be hit.
            if (row.getParent() == null || !row.isShown()) {
                continue;
            }
            row.getLocationOnScreen(location);
            if (screenX >= location[0] && screenX < location[0] + row.getWidth()
                    && screenY >= location[1] && screenY < location[1] + row.getHeight()) {
                FlingListItemView view = flingView(row);
                // A hit on a row whose sliding content is not bound yields null, so the touch
                // starts no drag.
                return view != null && view.canSlide() ? view : null;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once this returns true, the rest of the gesture comes to onTouchEvent and the children
        // receive a cancel.
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        // Always true, so this view keeps receiving the gesture even when no child took the down
        // event.
        return true;
    }

    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Rows marked for removal are unregistered at the start of every gesture, before
                // hit-testing.
                synchronized (markToRemove) {
                    for (ViewGroup row : markToRemove.keySet()) {
                        listeners.remove(row);
                    }
                    markToRemove.clear();
                }
                int[] location = new int[2];
                // Hit tests use screen coordinates because rows and buttons report their positions
                // with getLocationOnScreen.
                getLocationOnScreen(location);
                float screenX = location[0] + ev.getX();
                float screenY = location[1] + ev.getY();
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                swallow = false;
                touched = rowAt(screenX, screenY);
                FlingListItemView open = findOpen();
                // A touch is allowed through only when it lands on the open row's own buttons.
                // Anywhere else, even elsewhere on that row, the row closes and the gesture is
                // consumed.
                if (open != null && !(touched == open && open.isOnButtons(screenX, screenY))) {
                    // the tap only closes the open row
                    open.close(true);
                    touched = null;
                    swallow = true;
                }
                deleteModeIsActive = open != null && !swallow;
                return swallow;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX;
                // For example, with a slop of 16 px, a move of dx 20 and dy 5 starts a drag, while
                // dx 20 and dy 30 does not.
                if (touched != null && !dragging && !swallow && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    touched.startDrag();
                }
                if (dragging) {
                    touched.drag(dx);
                }
                return dragging || swallow;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean handled = dragging || swallow;
                if (dragging) {
                    // settle opens the row if it slid past half the buttons' width, and returns
                    // whether it ended open.
                    deleteModeIsActive = touched.settle();
                }
                dragging = false;
                swallow = false;
                touched = null;
                return handled;
            }
        }
        return dragging || swallow;
    }
}
