package ru.dordelia.fatesecrets.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of products and their
 * ownership. You can ask about the ownership of any of the items in
 * a given Inventory using {@link #getPurchase}. You can ask about SKU details using
 * {@link #getSkuDetails}
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU, so adding a second entry with the same SKU replaces the first.
     */
    Map skuMap = new HashMap();
    Map purchaseMap = new HashMap();

    Inventory() { }

    /**
     * Returns the listing details for an in-app product.
     * @param sku The sku of the item.
     * @return The listing details for the input sku if available, otherwise null.
     */
    public SkuDetails getSkuDetails(String sku) {
        return (SkuDetails) skuMap.get(sku);
    }
    
    /**
     * Returns purchase information for a given product, or null if there is no purchase.
     * @param sku The sku of the item.
     * @return The purchase information for the input sku if available, otherwise null.
     */
    public Purchase getPurchase(String sku) {
        return (Purchase) purchaseMap.get(sku);
    }

    /** Returns a list of all owned product IDs of the given item type. */
    List getAllOwnedSkus(String itemType) {
        List result = new ArrayList();
        for (Iterator it = purchaseMap.values().iterator(); it.hasNext();) {
            Purchase p = (Purchase) it.next();
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
