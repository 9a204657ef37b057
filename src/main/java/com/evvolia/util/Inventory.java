/*
 * Both maps are package-private and filled by IabHelper; getters return null or false for an
 * unknown SKU, and each SKU holds one purchase.
 */
package com.evvolia.util;

import java.util.HashMap;
import java.util.Map;

// Owned purchases and product details, by SKU, as read by IabHelper.queryInventoryAsync.
public class Inventory {
    final Map<String, SkuDetails> details = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) { return details.get(sku); }
    public boolean hasPurchase(String sku) { return purchases.containsKey(sku); }
    public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
