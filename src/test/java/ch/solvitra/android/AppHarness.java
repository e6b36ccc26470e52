/*
 * A shared base for Robolectric tests that run the whole app against CloudServiceStub. Before each
 * test it resets IabHelper's static billing switches, starts the stub and points the
 * sba.service.url system property at it; after each test it stops the stub. Tests start
 * MainActivity and drive it through helpers that pump the main looper and poll for fragments and
 * dialogs, because the app's network work finishes on other threads. subscribe and
 * loginToSightings chain these helpers into the flows most tests need, in the order the screens
 * appear.
 */
package ch.solvitra.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import ch.solvitra.android.controller.LoginFragment;
import ch.solvitra.android.controller.RefDataUpdateFragment;
import ch.solvitra.android.controller.SightingsFragment;
import ch.solvitra.android.controller.SubscriptionFragment;
import ch.solvitra.android.iab.util.IabHelper;
import ch.solvitra.android.util.SubscriptionManager;
import ch.solvitra.stub.CloudServiceStub;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import roboguice.RoboGuice;

/**
 * Base of the app's tests: starts the cloud service stand-in, points the app at it, starts the app
 * from its launcher activity and drives its screens.
 */
public abstract class AppHarness {

    protected CloudServiceStub cloud;
    protected MainActivity activity;
    /**
     * Kept so tests can run lifecycle steps such as pause, stop, resume or recreate on the running
     * activity.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void startCloud() throws Exception {
        // These switches are static, so they are reset for each test; otherwise a paid purchase
        // set by one test would carry over into the next.
        IabHelper.setPurchasesPaid(false);
        IabHelper.setBillingSupported(true);
        cloud = new CloudServiceStub(new File("."));
        // Set before any test starts the app, so the address is in place when the app first builds
        // its service calls.
        System.setProperty("sba.service.url", cloud.getBaseURL());
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    protected MainActivity startApp() {
        // Robolectric's setup runs create, start, postCreate, resume and visible, so the login
        // fragment is live; idle then runs the work it posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // A 20-second deadline. Each pass idles the looper, checks the condition and sleeps 20 ms,
        // so background results posted to the main thread are picked up on the next pass.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The message names the latest dialog and the current fragment, which shows where
                // the app stopped.
                throw new AssertionError("timed out waiting for " + what + " " + ShadowDialog.getLatestDialog() + " " + currentFragment());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment currentFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected <T extends Fragment> T waitForFragment(final Class<T> type) {
        // The fragment must be resumed and not just added, so its views and listeners exist before
        // the test clicks them.
        waitFor(type.getSimpleName(), () -> type.isInstance(currentFragment()) && currentFragment().isResumed());
        return type.cast(currentFragment());
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The newest showing dialog other than a progress dialog, once there is one. */
    protected AlertDialog waitForDialog() {
        // A one-element array, because the lambda can only capture effectively final locals; after
        // the loop it holds the last matching dialog.
        AlertDialog[] found = new AlertDialog[1];
        waitFor("a dialog", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // ProgressDialog is a subclass of AlertDialog, so it has to be excluded
                // explicitly.
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    protected String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Runs the services that the app started, as the host would. */
    protected void runStartedServices() {
        Intent intent;
        // Drains the queue of started services; each one is created and given one start command
        // with start id 1, since Robolectric does not run them by itself.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(UpdateRegistrationService.class, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Buys a subscription for an account through the app: login, renewal prompt, subscription
     * screen, a paid purchase and the registration update; then back to the login screen.
     */
    protected void subscribe(String username, String password) {
        enterLogin(username, password);
        // The positive button of the renewal prompt leads to the subscription screen.
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFragment(SubscriptionFragment.class);
        // Turned on only after the unsubscribed login, so the click below gives a paid purchase.
        IabHelper.setPurchasesPaid(true);
        view(R.id.renew_subscription).performClick();
        // The purchase started UpdateRegistrationService; running it here sends the pending
        // registration update.
        runStartedServices();
        SubscriptionManager subscriptions = RoboGuice.getInjector(activity).getInstance(SubscriptionManager.class);
        waitFor("the registration update", () -> subscriptions.getCurrentSubscription() != null
                && subscriptions.getCurrentSubscription().isValidNow());
        // Going back from the subscription screen returns to login, where the account is now
        // subscribed.
        activity.onBackPressed();
        waitForFragment(LoginFragment.class);
    }

    /** Subscribes, logs in, installs the newer reference data and logs in again: the sightings list. */
    protected SightingsFragment loginToSightings(String username, String password) {
        subscribe(username, password);
        // With the account subscribed, this login reaches the reference data update screen;
        // installing the data returns to login, and a third login reaches the sightings.
        enterLogin(username, password);
        waitForFragment(RefDataUpdateFragment.class);
        view(R.id.update_refdata).performClick();
        waitForFragment(LoginFragment.class);
        enterLogin(username, password);
        SightingsFragment sightings = waitForFragment(SightingsFragment.class);
        // The sightings load in the background, so this waits until the fragment has a list
        // adapter.
        waitFor("the sightings", () -> sightings.getListAdapter() != null);
        return sightings;
    }

    protected void enterLogin(String username, String password) {
        ((EditText) view(R.id.username)).setText(username);
        ((EditText) view(R.id.password)).setText(password);
        view(R.id.submit).performClick();
    }
}
