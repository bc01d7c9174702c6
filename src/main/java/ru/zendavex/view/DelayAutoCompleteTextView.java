package ru.zendavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * Filters only after typing has paused for a moment, so the server-backed adapters are not asked
 * on every key, and shows the loading indicator while a filtering is pending.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {
    private static final int FILTER_DELAY_MS = 750;

    private ProgressBar loadingIndicator;
    private CharSequence pendingText;
    private int pendingKeyCode;
    private final Runnable filter = new Runnable() {
        @Override
        public void run() {
            DelayAutoCompleteTextView.super.performFiltering(pendingText, pendingKeyCode);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        loadingIndicator = progressBar;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        pendingText = text;
        pendingKeyCode = keyCode;
        removeCallbacks(filter);
        postDelayed(filter, FILTER_DELAY_MS);
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
