package ru.zendavex.ui;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import ru.zendavex.app.LPApplication;

/**
 * Base of the app's activities: a click guard against double taps, and it tells LPApplication when
 * the app comes to the front or leaves it (which pauses the app status and refreshes the user on
 * return).
 */
public class BaseActivity extends AppCompatActivity {

    private boolean allowItemClick = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable allowClicks = new Runnable() {
        @Override
        public void run() {
            allowItemClick = true;
        }
    };

    public boolean isAllowItemClick() {
        return allowItemClick;
    }

    /**
     * false blocks clicks for half a second (a double tap), or until the screen is back in front.
     */
    public void setAllowItemClick(boolean allowItemClick) {
        this.allowItemClick = allowItemClick;
        handler.removeCallbacks(allowClicks);
        if (!allowItemClick) {
            handler.postDelayed(allowClicks, 500);
        }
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
