// Stand-in for the Play Store's in-app billing v3 service (not served by any registry): a product catalogue, owned purchases, consume, and the purchase screen.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    private final Map<String, String> prices = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private boolean paid;
    private int orders;
    private String buyingSku, buyingPackage, buyingPayload;

    public synchronized void addProduct(String sku, String price) { prices.put(sku, price); }
    public synchronized void own(String sku) { owned.put(sku, purchase(sku, app().getPackageName(), "")); }
    public synchronized boolean isOwned(String sku) { return owned.containsKey(sku); }
    public void setPaid(boolean paid) { this.paid = paid; }

    public void install() {
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
    }

    public void answerPurchaseScreen(Activity activity) {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Intent data = new Intent();
        int result = Activity.RESULT_CANCELED;
        if (paid) {
            JSONObject p;
            synchronized (this) {
                p = purchase(buyingSku, buyingPackage, buyingPayload);
                owned.put(buyingSku, p);
            }
            data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", p.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
            result = Activity.RESULT_OK;
        } else {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        shadowOf(activity).callOnActivityResult(requestCode, result, data);
    }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private JSONObject purchase(String sku, String pkg, String payload) {
        return new JSONObject(Map.of("orderId", "GPA." + (++orders), "packageName", pkg, "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", payload,
                "purchaseToken", UUID.randomUUID().toString()));
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only the "inapp" type is answered OK here; the Play service also accepts "subs" where
        // subscriptions are supported, and this stub reports that type as BILLING_UNAVAILABLE.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Each detail carries only productId, type, price, title and description, with the SKU
            // as the title; the Play service also sends fields such as price_amount_micros and
            // price_currency_code.
            if (prices.containsKey(sku)) details.add(new JSONObject(Map.of("productId", sku, "type", type,
                    "price", prices.get(sku), "title", sku, "description", "")).toString());
        }
        Bundle b = response(OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!prices.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        if (owned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
        buyingSku = sku;
        buyingPackage = packageName;
        buyingPayload = developerPayload;
        Bundle b = response(OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app(), 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    /**
     * The continuationToken is ignored, and every owned purchase comes back in a single page, each
     * with an empty signature, where the Play service signs the purchase data.
     */
    @Override public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : owned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue().toString());
            signatures.add("");
        }
        Bundle b = response(OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().removeIf(p -> p.optString("purchaseToken").equals(purchaseToken)) ? OK : ITEM_NOT_OWNED;
    }
}
