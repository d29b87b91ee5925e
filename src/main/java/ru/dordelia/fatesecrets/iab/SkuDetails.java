/*
 * Parses one product listing from its JSON text, keeping the raw text for toString and the item
 * type as given. Missing keys become empty strings through optString, and malformed JSON makes the
 * constructor throw JSONException.
 */
package ru.dordelia.fatesecrets.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemType;
    String json;
    String sku;
    String type;
    String price;
    String title;
    String description;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(this.json);
        // The productId value becomes the key under which Inventory stores these details.
        this.sku = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getSku() { return sku; }
    public String getPrice() { return price; }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
