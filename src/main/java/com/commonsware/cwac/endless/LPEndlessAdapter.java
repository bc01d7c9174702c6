package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a list adapter and adds a pending row while more data may come. The pending row sits at
 * the end, or at the top while fromTop is set. When the list asks for that row,
 * cacheInBackground() runs on a background thread and its result tells whether to keep
 * appending; then appendCachedData() runs on the main thread.
 */
public abstract class LPEndlessAdapter extends BaseAdapter {
    /** Set by a pull-to-refresh load. */
    public final AtomicBoolean fromPull = new AtomicBoolean(false);
    /** Set until the first load has been appended. */
    public final AtomicBoolean is1stCall = new AtomicBoolean(true);
    /** Set when a load was started by the user rather than by scrolling. */
    public final AtomicBoolean manualUpdate = new AtomicBoolean(false);

    private final AtomicBoolean keepOnAppending = new AtomicBoolean(true);
    private final AtomicBoolean fromTop = new AtomicBoolean(false);
    private final Context context;
    private final ListAdapter wrapped;
    private final int pendingResource;
    private View pendingView;
    // where the pending row of the running load sits; fromTop may change while it runs
    private boolean pendingAtTop;

    public LPEndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        this.context = context;
        this.wrapped = wrapped;
        this.pendingResource = pendingResource;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Loads the next data off the main thread; returns whether more may follow. */
    protected abstract boolean cacheInBackground();

    /** Moves the loaded data into the wrapped adapter, on the main thread. */
    protected abstract void appendCachedData();

    /** Called on the main thread before a load starts. */
    protected void prepareAppendTask() {
    }

    /** Called on the main thread after a load has been appended. */
    protected void cleanUpAppendTask() {
    }

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    public ListAdapter getAdapter() {
        return wrapped;
    }

    public void setFromTop(boolean fromTop) {
        this.fromTop.set(fromTop);
    }

    public boolean getFromTop() {
        return fromTop.get();
    }

    public void setKeepOnAppending(boolean keep) {
        boolean same = keep == keepOnAppending.get();
        keepOnAppending.set(keep);
        if (!same) {
            notifyDataSetChanged();
        }
    }

    public void restartAppending() {
        setKeepOnAppending(true);
    }

    /** Drops the pending row of the finished load and refreshes the list. */
    public void onDataReady() {
        pendingView = null;
        notifyDataSetChanged();
    }

    protected View getPendingView(ViewGroup parent) {
        return LayoutInflater.from(context).inflate(pendingResource, parent, false);
    }

    private boolean pendingTop() {
        return pendingView != null ? pendingAtTop : fromTop.get();
    }

    private boolean isPending(int position) {
        return keepOnAppending.get() && (pendingTop() ? position == 0 : position >= wrapped.getCount());
    }

    private int wrappedPosition(int position) {
        return keepOnAppending.get() && pendingTop() ? position - 1 : position;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending.get() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : wrapped.getItem(wrappedPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : wrapped.getItemId(wrappedPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(wrappedPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && wrapped.isEnabled(wrappedPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isPending(position)) {
            if (pendingView == null) {
                pendingAtTop = fromTop.get();
                pendingView = getPendingView(parent);
                new AppendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return pendingView;
        }
        return wrapped.getView(wrappedPosition(position), convertView, parent);
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            prepareAppendTask();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return cacheInBackground();
        }

        @Override
        protected void onPostExecute(Boolean keep) {
            setKeepOnAppending(keep);
            appendCachedData();
            cleanUpAppendTask();
            onDataReady();
        }
    }
}
