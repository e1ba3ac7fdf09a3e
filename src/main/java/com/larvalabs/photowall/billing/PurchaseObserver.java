package com.larvalabs.photowall.billing;

import android.app.Activity;
import android.os.Handler;

import com.larvalabs.photowall.billing.BillingService.RequestPurchase;
import com.larvalabs.photowall.billing.BillingService.RestoreTransactions;
import com.larvalabs.photowall.billing.Consts.PurchaseState;
import com.larvalabs.photowall.billing.Consts.ResponseCode;

/**
 * Gets the billing service's answers once registered with ResponseHandler. Each callback runs on
 * the handler given, so the activity can update its UI from it.
 */
public abstract class PurchaseObserver {

    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

    void post(Runnable callback) {
        mHandler.post(callback);
    }
}
