/*
 * Hosts the app's screens in one fragment container and drives a subscription purchase through
 * IabHelper, reporting each billing step to the fragments as a local broadcast. Billing starts
 * lazily: ensureIabIsSetup creates the helper once and records whether setup succeeded,
 * launchPurchaseFlow reuses that helper, and onActivityResult passes results back into it. A
 * successful purchase first stores the purchase time through SubscriptionManager, then starts
 * UpdateRegistrationService, and only then sends IAB_PURCHASE_SUCCESSFUL. The activity is also its
 * own RoboGuice context, keeping a scoped-object map and destroying its injector in onDestroy.
 */
package ch.solvitra.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import ch.solvitra.android.controller.LoginFragment;
import ch.solvitra.android.iab.util.IabHelper;
import ch.solvitra.android.iab.util.IabResult;
import ch.solvitra.android.iab.util.Purchase;
import ch.solvitra.android.util.SubscriptionManager;

import com.google.inject.Inject;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.Ln;
import roboguice.util.RoboContext;

/**
 * The launcher activity. It hosts the app's fragments, starting with the login screen, and runs the
 * in-app billing for the subscription screen.
 */
public class MainActivity extends AppCompatActivity implements RoboContext {

    /**
     * These actions go out through LocalBroadcastManager, so receivers must register there and
     * only this process gets them.
     */
    public static final String IAB_SETUP_FINISHED = "ch.solvitra.android.iab.SETUP_FINISHED";
    public static final String IAB_PURCHASE_SUCCESSFUL = "ch.solvitra.android.iab.PURCHASE_SUCCESSFUL";
    public static final String IAB_PURCHASE_FAILED = "ch.solvitra.android.iab.PURCHASE_FAILED";

    private static final String SUBSCRIPTION_SKU = "subscription_1year";
    /**
     * Handed to the purchase flow together with this activity; onActivityResult gives the helper
     * first claim on every result.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    /**
     * Returned by getScopedObjectMap as RoboContext requires; it holds the context-scoped
     * instances for the life of this activity.
     */
    private final HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    @Inject
    private SubscriptionManager subscriptionManager;

    private IabHelper iabHelper;

    /** Null until the billing setup has answered. */
    private Boolean billingSupported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Members are injected before super.onCreate, so subscriptionManager is already set when
        // fragments restored there start calling into the activity.
        RoboGuice.getInjector(this).injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Only on a fresh start; after a recreation the fragment manager restores the current
        // screen, and adding LoginFragment again would put a second screen into the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new LoginFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // The helper exists only after ensureIabIsSetup has run; setting it to null lets a later
        // call start a new setup.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        RoboGuice.destroyInjector(this);
        super.onDestroy();
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }

    /**
     * Starts the billing setup once; its answer is broadcast as IAB_SETUP_FINISHED.
     */
    public void ensureIabIsSetup() {
        // Repeated calls return at once, even while the first setup is still running, so
        // billingSupported can stay null for a while after this returns.
        if (iabHelper != null) {
            return;
        }
        iabHelper = new IabHelper(this);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Ln.d("Billing setup finished: " + result);
                // The field is set before the broadcast, so a receiver of IAB_SETUP_FINISHED reads
                // a non-null isBillingSupported.
                billingSupported = result.isSuccess();
                broadcast(IAB_SETUP_FINISHED);
            }
        });
    }

    /**
     * Three states: null while setup has not answered or not started, then true or false.
     */
    public Boolean isBillingSupported() {
        return billingSupported;
    }

    /**
     * Starts the purchase of a subscription. A paid purchase is stored as a pending registration
     * update, which UpdateRegistrationService sends to the cloud.
     */
    public void launchPurchaseFlow() {
        // Creates the helper if no screen did so before; the purchase is launched right
        // afterwards, without waiting for IAB_SETUP_FINISHED.
        ensureIabIsSetup();
        iabHelper.launchSubscriptionPurchaseFlow(this, SUBSCRIPTION_SKU, REQUEST_CODE_PURCHASE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (result.isSuccess()) {
                            Ln.i("Subscription purchased: " + purchase);
                            // The purchase time is stored before the service starts, so the
                            // pending update already exists when UpdateRegistrationService is
                            // started.
                            subscriptionManager.storePendingRegistrationUpdate(purchase.getPurchaseTime());
                            startService(new Intent(getApplicationContext(), UpdateRegistrationService.class));
                            broadcast(IAB_PURCHASE_SUCCESSFUL);
                        } else {
                            Ln.w("Subscription purchase failed: " + result);
                            broadcast(IAB_PURCHASE_FAILED);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The default handling runs only when there is no helper or the helper does not take the
        // result.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void broadcast(String action) {
        // The intent carries only the action, so receivers learn the outcome from the action name
        // alone; for example, IAB_PURCHASE_FAILED comes without a result code.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
