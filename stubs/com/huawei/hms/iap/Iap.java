/*
 * Stand-in for the channel in-app purchase SDK's entry point. It also holds the user's purchases
 * for every client: a purchase page is unpaid (the user cancels) unless a test's own call to
 * setNextPurchasePaid says the next one is paid. Owned purchases are those paid and not consumed.
 */
package com.huawei.hms.iap;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class Iap {

    /** One paid purchase: its data JSON, the signature over it, its token and price type. */
    static final class Purchase {
        final String data;
        final String signature;
        final String token;
        final int priceType;

        Purchase(String data, String signature, String token, int priceType) {
            this.data = data;
            this.signature = signature;
            this.token = token;
            this.priceType = priceType;
        }
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextPurchasePaid;

    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }

    /** Test control: whether the next purchase page ends paid (true) or cancelled. */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    /** Takes the paid flag for one purchase page; the page after it is unpaid again. */
    static synchronized boolean takeNextPurchasePaid() {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        return paid;
    }

    /** Records a paid purchase of the product, carrying the payload, and returns it. */
    static synchronized Purchase pay(String productId, int priceType, String developerPayload) throws Exception {
        String token = UUID.randomUUID().toString();
        JSONObject data = new JSONObject();
        data.put("productId", productId);
        data.put("developerPayload", developerPayload == null ? "" : developerPayload);
        data.put("purchaseToken", token);
        data.put("purchaseState", 0);
        data.put("purchaseTime", System.currentTimeMillis());
        String text = data.toString();
        // The signature is only a Base64 SHA-256 digest of the data text, not the key-based
        // signature the real payment service gives, so checking it against a public key will not
        // pass.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        Purchase purchase = new Purchase(text, Base64.getEncoder().encodeToString(digest), token, priceType);
        owned.add(purchase);
        return purchase;
    }

    static synchronized List<Purchase> owned(int priceType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.priceType == priceType) {
                list.add(purchase);
            }
        }
        return list;
    }

    /** Removes the owned purchase with this token; null when none is owned. */
    static synchronized Purchase consume(String token) {
        for (Purchase purchase : owned) {
            if (purchase.token.equals(token)) {
                owned.remove(purchase);
                return purchase;
            }
        }
        return null;
    }
}
