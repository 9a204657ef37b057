/*
 * Talks to the Play Store billing service over a bound binder interface, using API version 3 and
 * the "inapp" item type throughout. startSetup binds and fills the shared service field; the query
 * and consume methods copy that field and run their blocking binder calls on a new thread each
 * time, then post the listener call to the main thread. A purchase is two calls:
 * launchPurchaseFlow records a request code and listener, and the activity must then pass its
 * result into handleActivityResult, which reports exactly once. dispose unbinds and clears all
 * shared state.
 */
package com.evvolia.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

// Client of the Play Store's in-app billing v3 service: setup, inventory, purchase flow, consume.
public class IabHelper {
    private static final String TAG = "IabHelper", INAPP = "inapp", RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Billing response codes used here; IabResult treats only 0 as success.
     */
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ERROR = 6;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    /**
     * Application context taken from the activity; binding, unbinding and every package-name
     * lookup go through it.
     */
    private final Context context;
    /**
     * Handler on the main looper: the async methods post their listener calls here, so listeners
     * always run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean debug;
    /**
     * Non-null only after bindService has accepted the binding and before dispose, so dispose
     * unbinds only a binding that exists.
     */
    private ServiceConnection conn;
    /**
     * Null until onServiceConnected runs, and again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    /**
     * The pending purchase: the request code and listener stored by launchPurchaseFlow and matched
     * by handleActivityResult; a newer launch overwrites an older one.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * Keeps only the application context; the two string arguments are not stored.
     */
    public IabHelper(Activity activity, String gameID, String gameType) {
        context = activity.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) { debug = enable; }

    /**
     * Returns its argument, so a result can be logged and passed on in one expression.
     */
    private IabResult log(IabResult r) {
        if (debug) Log.d(TAG, r.toString());
        return r;
    }

    /**
     * The listener is called once: synchronously if the bind is refused, otherwise from
     * onServiceConnected on the main thread.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int rc;
                try {
                    // A thrown exception is folded into ERROR (6), so setup always reports a
                    // result instead of failing.
                    rc = service.isBillingSupported(3, context.getPackageName(), INAPP);
                } catch (Exception e) {
                    rc = ERROR;
                }
                listener.onIabSetupFinished(log(new IabResult(rc, rc == OK ? "Setup successful" : "Billing v3 not supported")));
            }

            public void onServiceDisconnected(ComponentName name) { service = null; }
        };
        // Naming the store's package makes the bind intent explicit, which newer Android versions
        // require for bindService.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            conn = null;
            listener.onIabSetupFinished(log(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable")));
        }
    }

    public void dispose() {
        if (conn != null) context.unbindService(conn);
        conn = null;
        service = null;
        purchaseListener = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        // Copied before the thread starts, so a disconnect that clears the field during the query
        // does not change the binder the thread uses.
        IInAppBillingService s = service;
        new Thread(() -> {
            Inventory inv = new Inventory();
            IabResult r;
            try {
                r = queryInventory(s, inv, querySkuDetails, moreSkus);
            } catch (Exception e) {
                r = new IabResult(ERROR, "Error refreshing inventory: " + e);
            }
            IabResult result = log(r);
            // The listener receives the Inventory even on failure, and it may then be partly
            // filled, for example purchases present but no details.
            main.post(() -> listener.onQueryInventoryFinished(result, inv));
        }).start();
    }

    /**
     * Reads owned purchases page by page, then details only when they were asked for, and returns
     * the first error code it meets. Example: page one returns a token, page two returns none, so
     * the loop runs twice and both pages land in the same map.
     */
    private IabResult queryInventory(IInAppBillingService s, Inventory inv, boolean details, List<String> skus) throws Exception {
        String pkg = context.getPackageName(), token = null;
        do {
            Bundle b = s.getPurchases(3, pkg, INAPP, token);
            if (b.getInt(RESPONSE_CODE) != OK) return new IabResult(b.getInt(RESPONSE_CODE), "Error querying owned items");
            for (String json : b.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                Purchase p = new Purchase(json);
                // Keyed by SKU, so a SKU seen again replaces the earlier entry.
                inv.purchases.put(p.getSku(), p);
            }
            token = b.getString("INAPP_CONTINUATION_TOKEN");
        } while (token != null);
        // Both a null and an empty SKU list skip the details call.
        if (details && skus != null && !skus.isEmpty()) {
            Bundle q = new Bundle();
            // Copied because the bundle accepts only an ArrayList.
            q.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
            Bundle b = s.getSkuDetails(3, pkg, INAPP, q);
            if (b.getInt(RESPONSE_CODE) != OK) return new IabResult(b.getInt(RESPONSE_CODE), "Error querying prices of items");
            for (String json : b.getStringArrayList("DETAILS_LIST")) {
                SkuDetails d = new SkuDetails(json);
                inv.details.put(d.sku, d);
            }
        }
        return new IabResult(OK, "Inventory refresh successful");
    }

    /**
     * Never throws: a remote failure becomes an ERROR result, so the multi-consume loop always
     * carries on to the next purchase.
     */
    private IabResult consume(IInAppBillingService s, Purchase p) {
        try {
            int rc = s.consumePurchase(3, context.getPackageName(), p.getToken());
            return log(new IabResult(rc, (rc == OK ? "Consumed " : "Error consuming ") + p.getSku()));
        } catch (Exception e) {
            return log(new IabResult(ERROR, "Error consuming " + p.getSku() + ": " + e));
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IInAppBillingService s = service;
        new Thread(() -> {
            IabResult r = consume(s, purchase);
            main.post(() -> listener.onConsumeFinished(purchase, r));
        }).start();
    }

    /**
     * Consumes one by one on a single thread; results line up index for index with the purchases
     * list.
     */
    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        IInAppBillingService s = service;
        new Thread(() -> {
            List<IabResult> results = new ArrayList<>();
            for (Purchase p : purchases) results.add(consume(s, p));
            main.post(() -> listener.onConsumeMultiFinished(purchases, results));
        }).start();
    }

    /**
     * Synchronous: a refused buy intent or a failed send reaches the listener immediately with a
     * null purchase. Otherwise the result arrives later through the activity and
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String itemType) {
        try {
            // The developer payload is passed as an empty string.
            Bundle b = service.getBuyIntent(3, context.getPackageName(), sku, itemType, "");
            int rc = b.getInt(RESPONSE_CODE);
            if (rc != OK) {
                listener.onIabPurchaseFinished(log(new IabResult(rc, "Unable to buy " + sku)), null);
                return;
            }
            // Stored before the store screen starts, so the result can be matched as soon as it
            // comes back.
            this.requestCode = requestCode;
            purchaseListener = listener;
            PendingIntent pi = b.getParcelable("BUY_INTENT");
            act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(log(new IabResult(ERROR, "Failed to start purchase of " + sku + ": " + e)), null);
        }
    }

    /**
     * Returns false for other request codes or when no purchase is pending, so the caller can
     * route the result elsewhere.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result with the same code is ignored.
        purchaseListener = null;
        // With data, its RESPONSE_CODE is used, defaulting to OK; without data, RESULT_OK becomes
        // ERROR and anything else USER_CANCELED.
        int rc = data != null ? data.getIntExtra(RESPONSE_CODE, OK) : resultCode == Activity.RESULT_OK ? ERROR : USER_CANCELED;
        // Example: data says 0 but the activity returned RESULT_CANCELED, so the result becomes
        // USER_CANCELED (1).
        if (rc == OK && resultCode != Activity.RESULT_OK) rc = USER_CANCELED;
        Purchase p = null;
        if (rc == OK) {
            try {
                // If the JSON is missing or malformed, rc becomes ERROR and the listener gets a
                // null purchase.
                p = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
            } catch (Exception e) {
                rc = ERROR;
            }
        }
        listener.onIabPurchaseFinished(log(new IabResult(rc, rc == OK ? "Purchase successful" : "Purchase failed")), p);
        return true;
    }
}
