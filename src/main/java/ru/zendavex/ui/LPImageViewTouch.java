package ru.zendavex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Zoomable photo of the full-screen photo pager. A single tap shows or hides the viewer's panels
 * given to setViews().
 */
public class LPImageViewTouch extends ImageViewTouch {

    private View[] panels = new View[0];

    public LPImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setMinScale(float value) {
        super.setMinScale(value);
    }

    @Override
    public void setMaxScale(float value) {
        super.setMaxScale(value);
    }

    /**
     * Panels may be null. All of them take the opposite of the first shown panel's state on a tap.
     */
    public void setViews(View view, View buttonsWrapper, View bottomPanel, View topPanel) {
        panels = new View[]{view, buttonsWrapper, bottomPanel, topPanel};
        setSingleTapListener(new OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                Boolean show = null;
                for (View panel : panels) {
                    if (panel != null) {
                        if (show == null) {
                            show = panel.getVisibility() != View.VISIBLE;
                        }
                        panel.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
    }
}
