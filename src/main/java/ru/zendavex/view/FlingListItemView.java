package ru.zendavex.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wonder.dating.R;

/**
 * A chat-contact row. Behind its content it holds a Block and a Delete button at its end; sliding
 * the content (the container given to resetViewState) aside uncovers them.
 * FlingTouchInterceptView does the sliding.
 */
public class FlingListItemView extends FrameLayout {

    public interface OnDeleteButtonTouch {
        void onDeleteButtonTouch(int position);
    }

    public interface OnBlockButtonTouch {
        void OnBlockButtonTouch(int position);
    }

    /** Set while this row shows its buttons. */
    public boolean deleteModeIsActive;
    /** Set while the content is slid aside. */
    public boolean isFlinged;

    int position = -1;
    private final LinearLayout buttons;
    private final int buttonsWidth;
    private View container;
    private float dragStart;
    private OnDeleteButtonTouch deleteListener;
    private OnBlockButtonTouch blockListener;

    public FlingListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int buttonWidth = (int) (80 * getResources().getDisplayMetrics().density);
        buttonsWidth = 2 * buttonWidth;
        buttons = new LinearLayout(context);
        buttons.addView(button(R.string.fling_block, 0xFF9E9E9E, buttonWidth, new OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
                if (blockListener != null) {
                    blockListener.OnBlockButtonTouch(position);
                }
            }
        }));
        buttons.addView(button(R.string.fling_delete, 0xFFE53935, buttonWidth, new OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
                if (deleteListener != null) {
                    deleteListener.onDeleteButtonTouch(position);
                }
            }
        }));
        buttons.setVisibility(INVISIBLE);
        // added first, so the row's own content is drawn over it
        addView(buttons, new LayoutParams(buttonsWidth, LayoutParams.MATCH_PARENT, Gravity.END));
    }

    private TextView button(int text, int color, int width, OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(color);
        button.setOnClickListener(listener);
        button.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        return button;
    }

    public void addOnDeleteButtonTouchListener(int position, OnDeleteButtonTouch listener) {
        this.position = position;
        deleteListener = listener;
    }

    /**
     * Binds the sliding content and shows the row's state: closed when close is set, open when
     * open is set, otherwise as isFlinged says.
     */
    public void resetViewState(View container, boolean animate, boolean close, boolean open, OnBlockButtonTouch listener) {
        this.container = container;
        blockListener = listener;
        if (close) {
            isFlinged = false;
            deleteModeIsActive = false;
        } else if (open) {
            isFlinged = true;
            deleteModeIsActive = true;
        }
        final boolean show = isFlinged;
        float x = show ? -buttonsWidth : 0;
        if (show) {
            buttons.setVisibility(VISIBLE);
        }
        container.animate().cancel();
        if (animate) {
            container.animate().translationX(x).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    buttons.setVisibility(show ? VISIBLE : INVISIBLE);
                }
            });
        } else {
            container.setTranslationX(x);
            buttons.setVisibility(show ? VISIBLE : INVISIBLE);
        }
    }

    boolean canSlide() {
        return container != null;
    }

    void close(boolean animate) {
        if (container != null) {
            resetViewState(container, animate, true, false, blockListener);
        }
    }

    void startDrag() {
        container.animate().cancel();
        dragStart = container.getTranslationX();
        buttons.setVisibility(VISIBLE);
    }

    void drag(float dx) {
        container.setTranslationX(Math.max(-buttonsWidth, Math.min(0, dragStart + dx)));
    }

    /** Ends a drag: opens when slid past half the buttons, closes otherwise; returns isFlinged. */
    boolean settle() {
        resetViewState(container, true, container.getTranslationX() > -buttonsWidth / 2f,
                container.getTranslationX() <= -buttonsWidth / 2f, blockListener);
        return isFlinged;
    }

    /** Whether a point in screen coordinates falls on the uncovered buttons. */
    boolean isOnButtons(float screenX, float screenY) {
        if (!isFlinged || buttons.getVisibility() != VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        buttons.getLocationOnScreen(location);
        return screenX >= location[0] && screenX < location[0] + buttons.getWidth()
                && screenY >= location[1] && screenY < location[1] + buttons.getHeight();
    }
}
