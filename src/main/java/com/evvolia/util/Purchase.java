/*
 * Only package code can construct one; a missing productId or purchaseToken throws JSONException,
 * which IabHelper turns into an error result.
 */
package com.evvolia.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase parsed from the store's INAPP_PURCHASE_DATA JSON.
public class Purchase {
    private final String sku, token;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        token = o.getString("purchaseToken");
    }

    public String getSku() { return sku; }
    public String getToken() { return token; }
}
