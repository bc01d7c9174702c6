/*
 * Searches the server for locations whose name matches the text set through setNameSuggestion,
 * limited by the filter type given to the constructor. getLocationList calls the account service
 * synchronously with that type and name, checks the errno field, turns each array element into a
 * Location, and passes the list to onFinish as well as returning it. Failures go to onException,
 * carrying the server's errno or -1.
 */
package ru.zendavex.manager.location;

import android.util.Log;

import com.wonder.dating.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.location.Location;
import ru.zendavex.manager.IManagerLocationCallback;

/**
 * <p/>
 * Класс, описывающий логику работы с локациями
 */

public class LocationManager {

    private static final String TAG = LocationManager.class.getSimpleName();

    // тип локации - город
    public static final int TYPE_FILTER_CITY = 5;

    // тип локации - любая
    public static final int TYPE_FILTER_ANY = 9;

    /**
     * Only TYPE_FILTER_CITY and TYPE_FILTER_ANY are defined here; the constructor replaces this
     * default, and the value is passed as is to loadLocation.
     */
    private int filterType = TYPE_FILTER_ANY;

    private String nameSuggestion = "";

    public LocationManager(int filterType) {

        this.filterType = filterType;
    }

    /**
     * Ищем локации
     *
     * @return Возвращает список локаций
     */
    public ArrayList<Location> getLocationList(IManagerLocationCallback callback) {

        ArrayList<Location> locationList = new ArrayList<Location>();

        try {

            // Fewer than three characters returns an empty list with no request and no callback;
            // the name starts empty, so setNameSuggestion must run before a search.
            if (nameSuggestion.length() < 3) {

                return locationList;
            }

            LPResponse response = LPApplication.getInstance().getAccountService().loadLocation(filterType, nameSuggestion);

            JSONObject jsonRootObject = new JSONObject(response.strServerResponse);

            // проверяем ошибку
            int errno = jsonRootObject.optInt("errno");

            if (errno != 0) {

                // Keeps the service's error text but takes its code from the errno in the body.
                response =  new LPResponse(errno, response.strErr, response.strServerResponse);
                callback.onException(response);
                return locationList;
            }

            JSONArray jArrLocationList = jsonRootObject.optJSONArray("");

            // A missing array is treated as a network failure: code -1 with the
            // err_internet_failed string and the raw body attached.
            if (jArrLocationList == null) {

                if (callback != null) {

                    response = new LPResponse(-1, (LPApplication.getInstance()).getString(R.string.err_internet_failed), response.strServerResponse);

                    callback.onException(response);
                }

                return locationList;
            }

            int length = jArrLocationList.length();

            for (int i = 0; i < length; ++i) {

                locationList.add(new Location(jArrLocationList.getJSONObject(i)));
            }

            if (callback != null) {

                callback.onFinish(locationList);
            }

        } catch (Exception e) {

            // Exceptions from the service, from JSON parsing or from Location construction land
            // here; items added before the failure stay in the returned list.
            Log.e(TAG, "", e);

            LPResponse errResponse = new LPResponse(-1, (LPApplication.getInstance()).getString(R.string.err_internet_failed), null);
            callback.onException(errResponse);
        }

        return locationList;

    }

    public void setNameSuggestion(String nameSuggestion) {

        this.nameSuggestion = nameSuggestion;
    }
}
