/*
 * Answers each billing call from two static tables shared by all instances, sellable SKUs and
 * owned purchases, both guarded by the one lock on sellable. Each result is posted to the main
 * looper through finish, which also frees the single operation slot that startAsync takes.
 */
package ru.dordelia.fatesecrets.iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the bridge to the store's billing service: the members the app calls. It answers
 * unpaid: nothing is owned and every purchase flow fails with BILLING_UNAVAILABLE, unless a test's
 * own call to allowPurchase lets it sell that SKU once. Results arrive on the main thread, as the
 * store's do; a second operation started before the first has answered is refused.
 */
public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** SKUs that a test has allowed to be sold once each. */
    private static final Set<String> sellable = new HashSet<>();
    /** The store's record of bought and not yet consumed purchases, by SKU. */
    private static final Map<String, Purchase> owned = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private boolean asyncInProgress = false;

    public IabHelper(Context context) {
        packageName = context.getPackageName();
    }

    /** For tests only: lets the store sell this SKU once. */
    public static void allowPurchase(String sku) {
        synchronized (sellable) {
            sellable.add(sku);
        }
    }

    /**
     * Always reports success, without binding to any billing service as the real helper does.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        handler.post(() -> listener.onSetupFinished(new IabResult(0, "Setup successful.")));
    }

    public void queryInventoryAsync(final List<String> skus, final OnQueryInventoryFinishedListener listener) {
        startAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        synchronized (sellable) {
            for (String sku : skus) {
                if (owned.containsKey(sku))
                    inventory.addPurchase(owned.get(sku));
            }
        }
        finish(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory));
    }

    /**
     * The activity and requestCode are ignored: no store screen is started, and the result goes
     * straight to the listener rather than through handleActivityResult as in the real helper.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String extraData) {
        startAsync("launchPurchaseFlow");
        Purchase purchase = null;
        synchronized (sellable) {
            if (sellable.remove(sku)) {
                try {
                    JSONObject json = new JSONObject()
                            .put("orderId", "GPA." + UUID.randomUUID())
                            .put("packageName", packageName)
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", extraData)
                            .put("purchaseToken", UUID.randomUUID().toString());
                    purchase = new Purchase(ITEM_TYPE_INAPP, json.toString(), "");
                    owned.put(sku, purchase);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        final Purchase bought = purchase;
        finish(() -> listener.onPurchaseFinished(bought, bought != null ? new IabResult(0, "Success")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable")));
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        startAsync("consume");
        final List<IabResult> results = new ArrayList<>();
        synchronized (sellable) {
            for (Purchase purchase : purchases) {
                boolean consumed = owned.remove(purchase.getSku()) != null;
                results.add(new IabResult(consumed ? 0 : 8, consumed ? "Successful consume" : "Item not owned"));
            }
        }
        finish(() -> listener.onConsumeMultiFinished(purchases, results));
    }

    private void startAsync(String operation) {
        if (asyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation is in progress.");
        asyncInProgress = true;
    }

    private void finish(final Runnable answer) {
        handler.post(() -> {
            asyncInProgress = false;
            answer.run();
        });
    }
}
