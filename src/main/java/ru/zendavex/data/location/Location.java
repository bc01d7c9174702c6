/*
 * Holds a country, region and city and builds a display line from whichever of them are set.
 * Instances come from empty defaults, from given parts, or from a server JSON object whose code
 * fields decide how deep the location goes. toString shows a city or else a region, followed by
 * the country, or a localized "not set" string when the location is flagged as default. isFiltered
 * matches a case-insensitive prefix of that same line.
 */
package ru.zendavex.data.location;

import com.wonder.dating.R;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

public class Location {
    private Country country;
    private Region region;
    private City city;

    /**
     * True only after the no-arg constructor, or when all three parts are null, or when all three
     * have id 0. toString then ignores the parts. The setters never change it.
     */
    private boolean isDefaultRegion = false;

    public Location() {
        country = new Country(0);
        region = new Region(0);
        city = new City(0);
        isDefaultRegion = true;
    }

    public Location(Country country, Region region, City city) {
        this.country = country;
        this.region = region;
        this.city = city;
        // Mixed cases, such as a country with id 0 and a null region, leave the flag false.
        if ((country == null && region == null && city == null) || (country != null && country.id == 0 && region != null && region.id == 0 && city != null && city.id == 0))
            isDefaultRegion = true;
    }

    public Location(JSONObject jsonLocation) {
        // In the JSON, "code" holds the id of the deepest level present. Example: code_country 7,
        // code_region 0 and code 50 give country 7 and region 50, with city left null.
        if (jsonLocation.optInt("code_country", 0) != 0) {
            // правило: если код страны есть - значит это минимум регион
            if (jsonLocation.optInt("code_region", 0) != 0) {   // если указан регион
                country = new Country(jsonLocation.optInt("code_country", 0));
                region = new Region(jsonLocation.optInt("code_region", 0));
                city = new City(jsonLocation.optInt("code", 0));

                country.setName(jsonLocation.optString("name_country", ""));
                region.setName(jsonLocation.optString("name_region", ""));
                city.setName(jsonLocation.optString("name", ""));
            } else {        // если только регион
                country = new Country(jsonLocation.optInt("code_country", 0));
                region = new Region(jsonLocation.optInt("code", 0));

                country.setName(jsonLocation.optString("name_country", ""));
                region.setName(jsonLocation.optString("name", ""));
            }
        } else { // если нет кода страны - значит только страна
            // With no country code the object is read as a country alone, so region and city stay
            // null.
            country = new Country(jsonLocation.optInt("code", 0));
            country.setName(jsonLocation.optString("name", ""));
        }
    }

    public boolean isFiltered(String strFilter) {
        // A filter longer than the display line cannot match, and an empty filter matches
        // everything. Each toString call builds the string anew.
        if (toString().length() < strFilter.length())
            return false;

        return (toString().substring(0, strFilter.length()).compareToIgnoreCase(strFilter) == 0);
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    @Override
    /**
     * формирует и возвращает строчка локации из названия страны, региона и города
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(50);

        if (isDefaultRegion) {
            sb.append(LPApplication.getInstance().getString(R.string.str_location_not_set));
        } else {
            // add city
            if (city != null && city.id != 0) {
                sb.append(city.getName());
            }
            // add region (if city not set)
            if ((city == null || city.id == 0) && region != null && region.id != 0) {
                sb.append(region.getName());
            }

            // add country
            if (country != null && country.id != 0) {
                // The separator is added only when something comes before it, so a country alone
                // gives just its name.
                sb.append(sb.length() > 0 ? ", " : "").append(country.getName());
            }
        }
        return sb.toString();
    }
}
