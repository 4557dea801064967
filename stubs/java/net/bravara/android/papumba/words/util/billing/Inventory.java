// Stand-in for the in-app billing helper's inventory (Google Play billing is not available here).
package net.bravara.android.papumba.words.util.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query reports: the purchases recorded by tests (none otherwise) and no product details.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory(Map<String, String> payloadBySku) {
        for (Map.Entry<String, String> entry : payloadBySku.entrySet()) {
            purchases.put(entry.getKey(), new Purchase(entry.getKey(), entry.getValue()));
        }
    }

    /** Always null: the stand-in store has no catalogue of prices and titles. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
