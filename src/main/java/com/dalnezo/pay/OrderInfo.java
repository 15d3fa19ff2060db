/*
 * Mutable bean for one order, with a getter and setter per field and no logic of its own. Gson
 * maps each field name to the JSON key of the same name, so renaming a field changes the JSON it
 * reads and writes. Fields absent from parsed JSON keep their defaults: null for the strings and 0
 * for price and both status ints. By default Gson also leaves null strings out of the JSON it
 * writes.
 */
package com.dalnezo.pay;

/**
 * One game order, as the game hands it to the pay API and as a game_order_record row holds it.
 * Serialized with gson, so the field names are its JSON keys.
 */
public class OrderInfo {

    private String cpOrderId;
    private String productId;
    private String productCode;
    private int price;
    /** The purchase data JSON of a paid order. */
    private String extData;
    private int rewardStatus;
    private int payStatus;

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public int getRewardStatus() {
        return rewardStatus;
    }

    public void setRewardStatus(int rewardStatus) {
        this.rewardStatus = rewardStatus;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }
}
