package ru.zendavex.utill.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service describes it.
 */
public class SkuDetails {

    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final String mTitle;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * "subs" for a subscription, "inapp" for a one-off product.
     */
    public String getType() {
        return mType;
    }

    /**
     * Formatted with its currency, e.g. "$4.99".
     */
    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }
}
