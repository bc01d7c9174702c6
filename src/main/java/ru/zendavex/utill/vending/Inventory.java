package ru.zendavex.utill.vending;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned and the product details found by one query, by SKU.
 */
public class Inventory {

    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * null for a SKU the query did not find.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * null unless the user owns the SKU.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
