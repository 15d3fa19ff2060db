/*
 * Exercises in-app payment end to end under Robolectric. BridgeService and HuaweiPayApiImpl open a
 * purchase page, the page's result is fed back, and the order's state is checked in three places:
 * the local order_status table, the purchases Iap still reports as owned, and the backend's
 * gameOrder answers. Iap.setNextPurchasePaid decides whether the page comes back paid. Callback
 * outcomes are collected as strings in got, and helper methods poll until the asynchronous steps
 * finish.
 */
package com.dalnezo.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalnezo.backend.BackendServer;
import com.dalnezo.start.TestBackend;
import com.dalnezo.common.utils.HttpUtils;
import com.dalnezo.common.utils.SettingSp;
import com.dalnezo.sdk.mgr.OrderManager;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.meltaro.bridge.BridgeService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Pay through BridgeService (PayApiV2Impl) and HuaweiPayApiImpl, with the backend stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Values of the status column that the asserts expect at each stage: pending after onPay,
     * reported after a paid result, consumed after send-ok, and failed on cancel or error.
     */
    static final int PENDING = 0, REPORTED = 2, CONSUMED = 4, FAILED = 5;
    /**
     * One backend for the whole class, started before all tests and stopped after them.
     */
    static BackendServer backend;
    final BridgeService bridge = new BridgeService();
    final List<String> got = new CopyOnWriteArrayList<>();
    final PayCallback payCb = (code, msg) -> got.add(code + " " + msg);
    /**
     * Records a success as ok plus the order id, and a failure as code, message and order id, with
     * null when no order is handed back.
     */
    final PayResultCallback resCb = new PayResultCallback() {
        @Override
        public void success(OrderInfo order) {
            got.add("ok " + order.getCpOrderId());
        }

        @Override
        public void fail(int code, String msg, OrderInfo order) {
            got.add(code + " " + msg + " " + (order == null ? null : order.getCpOrderId()));
        }
    };
    Activity act;
    SQLiteDatabase statusDb;

    @BeforeClass
    public static void up() throws Exception {
        backend = TestBackend.startOwn();
    }

    @AfterClass
    public static void down() {
        backend.stop();
    }

    @Before
    public void login() {
        // Logs in as app1/u1 before each test. These match the appId and userId that server()
        // sends, and they undo the uid that failedReportCreateAndResultBranches clears.
        SettingSp.getInstance().setStringValue("user_info_app_id", "app1");
        SettingSp.getInstance().setStringValue("user_info_uid", "u1");
        act = Robolectric.setupActivity(Activity.class);
        // Opens the database through PayApiV2Impl's own helper class, so status() reads the table
        // the bridge writes.
        statusDb = new PayApiV2Impl.OrderStatusDb(act).getReadableDatabase();
    }

    static String id() {
        // nanoTime gives each order a distinct id, so rows and backend orders from earlier tests
        // do not collide with it.
        return "o" + System.nanoTime();
    }

    static OrderInfo order(String id) {
        OrderInfo order = new OrderInfo();
        order.setCpOrderId(id);
        order.setProductCode("gems");
        return order;
    }

    static void until(BooleanSupplier done) throws Exception {
        // Polls up to 250 times, 20 ms apart (about 5 s), then asserts and idles the main looper
        // so results posted there are delivered.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    int status(String id) {
        try (Cursor c = statusDb.rawQuery("select status from order_status where order_id=?", new String[]{id})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** The result of the purchase page the last onPay opened (its Intent carries the outcome). */
    Intent page() {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        // 6666 is the request code the page is started with, and the one onPayResult is given
        // back.
        assertEquals(6666, started.requestCode);
        return started.intent;
    }

    /** Pays an order through the bridge and delivers the page's result. */
    void pay(String id, boolean paid) throws Exception {
        Iap.setNextPurchasePaid(paid);
        bridge.onPay(act, order(id), payCb);
        assertEquals(PENDING, status(id));
        bridge.onPayResult(act, 6666, Activity.RESULT_OK, page(), resCb);
    }

    static String owned() {
        StringBuilder data = new StringBuilder();
        // The data is read as soon as the listener is registered, so the string is filled only if
        // the success listener runs inside addOnSuccessListener.
        Iap.getIapClient(null).obtainOwnedPurchases(new OwnedPurchasesReq())
                .addOnSuccessListener(r -> data.append(r.getInAppPurchaseDataList()));
        return data.toString();
    }

    static JSONObject server(String path, String billNo) throws Exception {
        LinkedBlockingQueue<Object> answer = new LinkedBlockingQueue<>();
        // JSONObject.put with a null value removes the key, so unrewarded() sends no billNo at
        // all.
        JSONObject body = new JSONObject().put("appId", "app1").put("userId", "u1").put("billNo", billNo);
        HttpUtils.sendPost("https://payapi.example/game/hwApkGamerApi/v1/gameOrder/" + path, body, new HttpUtils.HttpJsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                answer.add(result);
            }

            @Override
            public void onFail(String error) {
                // A failed request still answers, with an empty object; only a timeout after 5 s
                // returns null.
                answer.add(new JSONObject());
            }
        });
        return (JSONObject) answer.poll(5, TimeUnit.SECONDS);
    }

    static boolean unrewarded(String id) throws Exception {
        // True while the backend still lists the order among those paid but not yet rewarded.
        return server("queryMissOrder", null).getJSONArray("orders").toString().contains(id);
    }

    @Test
    public void payChecksOrderNoThenNetwork() {
        // An order without a cp order id fails first. The active network is then removed, so the
        // second, valid order fails on the network check and shows a toast, which appears only
        // after the looper runs.
        bridge.onPay(act, new OrderInfo(), payCb);
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        bridge.onPay(act, order(id()), payCb);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("500 Order No. cannot be empty", "500 网络连接异常"), got);
        assertEquals("购买失败，网络连接不稳定或信号不好！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidPageIsCancelled() throws Exception {
        String id = id();
        pay(id, false);
        // An unpaid page comes back as code 60000 for that order, and the row turns FAILED.
        assertEquals(List.of("60000 取消购买 " + id), got);
        assertEquals(FAILED, status(id));
        assertFalse(owned().contains(id));
    }

    @Test
    public void paidOrderIsReportedThenSendOkRewardsAndConsumes() throws Exception {
        String id = id();
        pay(id, true);
        until(() -> got.contains("ok " + id));
        assertEquals(REPORTED, status(id));
        // After the report the purchase is still owned and the backend still lists it as
        // unrewarded; both clear only after onPaySendOk.
        assertTrue(owned().contains(id) && unrewarded(id));
        bridge.onPaySendOk(act, id);
        until(() -> status(id) == CONSUMED);
        assertFalse(owned().contains(id));
        // The backend's list may update after consumption, so it is polled for up to 1 s.
        for (int i = 0; i < 50 && unrewarded(id); i++) Thread.sleep(20);
        assertFalse(unrewarded(id));
    }

    @Test
    public void queryMissOrderConsumesOwnedAndHandsBackUnrewarded() throws Exception {
        String rewardDue = id(), noResult = id(), later = id();
        pay(rewardDue, true);
        until(() -> got.contains("ok " + rewardDue));
        Iap.setNextPurchasePaid(true);
        // noResult gets a page that is opened but whose result is never delivered, so the backend
        // answers errcode 20010 for it until the query runs.
        bridge.onPay(act, order(noResult), payCb);
        page();
        assertEquals(20010, server("queryOrderStatus", noResult).getInt("errcode"));
        // Clear any earlier run's 60 s window (the limit is static).
        java.lang.reflect.Field last = PayApiV2Impl.class.getDeclaredField("lastMissQueryTime");
        last.setAccessible(true);
        last.set(null, 0L);
        List<String> miss = new CopyOnWriteArrayList<>();
        PayQueryMissOrderListener listener = order -> miss.add(order.getCpOrderId());
        // The query hands rewardDue back to the listener and consumes both owned purchases;
        // afterwards the backend reports tradeStatus 0000 for noResult.
        bridge.onQueryMissOrder(act, listener);
        until(() -> miss.contains(rewardDue) && !owned().contains(rewardDue) && !owned().contains(noResult));
        assertEquals("0000", server("queryOrderStatus", noResult).getString("tradeStatus"));
        assertEquals(CONSUMED, status(rewardDue));

        // Within 60 s a call does nothing.
        Iap.setNextPurchasePaid(true);
        // A third paid order is left owned. The second query falls inside the window, so it only
        // logs and returns, and the order stays owned.
        bridge.onPay(act, order(later), payCb);
        page();
        miss.clear();
        bridge.onQueryMissOrder(act, listener);
        assertTrue(ShadowLog.getLogsForTag("C7SDK@PayApiV2Impl").stream().anyMatch(l -> l.msg.contains("60秒内仅一次")));
        Thread.sleep(200);
        assertTrue(miss.isEmpty() && owned().contains(later));
    }

    @Test
    public void huaweiPayApiKeepsOrderUntilConsumed() throws Exception {
        HuaweiPayApiImpl api = new HuaweiPayApiImpl();
        api.initialize(act);
        String id = id();
        Iap.setNextPurchasePaid(true);
        api.onPay(act, order(id), payCb);
        // HuaweiPayApiImpl keeps its orders in OrderManager: pay status 0 after onPay, 1 after a
        // paid result with the purchase data in extData, and removed after onPaySendOk.
        assertEquals(0, OrderManager.getInstance().getOrder(id).getPayStatus());
        api.onPayResult(act, 6666, Activity.RESULT_OK, page(), resCb);
        assertEquals(List.of("ok " + id), got);
        OrderInfo kept = OrderManager.getInstance().getOrder(id);
        assertEquals(1, kept.getPayStatus());
        assertTrue(owned().contains(kept.getExtData()));
        api.onPaySendOk(act, id);
        assertNull(OrderManager.getInstance().getOrder(id));
        assertFalse(owned().contains(id));

        String cancelled = id();
        // No setNextPurchasePaid call here; the test expects this page to come back cancelled and
        // the order to be dropped.
        api.onPay(act, order(cancelled), payCb);
        api.onPayResult(act, 6666, Activity.RESULT_OK, page(), resCb);
        assertEquals("60000 取消购买 " + cancelled, got.get(1));
        assertNull(OrderManager.getInstance().getOrder(cancelled));
    }

    @Test
    public void failedReportCreateAndResultBranches() throws Exception {
        // A report the server refuses (no user) fails 503 and marks the order FAILED.
        String id = id();
        Iap.setNextPurchasePaid(true);
        bridge.onPay(act, order(id), payCb);
        // Cleared after onPay but before the result, so the backend refuses the report. @Before
        // sets the uid again for the next test.
        SettingSp.getInstance().setStringValue("user_info_uid", "");
        bridge.onPayResult(act, 6666, Activity.RESULT_OK, page(), resCb);
        until(() -> !got.isEmpty());
        assertEquals("503 订单上报失败：appId and userId required " + id, got.get(0));
        assertEquals(FAILED, status(id));

        // No product: the page cannot be created.
        String noProduct = id();
        OrderInfo order = order(noProduct);
        order.setProductCode(null);
        bridge.onPay(act, order, payCb);
        // A null product code fails at once with -1 and still leaves a FAILED row.
        assertEquals("-1 支付失败: product id is empty", got.get(1));
        assertEquals(FAILED, status(noProduct));

        // Null data answers 500 with the first order's id, as asserted; an unknown request code
        // answers 500 with no order.
        bridge.onPayResult(act, 6666, Activity.RESULT_OK, null, resCb);
        bridge.onPayResult(act, 1234, Activity.RESULT_OK, new Intent(), resCb);
        assertEquals(List.of("500 data is null " + id, "500 requestCode is null null"), got.subList(2, 4));
    }
}
