// Stand-in for the in-app billing helper's purchase record (Google Play billing is not available here).
package net.bravara.android.papumba.words.util.billing;

/**
 * A purchase the stand-in store reports: only ever one that a test recorded with
 * IabHelper.recordPurchaseForTest.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOrderId() {
        // Made from the sku, not issued by Google Play.
        return "stand-in-" + sku;
    }

    /** 0: purchased. */
    public int getPurchaseState() {
        return 0;
    }
}
