/*
 * STAND-IN for the in-app billing helper, which talks to Google Play's billing service on a
 * device; that service can't be had here. The setup answers that billing is supported (unless a
 * test's own call to setBillingSupported(false) says otherwise). A purchase
 * answers unpaid (the user cancelled), unless a test's own call to setPurchasesPaid(true) has made
 * purchases paid; then it answers with a purchase made now.
 */
package ch.solvitra.android.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static boolean purchasesPaid = false;
    private static boolean billingSupported = true;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context) {
    }

    /** For tests only: makes the purchases that follow paid (true) or unpaid (false). */
    public static void setPurchasesPaid(boolean paid) {
        purchasesPaid = paid;
    }

    /** For tests only: makes the setups that follow answer that billing is (not) supported. */
    public static void setBillingSupported(boolean supported) {
        billingSupported = supported;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(billingSupported
                ? new IabResult(IabResult.RESPONSE_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        if (purchasesPaid) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.RESPONSE_OK, "Success"),
                    new Purchase(sku, System.currentTimeMillis()));
        } else {
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
    }

    /** No purchase screen is started here, so there is no result to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
