/*
 * A ViewPager whose height follows one chosen page. measureCurrentView stores that page and
 * requests layout. onMeasure then measures the page with unbounded height and re-measures the
 * pager at exactly that height.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DynamicHeightViewPager extends ViewPager {
    private View mCurrentView;

    public DynamicHeightViewPager(Context context) {
        super(context);
    }

    public DynamicHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures the pager normally; with no current view set, it is the only
        // pass and the pager keeps its standard size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(mCurrentView != null) {
            // UNSPECIFIED lets the page report its natural height, for example 480 px, which then
            // becomes the pager's EXACTLY height.
            mCurrentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = mCurrentView.getMeasuredHeight();
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY));
        }
    }

    public void measureCurrentView(View currentView) {
        mCurrentView = currentView;
        requestLayout();
    }
}
