// Stand-in for the in-app billing helper's product details (Google Play billing is not available here).
package net.bravara.android.papumba.words.util.billing;

/**
 * A product's store listing. The stand-in store has no catalogue, so Inventory never holds one and
 * PurchasesManager keeps its default prices; the class exists for the callers' types.
 */
public class SkuDetails {
    private final String price;
    private final String priceMicros;
    private final String priceCurrency;
    private final String title;

    SkuDetails(String price, String priceMicros, String priceCurrency, String title) {
        this.price = price;
        this.priceMicros = priceMicros;
        this.priceCurrency = priceCurrency;
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    /** The price in millionths, as a decimal integer string. */
    public String getPriceMicros() {
        return priceMicros;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public String getTitle() {
        return title;
    }
}
