// Stand-in of the Play Billing library for this project: an unpaid store on this device. It knows
// no products and no purchases, and a purchase flow ends without a purchase, unless a test gives
// it products (addProduct) or approves the next purchase flow with its own signing key.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public final class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** An owned purchase with its product type and the key that signs it again when it changes. */
    private static final class Owned {
        final String type;
        final PrivateKey signer;
        Purchase purchase;

        Owned(String type, PrivateKey signer, Purchase purchase) {
            this.type = type;
            this.signer = signer;
            this.purchase = purchase;
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, SkuDetails> products = new LinkedHashMap<>();
    /**
     * Purchases live only in this client object, so a new BillingClient starts with none; in Play
     * they belong to the user's account.
     */
    private final List<Owned> owned = new ArrayList<>();
    private final List<Owned> history = new ArrayList<>();
    private boolean connecting;
    private boolean ready;
    private PrivateKey approvedSigner;
    private int orders;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context; }

        /**
         * This does nothing, and every purchase this stub makes is already in the purchased state,
         * never pending.
         */
        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() { return new BillingClient(context, listener); }
    }

    /** Stand-in only: the store sells this product from now on. */
    public void addProduct(SkuDetails details) { products.put(details.getSku(), details); }

    /** Stand-in only: the next purchase flow ends with a purchase signed by signer (SHA1withRSA). */
    public void approveNextPurchase(PrivateKey signer) { approvedSigner = signer; }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener stateListener) {
        connecting = true;
        // The connection always succeeds and is never lost, and onBillingServiceDisconnected is
        // never called; Play calls it when the service drops.
        main.post(() -> {
            if (!connecting) return;
            connecting = false;
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    /**
     * In Play Billing a client can't be reused after this call, but here startConnection can
     * connect this one again.
     */
    public void endConnection() {
        connecting = false;
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails d = products.get(sku);
            if (d != null && d.getType().equals(params.type)) found.add(d);
        }
        BillingResult r = result();
        main.post(() -> l.onSkuDetailsResponse(r, ready(r) ? found : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result();
        SkuDetails d = params.skuDetails;
        if (d == null || !products.containsKey(d.getSku())) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available");
        }
        PrivateKey signer = approvedSigner;
        approvedSigner = null;
        main.post(() -> {
            if (signer == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            } else if (SkuType.INAPP.equals(d.getType()) && find(d.getSku()) != null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null);
            } else {
                listener.onPurchasesUpdated(ok(), Collections.singletonList(buy(d, params, signer)));
            }
        });
        return ok();
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        for (Owned o : owned) if (o.type.equals(type)) list.add(o.purchase);
        BillingResult r = result();
        main.post(() -> l.onQueryPurchasesResponse(r, ready(r) ? list : new ArrayList<>()));
    }

    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        for (Owned o : history) {
            if (o.type.equals(type)) list.add(record(o.purchase));
        }
        BillingResult r = result();
        main.post(() -> l.onPurchaseHistoryResponse(r, ready(r) ? list : null));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        BillingResult r = result();
        Owned o = ready(r) ? token(params.purchaseToken) : null;
        if (o != null) owned.remove(o);
        BillingResult answer = ready(r) && o == null ? notOwned() : r;
        main.post(() -> l.onConsumeResponse(answer, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        BillingResult r = result();
        Owned o = ready(r) ? token(params.purchaseToken) : null;
        // Unlike Play, a purchase that is never acknowledged is not refunded or revoked here; it
        // stays owned until it is consumed.
        if (o != null) o.purchase = acknowledged(o);
        BillingResult answer = ready(r) && o == null ? notOwned() : r;
        main.post(() -> l.onAcknowledgePurchaseResponse(answer));
    }

    private Purchase buy(SkuDetails d, BillingFlowParams params, PrivateKey signer) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orders))
                    .put("packageName", context.getPackageName())
                    .put("productId", d.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    .put("autoRenewing", SkuType.SUBS.equals(d.getType()))
                    .putOpt("obfuscatedAccountId", params.obfuscatedAccountId)
                    .putOpt("obfuscatedProfileId", params.obfuscatedProfileId);
            Owned o = new Owned(d.getType(), signer, sign(json, signer));
            owned.add(o);
            history.add(o);
            return o.purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase sign(JSONObject json, PrivateKey signer) {
        try {
            String text = json.toString();
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(signer);
            s.update(text.getBytes("UTF-8"));
            return new Purchase(text, Base64.getEncoder().encodeToString(s.sign()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Play signs a changed purchase again. */
    private static Purchase acknowledged(Owned o) {
        try {
            return sign(new JSONObject(o.purchase.getOriginalJson()).put("acknowledged", true), o.signer);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static PurchaseHistoryRecord record(Purchase p) {
        try {
            return new PurchaseHistoryRecord(p.getOriginalJson(), p.getSignature());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Owned find(String sku) {
        for (Owned o : owned) if (o.purchase.getSkus().contains(sku)) return o;
        return null;
    }

    private Owned token(String purchaseToken) {
        for (Owned o : owned) if (o.purchase.getPurchaseToken().equals(purchaseToken)) return o;
        return null;
    }

    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK, ""); }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }

    /** OK when connected, else SERVICE_DISCONNECTED. */
    private BillingResult result() {
        return ready ? ok() : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
    }

    private static boolean ready(BillingResult r) { return r.getResponseCode() == BillingResponseCode.OK; }
}
