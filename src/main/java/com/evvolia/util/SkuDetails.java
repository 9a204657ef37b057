/*
 * Package-private constructor and sku key, filled by IabHelper; a missing productId or price
 * throws JSONException.
 */
package com.evvolia.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details parsed from one DETAILS_LIST JSON entry.
public class SkuDetails {
    final String sku;
    private final String price;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.getString("price");
    }

    public String getPrice() { return price; }
}
