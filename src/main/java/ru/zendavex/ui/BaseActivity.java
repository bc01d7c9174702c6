package ru.zendavex.ui;

import androidx.appcompat.app.AppCompatActivity;

import ru.zendavex.app.LPApplication;

/**
 * Base of the app's activities: a click guard against double taps, and it tells LPApplication when
 * the app comes to the front or leaves it (which pauses the app status and refreshes the user on
 * return).
 */
public class BaseActivity extends AppCompatActivity {

    private boolean allowItemClick = true;

    public boolean isAllowItemClick() {
        return allowItemClick;
    }

    public void setAllowItemClick(boolean allowItemClick) {
        this.allowItemClick = allowItemClick;
    }

    /**
     * Clicks blocked before leaving the screen are allowed again once it is back in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        allowItemClick = true;
        LPApplication.getInstance().setResumed(true);
    }

    @Override
    protected void onPause() {
        LPApplication.getInstance().setResumed(false);
        super.onPause();
    }
}
