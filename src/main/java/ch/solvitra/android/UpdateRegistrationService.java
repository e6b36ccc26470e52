package ch.solvitra.android;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import ch.solvitra.android.model.Subscription;
import ch.solvitra.android.service.RegisterRequest;
import ch.solvitra.android.service.SBAService;
import ch.solvitra.android.service.ServiceException;
import ch.solvitra.android.util.SubscriptionManager;
import ch.solvitra.android.view.DateUtils;

import com.google.inject.Inject;

import org.joda.time.DateTime;

import roboguice.service.RoboIntentService;
import roboguice.util.Ln;

/**
 * Service that updates the current device's registration in the background.
 *
 * This service checks if there is a pending registration update and then tries to
 * perform the update.  It returns immediately if no update needs to be performed.
 * If an update needs to be performed and fails, it uses exponential back-off to retry
 * the update in a loop until the update has succeeded.
 */
public class UpdateRegistrationService extends RoboIntentService {

    public static final String UPDATE_REGISTRATION_BROADCAST = "ch.solvitra.android.REGISTRATION_UPDATED";

    @Inject
    private SBAService sbaService;

    @Inject
    private SubscriptionManager subscriptionManager;

    /**
     * Created in onCreate, which runs on the main thread, so posts made through it from
     * onHandleIntent's worker thread reach the UI thread.
     */
    private Handler handler;

    public UpdateRegistrationService() {
        super("UpdateRegistrationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Ln.d("onCreate");

        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null means no update is pending. Otherwise the value is a millisecond timestamp used as
        // the start of the new validity period.
        Long pendingRegistrationUpdate = subscriptionManager.getPendingRegistrationUpdate();

        if(pendingRegistrationUpdate != null) {
            Ln.d("Updating registration");

            RegisterRequest registerRequest = new RegisterRequest();
            registerRequest.setDeviceType("ANDROID");
            registerRequest.setOsVersion(Build.VERSION.RELEASE);
            registerRequest.setSubscriptionId("");
            // Valid-to is the pending timestamp plus 365 days, as year-month-day. A span that
            // crosses a 29 February lands one calendar day before the anniversary.
            registerRequest.setSubscriptionValidTo(DateUtils.timestampMillisToYYYYMMDD(
                new DateTime(pendingRegistrationUpdate).plusDays(365).getMillis()));

            int numRetries = 0;
            // Because the wait is doubled right after each failure, the first sleep is already 2
            // seconds, then 4, 8, 16 and so on.
            int timeout = 1;  // start waiting for 1 seconds in between attempted retries
            while(true) {
                if(numRetries > 0) {  // no initial wait
                    // exponential back-off in case of failure - 1, 2, 4, 8, etc. seconds
                    try {
                        // Blocks the worker thread, so later intents for this service queue behind
                        // the retry loop.
                        Thread.sleep(timeout * 1000);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the next attempt still follows.
                        Ln.e(e, "Got interrupted during exponential backoff");
                        // continue
                    }
                }

                try {
                    sbaService.updateRegistration(registerRequest);
                    Ln.d("Successfully updated registration");

                    // Cleared only after the server accepted the request. Until then the pending
                    // value stays stored for a later run.
                    subscriptionManager.clearPendingRegistrationUpdate();

                    // store subscription locally to keep in sync with server state
                    Subscription subscription = new Subscription();
                    // The local subscription mirrors the value that was sent, not a value returned
                    // by the server.
                    subscription.setSubscriptionValidTo(registerRequest.getSubscriptionValidTo());
                    subscriptionManager.setCurrentSubscription(subscription);

                    // broadcast update to activity if present
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                    // Sent through LocalBroadcastManager, so it stays inside this app's process.
                    broadcastManager.sendBroadcast(new Intent(UPDATE_REGISTRATION_BROADCAST));

                    // tell user we were successful
                    handler.post(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.notification_registration_updated, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });

                    // success
                    break;
                } catch (ServiceException e) {
                    // remember that we failed this attempt
                    numRetries++;

                    // Only ServiceException is retried. Any other exception ends the handling with
                    // the pending update still stored.
                    Ln.e(e, "Unable to update registration, will retry later");

                    // retry in an endless loop with a doubled wait time
                    timeout *= 2;
                }
            }
        }
        else
        {
            Ln.d("No pending update, not doing anything");
        }
        Ln.d("onHandleIntent: done");
    }
}
