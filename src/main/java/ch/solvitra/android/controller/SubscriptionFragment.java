/*
 * Shows the current subscription state and a purchase button, driven by MainActivity's in-app
 * billing and by SubscriptionManager. onCreate starts UpdateRegistrationService, registers two
 * local broadcast receivers for billing and registration events, and asks the activity to set
 * billing up; onDestroy unregisters both. Every broadcast just posts updateUIIfResumedRunnable to
 * the UI handler, and updateUI also runs in onStart. So the text and button are recomputed from
 * current state, not from the broadcast's contents.
 */
package ch.solvitra.android.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ch.solvitra.android.MainActivity;
import ch.solvitra.android.R;
import ch.solvitra.android.UpdateRegistrationService;
import ch.solvitra.android.model.Subscription;
import ch.solvitra.android.util.SubscriptionManager;

import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class SubscriptionFragment extends RoboFragment {

    @InjectView(R.id.subscription_info)
    private TextView subscriptionInfoText;

    @Inject
    private SubscriptionManager subscriptionManager;

    @InjectView(R.id.renew_subscription)
    private Button renewSubscriptionButton;

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy with the same
     * LocalBroadcastManager.
     */
    private BroadcastReceiver iabEventReceiver;
    private BroadcastReceiver updateRegistrationReceiver;

    /**
     * Created in onCreate, so it is bound to the main looper and posted runnables run on the UI
     * thread.
     */
    private Handler uiHandler;
    private Runnable updateUIIfResumedRunnable = new Runnable() {
        @Override
        public void run() {
            // A broadcast can arrive while the fragment is not resumed; the update is then
            // skipped, and onStart calls updateUI the next time the fragment starts.
            if (isResumed()) {
                updateUI();
            }
        }
    };

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscription_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler();

        // ensure that the latest subscription registration update is applied (if any)
        Intent updateRegistrationIntent = new Intent(getActivity().getApplicationContext(),
                UpdateRegistrationService.class);
        getActivity().startService(updateRegistrationIntent);

        // enable "back" button
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Turns the Up arrow on; onOptionsItemSelected maps android.R.id.home to a back stack pop.
        ab.setDisplayHomeAsUpEnabled(true);

        setHasOptionsMenu(true);

        // receive events from the activity
        iabEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // update UI based on new subscription status
                uiHandler.post(updateUIIfResumedRunnable);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.IAB_SETUP_FINISHED);
        filter.addAction(MainActivity.IAB_PURCHASE_SUCCESSFUL);
        filter.addAction(MainActivity.IAB_PURCHASE_FAILED);
        // Only the three billing actions added above reach this receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(iabEventReceiver, filter);

        // receive update registration events from the UpdateRegistrationService
        updateRegistrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // update UI based on registration update status
                uiHandler.post(updateUIIfResumedRunnable);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateRegistrationReceiver,
                new IntentFilter(UpdateRegistrationService.UPDATE_REGISTRATION_BROADCAST));

        // make sure billing is setup
        getMainActivity().ensureIabIsSetup();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(iabEventReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateRegistrationReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        renewSubscriptionButton.setEnabled(false); // updated in updateUI()
        renewSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBuyButtonClicked(v);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recomputes the state each time the fragment starts, which covers broadcasts that were
        // skipped while it was not resumed.
        updateUI();
    }

    private void onBuyButtonClicked(View view) {
        // disable button while the purchase is in progress
        renewSubscriptionButton.setEnabled(false);
        // The loading text stays until a purchase broadcast triggers updateUI.
        subscriptionInfoText.setText(R.string.loading);

        // launch subscription purchase flow
        getMainActivity().launchPurchaseFlow();
    }

    private void updateUI() {

        // Disabled first so that each early return below leaves it disabled; only the
        // no-subscription and expired branches enable it again.
        renewSubscriptionButton.setEnabled(false);

        // Boxed Boolean where null means billing support is not known yet, which falls through to
        // the checks below; only an explicit false stops here.
        Boolean isBillingSupported = getMainActivity().isBillingSupported();
        if (isBillingSupported != null && !isBillingSupported) {
            Ln.d("updateUI: billing not supported");
            // can't use the in-app-billing service
            subscriptionInfoText.setText(R.string.error_billing_not_supported);
            return;
        }

        // A pending registration update takes priority over showing the stored subscription.
        if (subscriptionManager.getPendingRegistrationUpdate() != null) {
            Ln.d("updateUI: pending registration");
            // a registration update is pending, display a loading indicator
            subscriptionInfoText.setText(R.string.loading);
            return;
        }

        Subscription sub = subscriptionManager.getCurrentSubscription();
        if (sub == null) {
            Ln.d("updateUI: no subscription");
            subscriptionInfoText.setText(R.string.no_subscription);
            renewSubscriptionButton.setEnabled(true);
        }
        else {
            String date = sub.getSubscriptionValidTo();
            // Both branches put the same valid-to string into their message, but only an expired
            // subscription offers renewal.
            if (sub.isValidNow()) {
                Ln.d("updateUI: valid subscription");
                subscriptionInfoText.setText(getString(R.string.valid_subscription_fmt, date));
            }
            else {
                Ln.d("updateUI: expired subscription");
                subscriptionInfoText.setText(getString(R.string.expired_subscription_fmt, date));
                renewSubscriptionButton.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle "back" button
        if (android.R.id.home == item.getItemId()) {
            // Pops the top back stack entry asynchronously instead of finishing the activity.
            getFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
