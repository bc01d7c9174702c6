/*
 * A PopupWindow that inflates its layout anew each time it is shown. It sizes itself to the screen
 * for the full-screen type, and wires stored click and text listeners onto views found by id.
 * show() builds the content through init(), then posts the actual showAtLocation to a Handler;
 * failures are printed and sent to Flurry. reInit() rebuilds after a configuration change: it
 * saves state, dismisses without notifying the dismiss listener, and shows again. Setters for
 * position, animation, shadow and tablet shrinking only take effect at the next init, so call them
 * before show() or reInit().
 */
package ru.zendavex.utill;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.wonder.dating.R;

import java.util.HashMap;
import java.util.Map;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;

public class LPPopupWindow extends PopupWindow {

    public static final int POPUP_WINDOW_TYPE_FULL_SCREEN = 0;
    public static final int POPUP_WINDOW_TYPE_WINDOW = 1;

    /**
     * Public Bundle whose contents outlive reInit, because the popup object itself is not
     * recreated.
     */
    public Bundle stateKeeper = new Bundle();
    private Activity context;
    private int layoutId;
    private int viewGroupId;
    private int windowType;
    private OnDismissListener onDismissListener;
    /**
     * Keyed by view id; values are an OnClickListener or a TextWatcher. A repeated id replaces the
     * earlier object. The map is re-applied to the freshly inflated views on every init.
     */
    private HashMap<Integer, Object> listeners = new HashMap<Integer, Object>();
    private onConfigurationChanged onConfigurationChangedListener;
    private onSaveState onSaveStateListener;
    private boolean reduceWindowSizeForTablets = true;
    private int animStyle = R.style.pop_animation;
    private int posX;
    private int posY;

    private String infoTag;

    /**
     * Defaults to showing the shadow on tablets only; when false, init sets a transparent
     * background.
     */
    private boolean showShadow = LPApplication.isTablet;

    /**
     * Leaves layoutId and viewGroupId at zero, and windowType at zero, which is
     * POPUP_WINDOW_TYPE_FULL_SCREEN.
     */
    public LPPopupWindow(Activity context) {
        this.context = context;
    }

    public LPPopupWindow(Activity context, int viewGroupId, int layoutId, int windowType, OnDismissListener onDismissListener) {
        super(context);

        this.context = context;
        this.viewGroupId = viewGroupId;
        this.layoutId = layoutId;
        this.windowType = windowType;
        this.onDismissListener = onDismissListener;

        // Registered with the base class so a normal dismiss fires it; the field copy lets reInit
        // restore it.
        super.setOnDismissListener(onDismissListener);
    }

    // listen onConfigurationChanged to reInit window view
    public void addOnConfigurationChangedListener(onConfigurationChanged value) {
        onConfigurationChangedListener = value;
    }

    // listen onSaveState to save states before reInit
    public void addOnSaveStateListener(onSaveState value) {
        onSaveStateListener = value;
    }

    public void addViewListener(int viewId, Object object) {
        listeners.put(viewId, object);
    }

    /**
     * Ids not present in the content view are skipped. A TextWatcher is attached only to an
     * EditText, and any other object type is ignored.
     */
    private void setListener(int viewId, Object object) {
        View view = getContentView().findViewById(viewId);

        if (view != null) {
            if (object instanceof View.OnClickListener) {
                view.setOnClickListener((View.OnClickListener) object);
            } else if (object instanceof TextWatcher && view instanceof EditText) {
                ((EditText) view).addTextChangedListener((TextWatcher) object);
            }
        }
    }

    private void init() {
        if (windowType == POPUP_WINDOW_TYPE_FULL_SCREEN) {
            int windowWidth = LPApplication.displayMetrics.widthPixels;
            // Starts from the display height and subtracts the status bar (on KitKat and later)
            // and the soft buttons bar. For example, 1920 - 72 - 144 gives 1704.
            int windowHeight = LPApplication.displayMetrics.heightPixels -
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication.getStatusBarHeightPopup(context) : 0) -
                    LPApplication.getSoftButtonsBarSizePort(UserHomeActivity.getInstance(), true);

            // On tablets, the size shrinks by the offset on each side. For example, a width of
            // 1200 with an offset of 100 becomes 1000.
            if (LPApplication.isTablet && reduceWindowSizeForTablets) {
                windowWidth -= 2 * LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_horizontal_offset);
                windowHeight -= 2 * LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_vertical_offset);
            }

            setWidth(windowWidth);
            setHeight(windowHeight);
        }

        LinearLayout container = (LinearLayout) context.findViewById(viewGroupId);
        // The container supplies layout params but the view is not attached to it; the popup owns
        // the view.
        View popupView = LayoutInflater.from(context).inflate(layoutId, container, false);
        setContentView(popupView);

        for (Integer viewId : listeners.keySet()) {
            setListener(viewId, listeners.get(viewId));
        }

        // Called after the listeners are attached, so the callback sees the new content view.
        if (onConfigurationChangedListener != null) {
            onConfigurationChangedListener.onConfigurationChanged();
        }

        this.setFocusable(true);

        if (!showShadow) {
            this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        this.setAnimationStyle(animStyle);
    }

    public void show() {
        // Prevents a second init and show while already visible.
        if (isShowing()) {
            return;
        }

        init();

        // Defers showing to a later pass of the current thread's looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != context) {
                        if (windowType == POPUP_WINDOW_TYPE_FULL_SCREEN) {
                            // Anchors to profile_root when the context is UserHomeActivity,
                            // otherwise to the activity content. The y offset of the status bar
                            // height places the full-screen popup just below the bar.
                            showAtLocation(context instanceof UserHomeActivity ?
                                    (View) UserHomeActivity.getInstance().findViewById(R.id.profile_root) : context.findViewById(android.R.id.content),
                                    LPApplication.isTablet ? Gravity.CENTER : Gravity.NO_GRAVITY, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication.getStatusBarHeightPopup(context) : 0);
                        } else {
                            // The windowed type uses the posX/posY set beforehand, with TOP
                            // gravity on tablets.
                            showAtLocation(context instanceof UserHomeActivity ?
                                    (View) UserHomeActivity.getInstance().findViewById(R.id.profile_root) : context.findViewById(android.R.id.content),
                                    LPApplication.isTablet ? Gravity.TOP : Gravity.NO_GRAVITY, posX, posY);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Logging failures are swallowed so nothing escapes the posted Runnable.
                    try {
                        Map<String, String> events = new HashMap<String, String>();
                        events.put("error", String.valueOf(e.toString()));
                        events.put("stack trace", LPApplication.getStackTraceAsString(e));
                        FlurryAgent.logEvent("POPUP SHOW", events);
                    } catch (Exception error) {
                    }
                }
            }
        });
    }

    public void reInit() {
        if (null != onSaveStateListener) {
            onSaveStateListener.onSaveState();
        }

        // Clearing the listener keeps this internal dismiss from reaching the caller as a real
        // close.
        setOnDismissListener(null);
        dismiss();
        setOnDismissListener(onDismissListener);

        // dismiss() has just cleared isShowing, so show() passes its guard and re-inflates.
        show();
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void setReduceWindowSize(boolean value) {
        this.reduceWindowSizeForTablets = value;
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public String getInfoTag() {
        return infoTag;
    }

    public void setInfoTag(String infoTag) {
        this.infoTag = infoTag;
    }

    public void setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
    }

    public interface onConfigurationChanged {
        void onConfigurationChanged();
    }

    public interface onSaveState {
        void onSaveState();
    }
}
