/*
 * Autocomplete adapter for interests. Its filter runs on the Filter's worker thread, asks the
 * InterestManager to search for the trimmed text, and returns searchedInterests as soon as
 * getInterestsList returns. That list holds whatever onFinish or onException stored by then, or
 * else the empty list set just before the call. publishResults then swaps it into
 * currentInterestList on the main thread. Text shorter than three characters gives empty results.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.data.Interest.Interest;
import ru.zendavex.data.LPResponse;
import ru.zendavex.manager.IManagerLocationCallback;
import ru.zendavex.manager.interest.InterestManager;

/**
 * Interest suggestions for the typed text (three characters or more), found by InterestManager.
 */
public class InterestAutoCompleteAdapter extends BaseAdapter implements Filterable, IManagerLocationCallback {
    private static final String TAG = InterestAutoCompleteAdapter.class.getSimpleName();

    private final Context mContext;
    /**
     * One manager is kept and reused for every search.
     */
    private final InterestManager manager = new InterestManager();
    /**
     * The list the dropdown shows; only publishResults replaces it.
     */
    private List<Interest> currentInterestList = new ArrayList<Interest>();
    /**
     * Written by performFiltering and by both manager callbacks.
     */
    private List<Interest> searchedInterests = new ArrayList<Interest>();

    public InterestAutoCompleteAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return currentInterestList.size();
    }

    @Override
    public Interest getItem(int position) {
        return currentInterestList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items have no id of their own, so the position is used.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_autocompletion, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text1)).setText(getItem(position).getName());
        return convertView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFinish(ArrayList<?> list) {
        // The list is cast without checks, assuming the manager delivers Interest objects.
        searchedInterests = (List<Interest>) list;
    }

    @Override
    public void onException(LPResponse response) {
        Log.e(TAG, "interest search failed: " + response.strErr);
        // A failed search leaves an empty list, so no suggestions are shown.
        searchedInterests = new ArrayList<Interest>();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint counts as empty and whitespace is trimmed: " ab " becomes
                // "ab", which is too short to search.
                String search = constraint != null ? constraint.toString().trim() : "";
                if (search.length() < 3) {
                    // An empty result has null values and count 0, which publishResults turns into
                    // an empty list.
                    return results;
                }
                searchedInterests = new ArrayList<Interest>();
                manager.setInterestSuggestion(search);
                manager.getInterestsList(InterestAutoCompleteAdapter.this);
                results.values = searchedInterests;
                results.count = searchedInterests.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                currentInterestList = results.values != null ? (List<Interest>) results.values : new ArrayList<Interest>();
                // With no results the adapter is invalidated rather than changed.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Puts the chosen interest's name into the text field.
                return ((Interest) resultValue).getName();
            }
        };
    }
}
