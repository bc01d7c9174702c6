package ru.zendavex.utill;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes, and how tall it is.
 */
public class SoftKeyboardUtil {

    public interface OnSoftKeyBoardHideListener {

        void onSoftKeyBoardVisibilityChanged(boolean visible, int keyboardHeight);
    }

    /**
     * Watches the layouts of the activity's window. The keyboard covers the part of the window
     * below its visible frame; the smallest such part seen is taken as the system bars, not a
     * keyboard. The listener hears of every change of that height.
     */
    public static void observeSoftKeyBoard(Activity activity, final OnSoftKeyBoardHideListener listener) {

        final View root = activity.getWindow().getDecorView();

        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private final Rect frame = new Rect();
            private int barsHeight = Integer.MAX_VALUE;
            private int lastHeight = -1;

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(frame);
                int covered = root.getHeight() - frame.bottom;
                barsHeight = Math.min(barsHeight, covered);
                int keyboardHeight = covered - barsHeight;

                if (keyboardHeight == lastHeight)
                    return;

                lastHeight = keyboardHeight;
                // anything lower than a tenth of the window is not a keyboard
                listener.onSoftKeyBoardVisibilityChanged(keyboardHeight > root.getHeight() / 10, keyboardHeight);
            }
        });
    }
}
