// Stand-in for android-viewbadger's BadgeView (never published to a registry): a small bold white text on a rounded
// coloured background, placed by its layout.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BadgeView extends TextView {
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int padding = Math.round(5 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        if (getBackground() == null) {
            setBadgeBackgroundColor(DEFAULT_BADGE_COLOR);
        }
    }

    public void setBadgeBackgroundColor(int badgeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(badgeColor);
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        setBackground(background);
    }

    /**
     * This only makes the view visible. In the library, show also wraps the target view given to
     * the badge and places the badge at its badge position on that view.
     */
    public void show() {
        setVisibility(VISIBLE);
    }
}
