/*
 * Holds at most one observer in a static field and forwards each billing answer to it by posting a
 * callback on the observer's handler. The answer is therefore delivered on that handler's thread
 * rather than the caller's. An answer that arrives while no observer is registered is dropped.
 */
package com.larvalabs.photowall.billing;

import com.larvalabs.photowall.billing.BillingService.RequestPurchase;
import com.larvalabs.photowall.billing.Consts.PurchaseState;
import com.larvalabs.photowall.billing.Consts.ResponseCode;

/**
 * Passes the billing service's answers on to the registered observer, if any.
 */
public class ResponseHandler {

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        // A new registration replaces any earlier observer.
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        // Compared by identity, so a late unregister from an old observer leaves a newer one in
        // place.
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    public static synchronized void checkBillingSupportedResponse(final boolean supported) {
        // Copied to a final local so the posted callback uses the observer seen under the lock,
        // even if it is unregistered before the callback runs.
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onBillingSupported(supported);
                }
            });
        }
    }

    public static synchronized void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }

    public static synchronized void purchaseResponse(final PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
                }
            });
        }
    }
}
