/*
 * A layout that holds the list view plus a progress bar it adds itself in the constructor;
 * getTarget treats the first child that is not the bar as the list. A pull starts in
 * onInterceptTouchEvent once the list cannot scroll further down and the finger has moved up past
 * the touch slop. onTouchEvent then shifts the list up by half the pull, capped at half the
 * trigger distance, and fades the bar in. On release past the trigger distance it switches to
 * refreshing and calls the listener. While refreshing, canPull stays false until the caller calls
 * setRefreshing(false).
 */
package android.support.library21.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Holds one scrollable child (a list). Pulling up once the list is at its bottom shows a progress
 * indicator at the bottom and, when pulled far enough, calls OnRefreshListener.onRefresh().
 */
public class SwipeRefreshLayoutBottom extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar progress;
    private final int touchSlop;
    private final int progressSize;
    /**
     * Pull in pixels needed to start a refresh; it also caps how far the list moves.
     */
    private final int triggerDistance;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    /**
     * Distance pulled past the touch slop in pixels; set back to 0 after each release.
     */
    private float pull;

    public SwipeRefreshLayoutBottom(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Converted from dp, e.g. with density 2 the bar is 80 px and the trigger is 160 px.
        progressSize = (int) (40 * density);
        triggerDistance = (int) (80 * density);
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(GONE);
        addView(progress);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // the indicator is drawn above the list
        progress.bringToFront();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Alpha is reset because a drag leaves the bar partly faded.
        progress.setAlpha(1f);
        progress.setVisibility(refreshing ? VISIBLE : GONE);
    }

    /**
     * Returns null when the layout has only the bar; onTouchEvent calls getTarget() without that
     * check.
     */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != progress) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The list gets exactly this size minus padding, clamped at 0; the bar is always a fixed
        // square.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View target = getTarget();
        if (target != null) {
            target.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        }
        progress.measure(MeasureSpec.makeMeasureSpec(progressSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(progressSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        View target = getTarget();
        if (target != null) {
            target.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + target.getMeasuredWidth(), getPaddingTop() + target.getMeasuredHeight());
        }
        int left = (width - progressSize) / 2;
        // The bar sits centered with a quarter of its size below it: height 1000, no padding and
        // size 80 give top 900 and bottom 980.
        int top = height - getPaddingBottom() - progressSize - progressSize / 4;
        progress.layout(left, top, left + progressSize, top + progressSize);
    }

    private boolean canPull() {
        View target = getTarget();
        // canScrollVertically(1) is false once the list is at its bottom, which is the only state
        // where a pull may begin.
        return isEnabled() && !refreshing && target != null && !target.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // downY minus y grows as the finger moves up: slop 16, down at 500 and a move to
                // 480 gives 20, so the pull starts.
                if (canPull() && downY - ev.getY() > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the rest of the gesture away from the list, so later events go to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // DOWN reaches here only when no child took it; returning canPull() asks for the
                // rest of the gesture only when a pull could start.
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canPull() && downY - ev.getY() > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // With a trigger of 160, a pull of 100 gives translation -50 and alpha 0.625,
                    // while a pull of 300 gives -80 and alpha 1.
                    pull = Math.max(0, downY - ev.getY() - touchSlop);
                    getTarget().setTranslationY(-Math.min(pull, triggerDistance) / 2);
                    progress.setVisibility(VISIBLE);
                    progress.setAlpha(Math.min(1f, pull / triggerDistance));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    getTarget().setTranslationY(0);
                    // CANCEL, or UP short of the trigger, hides the bar through
                    // setRefreshing(false) instead.
                    if (pull >= triggerDistance && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setRefreshing(false);
                    }
                    pull = 0;
                }
                return true;
        }
        return true;
    }
}
