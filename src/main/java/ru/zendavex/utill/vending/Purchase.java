package ru.zendavex.utill.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the user owns, from its signed data.
 */
public class Purchase {

    private final String mSku;
    private final String mToken;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return mSku;
    }

    /**
     * The token the server confirms the purchase with.
     */
    public String getToken() {
        return mToken;
    }
}
