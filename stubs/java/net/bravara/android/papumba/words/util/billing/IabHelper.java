// Stand-in for the in-app billing helper (Google Play billing is not available here). It answers
// unpaid: setup succeeds, no purchase is owned, and every purchase flow ends as cancelled by the user.
package net.bravara.android.papumba.words.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every answer is posted to the main thread. Only recordPurchaseForTest makes the store own
 * something: queries then report it, and a purchase flow for it succeeds with the flow's payload.
 */
public class IabHelper {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = -1005;

    /** Developer payload by sku of every owned purchase; shared by all helpers, as a store is. */
    private static final Map<String, String> ownedPayloads = new HashMap<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean disposed;

    /** The key is not used: nothing is bought, so there is no signature to check. */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test only: the store owns sku, bought with the given developer payload. */
    public static void recordPurchaseForTest(String sku, String developerPayload) {
        synchronized (ownedPayloads) {
            ownedPayloads.put(sku, developerPayload);
        }
    }

    /** Test only: the store owns nothing again. */
    public static void clearPurchasesForTest() {
        synchronized (ownedPayloads) {
            ownedPayloads.clear();
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup done (billing stand-in)"));
            }
        });
    }

    /** Reports what is owned when the answer is delivered; product details are never queried. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory;
                synchronized (ownedPayloads) {
                    inventory = new Inventory(ownedPayloads);
                }
                listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory read (billing stand-in)"),
                        inventory);
            }
        });
    }

    /**
     * No store screen is opened. An sku a test recorded is bought, with extraData as its
     * payload; any other flow ends as cancelled by the user, with no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final IabResult result;
        final Purchase purchase;
        // Nothing checks that setup finished, unlike the Play billing sample's IabHelper, which
        // throws IllegalStateException.
        synchronized (ownedPayloads) {
            // An owned sku is bought again here, while Google Play answers 7, already owned.
            if (ownedPayloads.containsKey(sku)) {
                ownedPayloads.put(sku, extraData);
                result = new IabResult(RESULT_OK, "Purchase done (billing stand-in)");
                purchase = new Purchase(sku, extraData);
            } else {
                result = new IabResult(RESULT_USER_CANCELED, "Purchase cancelled (billing stand-in: nothing is sold)");
                purchase = null;
            }
        }
        // The listener is called without any activity result, while Play billing answers only
        // through handleActivityResult.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /** No store screen is ever started, so no activity result is the store's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Answers not delivered yet are dropped. */
    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    answer.run();
                }
            }
        });
    }
}
