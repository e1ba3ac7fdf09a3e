package com.larvalabs.photowall.billing;

import android.content.Context;

import com.larvalabs.photowall.billing.Consts.PurchaseState;
import com.larvalabs.photowall.billing.Consts.ResponseCode;

/**
 * STAND-IN for the market's in-app billing service, which can't be had here. It reports billing
 * as supported and takes a purchase request, but always answers it as not bought: the request is
 * acknowledged and the item's state comes back CANCELED, so it never records a purchase.
 */
public class BillingService {

    public void setContext(Context context) {
        // No market service to bind to.
    }

    public boolean checkBillingSupported() {
        ResponseHandler.checkBillingSupportedResponse(true);
        return true;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        RequestPurchase request = new RequestPurchase(productId);
        ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_OK);
        ResponseHandler.purchaseResponse(PurchaseState.CANCELED, productId, 0, System.currentTimeMillis(), developerPayload);
        return true;
    }

    public void unbind() {
        // Nothing bound.
    }

    public class RequestPurchase {
        public final String mProductId;

        public RequestPurchase(String productId) {
            mProductId = productId;
        }
    }

    public class RestoreTransactions {
    }
}
