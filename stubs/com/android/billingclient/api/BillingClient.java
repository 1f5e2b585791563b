// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing, not served). It
// answers as an unpaid store: it connects, it knows a small catalogue of its own (two in-app
// products and two subscriptions with tagged offers), the account owns no purchases, and a billing
// flow ends with USER_CANCELED, as a store that takes no payment would. Only a test's own call
// changes that: testPayFlows(true) makes billing flows end paid, testAddUnfinishedPurchase gives
// the account an unfinished purchase, testReset restores the unpaid store. Queries, consume and
// acknowledge answer on the calling thread; the end of a billing flow is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class BillingClient {
    private static final List<ProductDetails> CATALOGUE = Arrays.asList(
        new ProductDetails("coins_100", ProductType.INAPP, "100 Coins", "A handful of coins",
            new ProductDetails.OneTimePurchaseOfferDetails(990_000L, "USD"), null),
        new ProductDetails("coins_550", ProductType.INAPP, "550 Coins", "A bag of coins",
            new ProductDetails.OneTimePurchaseOfferDetails(4_990_000L, "USD"), null),
        new ProductDetails("vip", ProductType.SUBS, "VIP", "VIP membership", null, Arrays.asList(
            new ProductDetails.SubscriptionOfferDetails("vip:monthly", Arrays.asList("vip_monthly"),
                new ProductDetails.PricingPhase(0L, "USD", "P1W"),
                new ProductDetails.PricingPhase(2_990_000L, "USD", "P1M")),
            new ProductDetails.SubscriptionOfferDetails("vip:yearly", Arrays.asList("vip_yearly"),
                new ProductDetails.PricingPhase(24_990_000L, "USD", "P1Y")))),
        new ProductDetails("vip_plus", ProductType.SUBS, "VIP Plus", "VIP membership with extras", null, Arrays.asList(
            new ProductDetails.SubscriptionOfferDetails("vip_plus:monthly", Arrays.asList("vip_plus_monthly"),
                new ProductDetails.PricingPhase(4_990_000L, "USD", "P1M")))));

    /** The account's purchases that are not consumed, each with its product type. */
    private static final List<Owned> OWNED = new ArrayList<>();
    private static volatile boolean payFlows;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; Play Billing's builder keeps it, and its build throws when the
     * context is null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: billing flows launched from now on end paid (true) or cancelled (false). */
    public static void testPayFlows(boolean paid) {
        payFlows = paid;
    }

    /** Test hook: the account gets a purchase that is neither consumed nor acknowledged. */
    public static Purchase testAddUnfinishedPurchase(String productType, String productId, @Nullable String obfuscatedAccountId) {
        return addPurchase(productType, productId, obfuscatedAccountId);
    }

    /** Test hook: back to the unpaid store, with no purchases. */
    public static void testReset() {
        payFlows = false;
        synchronized (OWNED) {
            OWNED.clear();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Sets the client ready and calls onBillingSetupFinished with OK on the calling thread before
     * returning, so the connection never fails and onBillingServiceDisconnected is never called;
     * Play Billing instead binds to the Play Store service and reports the setup result later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = find(product.productId, product.productType);
            if (details != null) found.add(details);
        }
        responseListener.onProductDetailsResponse(connectedResult(), ready ? found : new ArrayList<>());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (OWNED) {
            for (Owned owned : OWNED) {
                if (owned.type.equals(params.productType)) found.add(owned.purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(connectedResult(), ready ? found : new ArrayList<>());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return connectedResult();
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails product = find(item.productDetails.getProductId(), item.productDetails.getProductType());
        if (product == null) return result(BillingResponseCode.ITEM_UNAVAILABLE, "The product is not in the catalogue");
        String type = product.getProductType();
        if (ProductType.SUBS.equals(type) && !hasOffer(product, item.offerToken)) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "A subscription needs one of its offer tokens");
        }
        if (ProductType.INAPP.equals(type) && owned(product.getProductId())) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "The product is owned and not consumed");
        }
        boolean paid = payFlows;
        // The activity is never used and no purchase screen appears, whereas Play Billing opens
        // its purchase dialog over that activity.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase was not paid"), null);
                return;
            }
            // The old subscription is removed as soon as a paid flow ends, whatever replacement
            // mode was set.
            if (params.subscriptionUpdateParams != null) remove(params.subscriptionUpdateParams.oldPurchaseToken);
            Purchase purchase = addPurchase(type, product.getProductId(), params.obfuscatedAccountId);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Owned owned = ready ? remove(params.purchaseToken) : null;
        responseListener.onConsumeResponse(owned != null ? result(BillingResponseCode.OK, "")
            : result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase"), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Owned owned = ready ? ownedByToken(params.purchaseToken) : null;
        if (owned == null) {
            responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase"));
            return;
        }
        try {
            JSONObject json = new JSONObject(owned.purchase.getOriginalJson()).put("acknowledged", true);
            owned.purchase = new Purchase(json.toString(), owned.purchase.getSignature());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }

    private BillingResult connectedResult() {
        return ready ? result(BillingResponseCode.OK, "")
            : result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    @Nullable
    private static ProductDetails find(String productId, String productType) {
        for (ProductDetails details : CATALOGUE) {
            if (details.getProductId().equals(productId) && details.getProductType().equals(productType)) return details;
        }
        return null;
    }

    private static boolean hasOffer(ProductDetails product, @Nullable String offerToken) {
        for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
            if (offer.getOfferToken().equals(offerToken)) return true;
        }
        return false;
    }

    private static boolean owned(String productId) {
        synchronized (OWNED) {
            for (Owned owned : OWNED) {
                if (owned.purchase.getProducts().contains(productId)) return true;
            }
        }
        return false;
    }

    @Nullable
    private static Owned ownedByToken(String purchaseToken) {
        synchronized (OWNED) {
            for (Owned owned : OWNED) {
                if (owned.purchase.getPurchaseToken().equals(purchaseToken)) return owned;
            }
        }
        return null;
    }

    @Nullable
    private static Owned remove(String purchaseToken) {
        Owned owned = ownedByToken(purchaseToken);
        synchronized (OWNED) {
            OWNED.remove(owned);
        }
        return owned;
    }

    private static Purchase addPurchase(String productType, String productId, @Nullable String obfuscatedAccountId) {
        try {
            JSONObject json = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("acknowledged", false)
                .put("autoRenewing", ProductType.SUBS.equals(productType));
            if (obfuscatedAccountId != null) json.put("obfuscatedAccountId", obfuscatedAccountId);
            // Every purchase made here has an empty signature and the PURCHASED state, whereas
            // Play Billing signs each purchase and can also deliver pending ones.
            Purchase purchase = new Purchase(json.toString(), "");
            synchronized (OWNED) {
                OWNED.add(new Owned(productType, purchase));
            }
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Owned {
        final String type;
        Purchase purchase;

        Owned(String type, Purchase purchase) {
            this.type = type;
            this.purchase = purchase;
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates");
            return new BillingClient(listener);
        }
    }

    /**
     * Only seven of Play Billing's response codes are defined here; codes such as
     * BILLING_UNAVAILABLE, SERVICE_UNAVAILABLE, ERROR and NETWORK_ERROR are absent.
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
