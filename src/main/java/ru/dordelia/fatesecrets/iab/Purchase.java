/*
 * Parses the purchase JSON once in the constructor and keeps the raw string as the receipt. The
 * order id, product id and token stored beside it are sent with a paid command, and the product id
 * keys sentPurchases.
 */
package ru.dordelia.fatesecrets.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase of a product, read from the store's JSON. The original JSON is the receipt that
 * the backend checks.
 */
public class Purchase {
    String itemType;
    String orderId;
    String sku;
    String token;
    String originalJson;

    /**
     * optString returns an empty string for a missing key, so only malformed JSON throws, and the
     * signature is not stored.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
    }

    public String getItemType() { return itemType; }
    public String getOrderId() { return orderId; }
    public String getSku() { return sku; }
    public String getToken() { return token; }
    public String getOriginalJson() { return originalJson; }
}
