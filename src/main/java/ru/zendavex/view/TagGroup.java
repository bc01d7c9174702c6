/*
 * A wrapping row layout of pill-shaped text chips, built from a list of strings. setTags makes one
 * TagView child per string, onMeasure runs a greedy row-filling pass to count rows and find the
 * widest row, and onLayout repeats the same pass to place the chips. The chips read the group's
 * spacing and listener fields directly. Setting a listener refreshes every chip's label. A tap
 * only reports the chip to the listener, which may then call deleteTag.
 */
package ru.zendavex.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.wonder.dating.R;

import java.util.List;

/**
 * Lays out tag chips in rows, wrapping to a new row when one is full. With a delete listener set,
 * each chip shows a cross and a tap on it asks the listener to delete that tag.
 */
public class TagGroup extends ViewGroup {

    /**
     * Gets the chip that was tapped. The group removes nothing itself, so the listener decides
     * whether to call deleteTag.
     */
    public interface OnDeleteClickListener {
        void delete(TagView tag);
    }

    /**
     * Eight dp in whole pixels. It is the gap between chips and between rows, and also sets chip
     * padding (1.5×) and stroke width (÷4). At density 2 that is 16 px, 24 px padding and a 4 px
     * stroke.
     */
    private final int spacing;
    /**
     * Thirty-two dp by default, kept as a float and rounded only when chips are measured.
     */
    private float itemHeight;
    private OnDeleteClickListener onDeleteClickListener;

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast truncates, so density 1.5 gives 12 px and density 1.33 gives 10 px.
        spacing = (int) (8 * getResources().getDisplayMetrics().density);
        itemHeight = 32 * getResources().getDisplayMetrics().density;
    }

    /** Replaces the chips; each chip's id is the index of its tag. */
    public void setTags(List<String> tags) {
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            TagView tag = new TagView(getContext(), tags.get(i));
            // Ids stay as set here: deleteTag does not renumber, so after a removal an id can
            // differ from the chip's child position.
            tag.setId(i);
            addView(tag);
        }
    }

    /** Height of each chip in pixels. */
    public void setItemHeight(float itemHeight) {
        this.itemHeight = itemHeight;
        // A new layout pass is needed because onMeasure gives every chip exactly this height.
        requestLayout();
    }

    public void deleteTag(TagView tag) {
        removeView(tag);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        onDeleteClickListener = listener;
        // Existing chips rebuild their labels to add or drop the cross; chips made later do it in
        // their constructor.
        for (int i = 0; i < getChildCount(); i++) {
            ((TagView) getChildAt(i)).update();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An unspecified width means no row limit; otherwise rows may fill the width left after
        // horizontal padding.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int childHeight = Math.round(itemHeight);
        int x = 0;
        int rows = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Chips may be at most the content width, so one long chip cannot widen a row past it.
            // Height is forced to the item height so every row is equally tall.
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth == Integer.MAX_VALUE ? 0 : maxWidth,
                            maxWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            int w = child.getMeasuredWidth();
            // Starts a row for the first visible chip or when this chip plus a gap would overflow.
            // With maxWidth 300, spacing 16 and chips 120, 120, 80, the first row reaches 256 and
            // the third chip (352) starts row 2 at 80.
            if (rows == 0 || (x > 0 && x + spacing + w > maxWidth)) {
                rows++;
                x = w;
            } else {
                x += spacing + w;
            }
            // The widest row, not the sum of all chips, sets the wrap-content width.
            widest = Math.max(widest, x);
        }
        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                : widest + getPaddingLeft() + getPaddingRight();
        // Under AT_MOST the padded row width is clamped to the offered size.
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        // Gaps fall only between rows, and zero chips give just the padding. Two 64 px rows with a
        // 16 px gap give 144 plus padding.
        int height = rows * childHeight + Math.max(0, rows - 1) * spacing + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right limit in the group's own coordinates: its width minus right padding.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        boolean rowEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Same wrap rule as onMeasure. rowEmpty keeps a chip on a fresh row even if it alone
            // is too wide, so a row is never left empty.
            if (!rowEmpty && x + w > maxRight) {
                x = getPaddingLeft();
                // Every chip was measured to the same exact height, so this chip's height advances
                // rows evenly.
                y += h + spacing;
            }
            child.layout(x, y, x + w, y + h);
            // x carries the trailing gap, so the next check x + w matches onMeasure's x + spacing
            // + w.
            x += w + spacing;
            rowEmpty = false;
        }
    }

    /** One tag chip. */
    public class TagView extends TextView {
        /**
         * The bare tag, kept so update can rebuild the label with or without the cross.
         */
        private final String text;

        TagView(Context context, String text) {
            super(context);
            this.text = text;
            // Only horizontal padding, since the parent fixes the chip height.
            int padding = spacing + spacing / 2;
            setPadding(padding, 0, padding, 0);
            setGravity(Gravity.CENTER);
            setSingleLine(true);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int color = ContextCompat.getColor(context, R.color.pink_main_color);
            setTextColor(color);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(100);
            // Outline width is a quarter of the spacing (2 dp), but never under 1 px at low
            // densities.
            background.setStroke(Math.max(1, spacing / 4), color);
            setBackground(background);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so chips created before
                    // setOnDeleteClickListener still report to the current listener.
                    if (onDeleteClickListener != null) {
                        onDeleteClickListener.delete(TagView.this);
                    }
                }
            });
            // Run here so a chip made while a listener is already set shows the cross at once.
            update();
        }

        void update() {
            // Appends two spaces and a multiplication sign as the cross whenever a delete listener
            // is set.
            setText(onDeleteClickListener != null ? text + "  \u00D7" : text);
        }
    }
}
