/*
 * Looks up interest tags on the server for the text stored by setInterestSuggestion and turns them
 * into Interest objects. getInterestsList calls the account service synchronously, checks the
 * errno field, reads the "tags" array and reports the result both through the callback and as its
 * return value, so setInterestSuggestion has to be called first for any request to be made.
 */
package ru.zendavex.manager.interest;

import android.util.Log;

import com.wonder.dating.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Interest.Interest;
import ru.zendavex.data.LPResponse;
import ru.zendavex.manager.IManagerLocationCallback;

/**
 * <p/>
 * Класс, менинжер поиска интересов
 */
public class InterestManager {

    private static final String TAG = InterestManager.class.getSimpleName();

    /**
     * Starts empty, so a lookup made before setInterestSuggestion returns an empty list without
     * calling the server.
     */
    private String interestSuggestion = "";

    /**
     * Поиск все список интересов
     *
     * @return Возвращает список интересов
     */
    public ArrayList<Interest> getInterestsList(IManagerLocationCallback callback) {

        ArrayList<Interest> interestList = new ArrayList<Interest>();

        try {

            // Queries shorter than three characters return an empty list without a request and
            // without touching the callback; "ab" gives nothing, while "abc" goes to the server.
            if (interestSuggestion.length() < 3) {

                return interestList;
            }

            LPResponse response = LPApplication.getInstance().getAccountService().loadInterest(interestSuggestion);

            JSONObject jsonRootObject = new JSONObject(response.strServerResponse);

            // проверяем ошибку
            int errno = jsonRootObject.optInt("errno");

            if (errno != 0) {

                // Rebuilds the response so the callback receives the errno from the JSON body
                // together with the service's error text.
                response = new LPResponse(errno, response.strErr, response.strServerResponse);
                callback.onException(response);
                return interestList;
            }

            // Получаем tags
            JSONArray jArrInterestsList = jsonRootObject.optJSONArray("tags");

            // A body without a "tags" array is reported like a connection failure, with code -1
            // and the raw body attached.
            if (jArrInterestsList == null) {

                if (callback != null) {

                    response = new LPResponse(-1, (LPApplication.getInstance()).getString(R.string.err_internet_failed), response.strServerResponse);

                    callback.onException(response);
                }

                return interestList;
            }

            int length = jArrInterestsList.length();

            for (int i = 0; i < length; ++i) {

                interestList.add(new Interest(jArrInterestsList.getJSONObject(i)));
            }

            if (callback != null) {

                callback.onFinish(interestList);
            }

        } catch (Exception e) {

            // Any service, parsing or Interest construction exception ends here, and the returned
            // list keeps whatever items were added before the failure.
            Log.e(TAG, "", e);

            LPResponse errResponse = new LPResponse(-1, (LPApplication.getInstance()).getString(R.string.err_internet_failed), null);
            callback.onException(errResponse);
        }

        return interestList;
    }

    public void setInterestSuggestion(String interestSuggestion) {

        this.interestSuggestion = interestSuggestion;
    }
}
