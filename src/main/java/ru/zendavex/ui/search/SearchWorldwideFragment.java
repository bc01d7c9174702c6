/*
 * Lets the user pick a location from an autocomplete field and stores its city, region and country
 * in the "searchData" preferences under keys of the form "<prefix>_<login>_<field>". Picking a
 * suggestion copies the Location's parts into public fields, saves them, and closes the screen
 * through the host activity's back handling. setSearchPrefix has to be called before a pick is
 * saved, because the prefix begins every key.
 */
package ru.zendavex.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wonder.dating.R;

import ru.zendavex.adapter.WorldwideAutoCompleteAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.view.DelayAutoCompleteTextView;

public class SearchWorldwideFragment extends BaseFragment{

    /**
     * Set from the picked Location and kept after saving, so the owner can read the last choice.
     */
    public City city = null;
    public Country country = null;
    public Region region = null;

    private User user;

    private DelayAutoCompleteTextView worldwideAutoCompleteView;
    public String locationText = null;

    private String searchPrefix;

    private SharedPreferences preference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        super.onCreateView(layoutinflater, viewgroup, bundle);

        root = layoutinflater.inflate(R.layout.search_worldwide_fragment, null);

        user = LPApplication.getInstance().getAccountService().getUser();

        worldwideAutoCompleteView = (DelayAutoCompleteTextView) root.findViewById(R.id.worldwide_auto_complete);

        preference = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE);

        worldwideAutoCompleteView.setAdapter(new WorldwideAutoCompleteAdapter(getActivity(), 9));
        worldwideAutoCompleteView.setLoadingIndicator(
                (ProgressBar) root.findViewById(R.id.progress_bar));
        worldwideAutoCompleteView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                        // The flag is cleared at the end, so repeated picks are ignored until it
                        // is set again elsewhere.
                        if (isAllowItemClick()) {
                            Location loc = (Location) adapterview.getItemAtPosition(i);
                            // The field text is read before performCompletion runs and is saved as
                            // the display text of the location.
                            locationText = worldwideAutoCompleteView.getText().toString();
                            city = loc.getCity();
                            region = loc.getRegion();
                            country = loc.getCountry();

                            saveWorldwideLocation();

                            // Back navigation closes this screen, and the steps below still run
                            // afterward on the same fragment.
                            UserHomeActivity.getInstance().onBackPressed();

                            worldwideAutoCompleteView.performCompletion();

                            LPApplication.getInstance().hideSoftKeyboard(getActivity(), 0);
                            root.requestFocus();
                            setAllowItemClick(false);
                        }
                    }
                });

        worldwideAutoCompleteView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An editor action only clears the click flag; returning false leaves the default
                // handling of the action in place.
                if (isAllowItemClick()) {
                    setAllowItemClick(false);
                }
                return false;
            }
        });

        return root;
    }

    public void saveWorldwideLocation() {

        SharedPreferences.Editor editor = preference.edit();
        String prefix = searchPrefix;
        String userLogin = user.login;

        // A missing part is stored as id 0 and an empty name; a pick with only a country, for
        // example, writes citiID 0 and citiName "".
        editor.putInt(prefix + "_" + userLogin + "_citiID", city != null ? city.id : 0);
        editor.putInt(prefix + "_" + userLogin + "_regionID", region != null ? region.id : 0);
        editor.putInt(prefix + "_" + userLogin + "_countryID", country != null ? country.id : 0);

        editor.putString(prefix + "_" + userLogin + "_citiName", city != null ? city.getName() : "");
        editor.putString(prefix + "_" + userLogin + "_regionName", region != null ? region.getName() : "");
        editor.putString(prefix + "_" + userLogin + "_countryName", country != null ? country.getName() : "");

        editor.putString(prefix + "_" + userLogin + "_locationText", locationText == null ? "" : locationText);

        // Written as true on every save, whichever parts are present.
        editor.putBoolean(prefix + "_" + userLogin + "_location_defined", true);

        // apply updates the preferences in memory at once and writes them to disk in the
        // background.
        editor.apply();
    }

    @Override
    public String getActionBarTitle() {
        // Stays null when the fragment is detached, since getString needs an attached activity.
        String result = null;
        
        if (getActivity() != null) {
            result = getString(R.string.err_country_not_selected); 
        }
        
        return result;
    }

    @Override
    public void onBackEvent() {
        super.onBackEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void cleanUp() {
    }

    public void setSearchPrefix(String search_prefix) {
        this.searchPrefix = search_prefix;
    }
}
