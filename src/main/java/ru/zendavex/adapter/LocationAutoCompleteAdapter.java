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

import ru.zendavex.data.LPResponse;
import ru.zendavex.data.location.Location;
import ru.zendavex.manager.IManagerLocationCallback;
import ru.zendavex.manager.location.LocationManager;

/**
 * Location suggestions of one filter type (LocationManager.TYPE_FILTER_*). As in
 * WorldwideAutoCompleteAdapter, the server is asked with the first three typed characters and
 * longer input is narrowed locally with Location.isFiltered.
 */
public class LocationAutoCompleteAdapter extends BaseAdapter implements Filterable, IManagerLocationCallback {
    private static final String TAG = LocationAutoCompleteAdapter.class.getSimpleName();

    private final Context mContext;
    private final LocationManager manager;
    private List<Location> currentLocationList = new ArrayList<Location>();
    private List<Location> searchedLocations = new ArrayList<Location>();
    private String prevSearchString = "";

    public LocationAutoCompleteAdapter(Context context, int managerType) {
        mContext = context;
        manager = new LocationManager(managerType);
    }

    @Override
    public int getCount() {
        return currentLocationList.size();
    }

    @Override
    public Location getItem(int position) {
        return currentLocationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_autocompletion, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text1)).setText(getItem(position).toString());
        return convertView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFinish(ArrayList<?> list) {
        searchedLocations = (List<Location>) list;
    }

    @Override
    public void onException(LPResponse response) {
        Log.e(TAG, "location search failed: " + response.strErr);
        searchedLocations = new ArrayList<Location>();
        // a failed search is asked again next time
        prevSearchString = "";
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                String search = constraint != null ? constraint.toString().trim().toLowerCase() : "";
                if (search.length() < 3) {
                    return results;
                }
                String prefix = search.substring(0, 3);
                if (!prefix.equals(prevSearchString)) {
                    prevSearchString = prefix;
                    manager.setNameSuggestion(prefix);
                    manager.getLocationList(LocationAutoCompleteAdapter.this);
                }
                List<Location> filtered = new ArrayList<Location>();
                for (Location location : searchedLocations) {
                    if (location.isFiltered(search)) {
                        filtered.add(location);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                currentLocationList = results.values != null ? (List<Location>) results.values : new ArrayList<Location>();
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
