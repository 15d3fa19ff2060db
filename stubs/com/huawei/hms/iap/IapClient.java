/*
 * Stand-in for the channel in-app purchase SDK's client. The purchase page it hands out is an
 * Intent that already carries the page's outcome as its extras (see IapClientHelper), so the
 * page's result Intent is the same Intent. Every Task it returns is already complete.
 */
package com.huawei.hms.iap;

import android.content.Intent;
import android.text.TextUtils;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

public class IapClient {

    /** The action of the purchase page Intent (our own name). */
    public static final String ACTION_PURCHASE = "com.huawei.hms.iap.stub.PURCHASE";

    /**
     * Only the consumable type is defined here; the SDK also has non-consumable and subscription
     * types.
     */
    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
    }

    IapClient() {
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        if (TextUtils.isEmpty(req.getProductId())) {
            return Task.forException(new IapApiException(OrderStatusCode.ORDER_STATE_FAILED, "product id is empty"));
        }
        Intent page = new Intent(ACTION_PURCHASE);
        // Unlike the SDK, the payment is recorded when the page is asked for, before anyone opens
        // it, so the purchase is already owned even if the page is never started.
        if (Iap.takeNextPurchasePaid()) {
            Iap.Purchase purchase;
            try {
                purchase = Iap.pay(req.getProductId(), req.getPriceType(), req.getDeveloperPayload());
            } catch (Exception e) {
                return Task.forException(new IapApiException(OrderStatusCode.ORDER_STATE_FAILED, e.getMessage()));
            }
            page.putExtra(IapClientHelper.EXTRA_RETURN_CODE, OrderStatusCode.ORDER_STATE_SUCCESS);
            page.putExtra(IapClientHelper.EXTRA_PURCHASE_DATA, purchase.data);
            page.putExtra(IapClientHelper.EXTRA_SIGNATURE, purchase.signature);
        } else {
            page.putExtra(IapClientHelper.EXTRA_RETURN_CODE, OrderStatusCode.ORDER_STATE_CANCEL);
            page.putExtra(IapClientHelper.EXTRA_ERR_MSG, "user cancelled");
        }
        return Task.forResult(new PurchaseIntentResult(new Status(OrderStatusCode.ORDER_STATE_SUCCESS, "purchase page", page)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(IapClientHelper.parseRespCodeFromIntent(data),
                data.getStringExtra(IapClientHelper.EXTRA_PURCHASE_DATA),
                data.getStringExtra(IapClientHelper.EXTRA_SIGNATURE),
                data.getStringExtra(IapClientHelper.EXTRA_ERR_MSG));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        for (Iap.Purchase purchase : Iap.owned(req.getPriceType())) {
            data.add(purchase.data);
            signatures.add(purchase.signature);
        }
        return Task.forResult(new OwnedPurchasesResult(data, signatures));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        if (req.getPurchaseToken() == null || Iap.consume(req.getPurchaseToken()) == null) {
            return Task.forException(new IapApiException(OrderStatusCode.ORDER_STATE_FAILED, "purchase not owned"));
        }
        return Task.forResult(new ConsumeOwnedPurchaseResult());
    }
}
