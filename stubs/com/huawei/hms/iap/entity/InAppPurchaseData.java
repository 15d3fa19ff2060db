/*
 * Stand-in for the channel in-app purchase SDK: one purchase's data, read from its JSON text.
 */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only payload, token and state are read; the SDK's class also gives the product id, time, price
 * and more.
 */
public class InAppPurchaseData {

    private final String developerPayload;
    private final String purchaseToken;
    private final int purchaseState;

    public InAppPurchaseData(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("no purchase data");
        }
        JSONObject data = new JSONObject(json);
        developerPayload = data.optString("developerPayload", "");
        purchaseToken = data.optString("purchaseToken", "");
        purchaseState = data.getInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
