package ru.zendavex.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

/**
 * Base of the screens shown inside UserHomeActivity. The activity calls the hooks below: it takes
 * the toolbar title from getActionBarTitle(), forwards its options menu to onCreateOptionsMenu(Menu),
 * calls onInitEvent() when the screen is pushed, onBackEvent() when the screen above it was closed
 * (previousFragmentTAG then holds that screen's tag) and cleanUp() when the screen is removed.
 */
public class BaseFragment extends Fragment {

    /** the inflated content of the screen */
    protected View root;
    /** a main screen of the bottom menu: it starts a new back stack and back from it leaves the app */
    protected boolean isRootFragment = false;
    /** tag of the screen that was closed last above this one */
    protected String previousFragmentTAG;
    protected ViewTreeObserver.OnPreDrawListener preDrawListener;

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
     * false blocks clicks for half a second (a double tap), or until the screen is resumed or shown
     * again after back.
     */
    public void setAllowItemClick(boolean allowItemClick) {
        this.allowItemClick = allowItemClick;
        handler.removeCallbacks(allowClicks);
        if (!allowItemClick) {
            handler.postDelayed(allowClicks, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        allowItemClick = true;
        if (this == UserHomeActivity.fragment && getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public String getActionBarTitle() {
        return null;
    }

    /**
     * Items of the shared toolbar for this screen; the activity calls it while it builds its menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public void onInitEvent() {
    }

    public void onBackEvent() {
    }

    public void cleanUp() {
    }

    public void updateUI() {
    }

    /**
     * Called by LPApplication after the app came back to the front and the user was refreshed.
     */
    public void onPostResume() {
    }

    protected void addPreDrawListener() {
    }
}
