/*
 * Supplies location suggestions to an autocomplete text field: the adapter shows a list of
 * locations, and its filter decides for each typed string whether to show fifteen built-in default
 * locations, a cached list fetched from LocationManager by the first three letters, or a fresh
 * fetch. The filter's background step picks a list and narrows it with Location.isFiltered. Its
 * UI-thread step then swaps the result into currentLocationList, which getCount, getItem and
 * getView read. The cache and the last long search are kept in fields across filter calls.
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

import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location;
import ru.zendavex.data.location.Region;
import ru.zendavex.manager.location.LocationManager;

public class WorldwideAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    /**
     * Built once in the constructor and never changed afterwards; it is the fallback list when
     * nothing is cached or the constraint is short.
     */
    private ArrayList<Location> defaultLocationList = new ArrayList<Location>();
    /**
     * Last result from the manager; null means nothing is cached, and it is reset to null on an
     * empty or null constraint.
     */
    private List<Location> searchedLocations;
    /**
     * The list the views read; only publishResults replaces it, and only with a non-empty result.
     */
    private List<Location> currentLocationList;
    LocationManager manager;
    /**
     * Last trimmed, lowercased search of three or more characters; its first three letters decide
     * whether the cache still applies.
     */
    private String prevSearchString = "";

    /**
     * Rows pair by index with defaultCitiesIds: column 0 is the country name and column 1 the city
     * name.
     */
    final private static String[][] defaultCitiesNames = new String[][] {{"Россия",
            "Москва"}, {"Россия", "Санкт-Петербург"}, {"Россия", "Екатеринбург"}, {"Россия",
            "Новосибирск"}, {"Россия", "Нижний Новгород"}, {"Россия", "Казань"}, {"Россия", "Самара"}, {"Россия", "Челябинск"}, {"Россия", "Омск"}, {
            "Россия", "Ростов-на-Дону"}, {"Россия", "Уфа"}, {"Россия", "Красноярск"}, {"Россия", "Пермь"}, {"Россия", "Волгоград"}, {"Россия", "Воронеж"}};
    /**
     * Each row holds country, region and city ids for the same-index row of names; the constructor
     * loops over this array's length, so the names array needs at least as many rows.
     */
    final private static int[][] defaultCitiesIds = new int[][]{
            new int[]{3159, 4312, 4400},
            new int[]{3159, 4925, 4962},
            new int[]{3159, 5080, 5106},
            new int[]{3159, 4528, 4549},
            new int[]{3159, 3563, 3612},
            new int[]{3159, 5246, 5269},
            new int[]{3159, 4891, 4917},
            new int[]{3159, 5507, 5539},
            new int[]{3159, 4561, 4580},
            new int[]{3159, 4800, 4848},
            new int[]{3159, 3296, 3345},
            new int[]{3159, 4105, 4149},
            new int[]{3159, 4689, 4720},
            new int[]{3159, 3468, 3472},
            new int[]{3159, 3529, 3538},
    };

    public WorldwideAutoCompleteAdapter(final Context context, int managerType) {
        mContext = context;
        currentLocationList = new ArrayList<Location>();
        manager = new LocationManager(managerType);
        for (int i = 0; i < defaultCitiesIds.length; i++) {
            Country country = new Country(defaultCitiesIds[i][0]);
            country.setName(defaultCitiesNames[i][0]);
            Region region = new Region(defaultCitiesIds[i][1]);
            region.setName(defaultCitiesNames[i][0]);
            City city = new City(defaultCitiesIds[i][2]);
            city.setName(defaultCitiesNames[i][1]);
            defaultLocationList.add(new Location(country, region, city));
        }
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
        // The position serves as the id, so ids change whenever the filter replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; the inflated layout must contain a TextView
        // with id text1.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_autocompletion, parent, false);
        }

        final Location location = getItem(position);
        ((TextView) convertView.findViewById(R.id.text1)).setText(location.toString());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults filterResults = new FilterResults();
                List<Location> currentList = new ArrayList<Location>();
                Log.v("TEST", "constraint:" + constraint + " " +
                        "prevSearchString:" + prevSearchString +
                        (searchedLocations!=null?
                                "searchedLocations:"+searchedLocations.size():
                                "searchedLocations null!"));
                if (constraint != null) {
                    // Trimmed and lowercased so that matching and the cache prefix ignore case and
                    // surrounding spaces.
                    final String search = constraint.toString().trim().toLowerCase();
                    // The manager is queried only when three or more are typed and the first three
                    // are not a prefix of the last remembered search, or when more than two are
                    // typed and nothing is cached. For example, "мос" after "моск" reuses the
                    // cache, while "мос" after "каз" or "казань" after "моск" fetches again.
                    if ((search.length() > 2 && !prevSearchString.startsWith(search.substring(0, 3)))
                    || (search.length() > 2 && searchedLocations == null)) {
                        // Only the three-letter prefix is sent, so one fetch covers every longer
                        // search that starts with it, and the loop below narrows the result.
                        manager.setNameSuggestion(search.substring(0,3));
                        searchedLocations = manager.getLocationList(null);
                        currentList = searchedLocations;
                    } else if (searchedLocations!=null && constraint.length()>1 && searchedLocations.size() > 0) {//проверяем не есть лы там есть сожержимое кэша
                        currentList = searchedLocations;
                    } else if (searchedLocations == null || constraint.length()<3) {
                        currentList = defaultLocationList;
                    }

                    // Clearing the cache makes the next three-letter input fetch again.
                    if (search.length()==0) {//возвращаем в начальное состояние при ввода
                        searchedLocations = null;
                    }
                    // Shorter inputs leave the remembered search unchanged, so deleting back to
                    // two letters and retyping the same prefix reuses the cache.
                    if (search.length()>2) {
                        prevSearchString = search;
                    }
                        // Проверка результата и фильтрация
                        List<Location> filteredLocationList = new ArrayList<Location>();
                        // Narrows the chosen list to the entries that isFiltered accepts; an empty
                        // search is passed through as well.
                        for (Location location : currentList) {
                            if (location.isFiltered(search)) {
                                filteredLocationList.add(location);
                            }
                        }
                        filterResults.values = filteredLocationList;
                        filterResults.count = filteredLocationList.size();
                } else {
                    // A null constraint clears the cache and returns empty results, which
                    // publishResults treats as no match.
                    searchedLocations = null;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // On zero results the old list stays in place, and views are told the data is
                // invalid instead of being emptied.
                if (results != null && results.count > 0) {
                    // The cast is unchecked: performFiltering stores a List<Location> in values
                    // whenever count is positive.
                    currentLocationList = (List<Location>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
    }
}
