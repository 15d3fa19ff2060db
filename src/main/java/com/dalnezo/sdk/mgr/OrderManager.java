/*
 * Stores, reads and updates game orders through a DBHelper that open() must create first. Every
 * other method uses that helper, so calling one before open throws a NullPointerException. All
 * methods synchronize on the singleton, so reads, writes and the swap of the helper in open never
 * interleave. saveOrder writes the full row once; the update methods then overwrite only the
 * columns they name, and getOrder maps a row back to an OrderInfo.
 */
package com.dalnezo.sdk.mgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalnezo.common.utils.DBHelper;
import com.dalnezo.pay.OrderInfo;

/**
 * The game orders kept on the device, one game_order_record row each, keyed by cpOrderId.
 */
public final class OrderManager {

    private static final String TABLE = "game_order_record";
    /**
     * Lookups, updates and deletes all select by cpOrderId, with the id passed as a selection
     * argument.
     */
    private static final String WHERE_ORDER = "cpOrderId=?";
    private static final OrderManager instance = new OrderManager();

    private DBHelper dbHelper;

    private OrderManager() {
    }

    public static OrderManager getInstance() {
        return instance;
    }

    /** Opens the order store; the other methods need it. */
    public synchronized void open(Context context) {
        // Uses the application context so the helper does not keep an Activity alive, and keeps
        // whatever DBHelper.open() returns.
        dbHelper = new DBHelper(context.getApplicationContext()).open();
    }

    /** The stored order, or null. */
    public synchronized OrderInfo getOrder(String cpOrderId) {
        Cursor cursor = dbHelper.findOne(false, TABLE, null, WHERE_ORDER, new String[]{cpOrderId}, null, null, null, "1");
        try {
            // A null cursor and zero rows both mean not found, and the caller gets null rather
            // than an empty OrderInfo.
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            OrderInfo order = new OrderInfo();
            // getColumnIndexOrThrow throws IllegalArgumentException when the table lacks a column,
            // rather than returning -1.
            order.setCpOrderId(cursor.getString(cursor.getColumnIndexOrThrow("cpOrderId")));
            order.setProductId(cursor.getString(cursor.getColumnIndexOrThrow("productId")));
            order.setProductCode(cursor.getString(cursor.getColumnIndexOrThrow("productCode")));
            order.setPrice(cursor.getInt(cursor.getColumnIndexOrThrow("price")));
            order.setExtData(cursor.getString(cursor.getColumnIndexOrThrow("extData")));
            order.setRewardStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rewardStatus")));
            order.setPayStatus(cursor.getInt(cursor.getColumnIndexOrThrow("payStatus")));
            return order;
        } finally {
            // Closed on every path, including the early null return and a throwing column lookup.
            if (cursor != null) cursor.close();
        }
    }

    /** False when the order id is already stored. */
    public synchronized boolean saveOrder(OrderInfo order) {
        ContentValues values = new ContentValues();
        values.put("cpOrderId", order.getCpOrderId());
        values.put("productId", order.getProductId());
        values.put("productCode", order.getProductCode());
        values.put("price", order.getPrice());
        values.put("extData", order.getExtData());
        values.put("rewardStatus", order.getRewardStatus());
        values.put("payStatus", order.getPayStatus());
        // addTime is set only here, as a decimal string of epoch milliseconds; no update method
        // changes it.
        values.put("addTime", String.valueOf(System.currentTimeMillis()));
        // Any row id other than -1 counts as success.
        return dbHelper.insert(TABLE, values) != -1L;
    }

    public synchronized boolean deleteOrder(String cpOrderId) {
        // Returns what the helper reports; deleting an id that is not stored changes no row.
        return dbHelper.delete(TABLE, WHERE_ORDER, new String[]{cpOrderId});
    }

    /** Stores the purchase data of a paid order with its pay status. */
    public synchronized boolean updatePurchaseData(String cpOrderId, String purchaseData, int payStatus) {
        ContentValues values = new ContentValues();
        // Replaces the extData written by saveOrder with the purchase data and sets payStatus in
        // the same update.
        values.put("extData", purchaseData);
        values.put("payStatus", payStatus);
        return dbHelper.update(TABLE, values, WHERE_ORDER, new String[]{cpOrderId});
    }

    public synchronized boolean savePurchaseData(String cpOrderId, String purchaseData) {
        ContentValues values = new ContentValues();
        // Same as updatePurchaseData, but payStatus keeps its stored value.
        values.put("extData", purchaseData);
        return dbHelper.update(TABLE, values, WHERE_ORDER, new String[]{cpOrderId});
    }

    public synchronized boolean setRewardStatus(String cpOrderId, int rewardStatus) {
        ContentValues values = new ContentValues();
        // Only rewardStatus changes, so the pay status and purchase data set earlier stay.
        values.put("rewardStatus", rewardStatus);
        return dbHelper.update(TABLE, values, WHERE_ORDER, new String[]{cpOrderId});
    }
}
