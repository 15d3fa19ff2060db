/*
 * Stand-in for the channel in-app purchase SDK: the request for the purchases the user owns (paid, not consumed).
 */
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {

    private int priceType;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
