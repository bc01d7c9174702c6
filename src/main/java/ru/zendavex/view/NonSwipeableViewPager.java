/*
 * Blocks swipe paging while enableSwipe is false by refusing both interception and touch handling,
 * so touches go only to the pages' own children.
 */
package ru.zendavex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose paging by swipe can be switched off; pages still change through
 * setCurrentItem.
 */
public class NonSwipeableViewPager extends ViewPager {
    private boolean enableSwipe = true;

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableSwipe(boolean enableSwipe) {
        this.enableSwipe = enableSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While enableSwipe is false this returns false without calling the pager, so it never
        // tracks a drag.
        return enableSwipe && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While enableSwipe is false, returning false consumes nothing, so this view takes no
        // further events of the gesture.
        return enableSwipe && super.onTouchEvent(ev);
    }
}
