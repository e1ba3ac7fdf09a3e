/*
 * Screen that sells the upgrade through in-app billing, or sends the user to the Market listing
 * when billing is unsupported. onCreate creates a BillingService and stores whether billing is
 * supported in mBillingSupported. The learn-more button reads that flag, and the observer's
 * onBillingSupported callback can overwrite it. The observer receives ResponseHandler callbacks
 * only between onStart and onStop, and the service is unbound in onDestroy. A PURCHASED state
 * saves the purchase in AppSettings, opens the welcome screen and closes this activity.
 */
package com.larvalabs.photowall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.larvalabs.Config;
import com.larvalabs.Util;
import com.larvalabs.photowall.billing.BillingService;
import com.larvalabs.photowall.billing.BillingService.RequestPurchase;
import com.larvalabs.photowall.billing.BillingService.RestoreTransactions;
import com.larvalabs.photowall.billing.Consts.PurchaseState;
import com.larvalabs.photowall.billing.Consts.ResponseCode;
import com.larvalabs.photowall.billing.PurchaseObserver;
import com.larvalabs.photowall.billing.ResponseHandler;

public class UpgradeActivity extends Activity {
    public static final String INAPP_CODE_UPGRADE = "upgrade";    
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 0;
    private static final int DIALOG_COULD_NOT_CONNECT_TO_MARKET = 1;
    public static final String TAG = "UpgradeActivity";
    private boolean mBillingSupported = true;
    private UpgradePurchaseObserver mUpgradePurchaseObserver;
    private Handler mHandler;
    private BillingService mBillingService;
    private GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A NullPointerException from analytics is only printed, so the screen still opens.
        try {
            tracker = GoogleAnalyticsTracker.getInstance();
            tracker.trackPageView("showUpgradeActivity");
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upgrade);

        // This must follow setContentView because findViewById searches the content that is
        // already set.
        attachListeners();

        // The service needs this activity as its context before it can bind or send any request.
        mBillingService = new BillingService();
        mBillingService.setContext(UpgradeActivity.this);
        mHandler = new Handler();
        mUpgradePurchaseObserver = new UpgradePurchaseObserver(mHandler);
        // mBillingSupported starts as true and takes this returned value. onBillingSupported may
        // change it again later.
        mBillingSupported = mBillingService.checkBillingSupported();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with unregister in onStop, so billing responses reach the
        // observer only while the screen is visible.
        ResponseHandler.register(mUpgradePurchaseObserver);

        // If the separate upgrade app is already installed, the user is shown the thank-you screen
        // and this screen closes.
        if (Util.appExists(getApplicationContext(), Config.UPGRADE_PKG_NAME, Config.UPGRADE_ACTIVITY_NAME)) {
            FacePaperService.openThankYou(getApplicationContext());
            finish();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mUpgradePurchaseObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service created in onCreate; this is the only unbind call.
        mBillingService.unbind();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    private void attachListeners() {
        View learnMoreBut = findViewById(R.id.learn_more);
        learnMoreBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This branch uses the latest billing-support value from onCreate or the observer.
                if (mBillingSupported) {
                    tracker.trackPageView("showInAppPurchase");
                    // A false return means the request could not be sent, so the cannot-connect
                    // dialog is shown.
                    if (!mBillingService.requestPurchase(INAPP_CODE_UPGRADE, null)) {
                        showDialog(DIALOG_COULD_NOT_CONNECT_TO_MARKET);
                    }
                } else {
                    tracker.trackPageView("showUpgradeAppInMarket");
                    // Without billing, the upgrade is offered through the Market listing instead.
                    FacePaperService.openUnlockAppInMarket(getApplicationContext());
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.dlg_billing_not_supported_title,
                        R.string.dlg_billing_not_supported_msg);
                break;
            case DIALOG_COULD_NOT_CONNECT_TO_MARKET:
                dialog = createDialog(R.string.dlg_billing_cannot_connect_title,
                        R.string.dlg_billing_cannot_connect_msg);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Builds an alert that cannot be dismissed with back. Its OK button has no listener, so it
     * only closes the dialog.
     */
    private Dialog createDialog(int titleId, int messageId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * An {@link com.larvalabs.photowall.billing.PurchaseObserver} is used to get callbacks when
     * Android Market sends messages to this application so that we can update
     * the UI.
     */
    public class UpgradePurchaseObserver extends PurchaseObserver {

        public UpgradePurchaseObserver(Handler handler) {
            // Passes the enclosing activity, so callbacks can update this screen.
            super(UpgradeActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Util.debug("supported: " + supported);

            // When support is false, a warning dialog is shown, and later clicks go to the Market
            // path.
            mBillingSupported = supported;
            if (!mBillingSupported) {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            AppSettings appSettings = new AppSettings(UpgradeActivity.this);

            // PURCHASED sets the in-app flag, shows the welcome screen and finishes. REFUNDED
            // clears the flag. CANCELED and any other state are only logged.
            if (purchaseState == PurchaseState.PURCHASED) {
                Util.debug("PURCHASED");
                appSettings.setInAppPurchase(true);
                FacePaperService.openWelcome(getApplicationContext());
                finish();
            } else if (purchaseState == PurchaseState.REFUNDED) {
                appSettings.setInAppPurchase(false);
                Util.debug("REFUNDED");
            } else if (purchaseState == PurchaseState.CANCELED) {
                Util.debug("CANCELED");
            } else {
                Util.debug("WHAAAAT? " + purchaseState);
            }
        }

        @Override
        public void onRequestPurchaseResponse(RequestPurchase request,
                ResponseCode responseCode) {
            Util.debug(request.mProductId + ": " + responseCode);
            // These checks only log; granting the upgrade relies on onPurchaseStateChange.
            if (responseCode == ResponseCode.RESULT_OK) {
                Util.debug("purchase was successfully sent to server");
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
                Util.debug("user canceled purchase");
            } else {
                Util.debug("purchase failed");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request,
                ResponseCode responseCode) {
            // These checks only log the outcome; no settings or UI change here.
            if (responseCode == ResponseCode.RESULT_OK) {
                Util.debug("completed RestoreTransactions request");

            } else {
                Util.debug("RestoreTransactions error: " + responseCode);
            }
        }
    }
}
