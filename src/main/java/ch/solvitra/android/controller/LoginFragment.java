/*
 * Login screen: it prefills the form with stored credentials and runs the login on a background
 * task while a progress dialog is shown. After a successful login it records the subscription. If
 * the subscription has expired it prompts for renewal; otherwise it sends device info and checks
 * for a reference data update, then navigates to the update screen or the sightings screen. The
 * progressDialog field and the submit button's enabled state are shared across these steps: each
 * path that ends the flow calls dismissProgressDialogAndEnableControls. The last-login-failed flag
 * set along the way stops onStart from auto-logging in on the next start.
 */
package ch.solvitra.android.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.solvitra.android.R;
import ch.solvitra.android.model.Subscription;
import ch.solvitra.android.refdata.RefDataAccess;
import ch.solvitra.android.service.DeviceInfoRequest;
import ch.solvitra.android.service.DeviceInfoResponse;
import ch.solvitra.android.service.LoginResponse;
import ch.solvitra.android.service.SBAService;
import ch.solvitra.android.util.CredentialManager;
import ch.solvitra.android.util.SubscriptionManager;
import ch.solvitra.android.view.DialogUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class LoginFragment extends RoboFragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /*
     * Controls:
     */
    @InjectView(R.id.username)
    private EditText usernameEditText;

    @InjectView(R.id.password)
    private EditText passwordEditText;

    @InjectView(R.id.forgot_pwd)
    private Button forgotPwdButton;

    @InjectView(R.id.register_now)
    private Button registerNowButton;

    @InjectView(R.id.submit)
    private Button submitButton;


    @Inject
    private SBAService sbaService;

    @Inject
    private CredentialManager credentialManager;

    @Inject
    private SubscriptionManager subscriptionManager;

    @Inject
    private RefDataAccess refDataAccess;

    /**
     * Created by showProgressDialogAndDisableControls and dismissed by
     * dismissProgressDialogAndEnableControls, so the dismiss call needs a preceding show or this
     * field is still null.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // prefill input fields with stored credentials if available
        final String[] storedCredentials = credentialManager.getStoredCredentials();
        // Null means nothing is stored; otherwise index 0 holds the username and index 1 the
        // password, in the order setStoredCredentials receives them.
        if (storedCredentials != null) {
            usernameEditText.setText(storedCredentials[0]);
            passwordEditText.setText(storedCredentials[1]);
        }

        registerNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // open register page in web browser
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.sightings.example/web/view_signUp.action"));
                startActivity(intent);
            }
        });

        forgotPwdButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // open forgot password web page
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.sightings.example/web/view_forgotPassword.action"));
                startActivity(intent);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                doLogin();
            }
        });
    }

    private void showProgressDialogAndDisableControls() {
        // Indeterminate and untitled, showing only the loading text.
        progressDialog = ProgressDialog.show(getActivity() /* context */,
                null /* title */, getString(R.string.loading) /* message */,
                true /* indeterminate */);

        // A disabled submit button also tells onStart that a login is already running, so no
        // second auto-login is started.
        submitButton.setEnabled(false);
    }

    private void dismissProgressDialogAndEnableControls() {
        progressDialog.dismiss();

        submitButton.setEnabled(true);
    }

    private void doLogin() {
        // RoboAsyncTask runs onPreExecute, onSuccess and onException on the UI thread and call()
        // on a background thread, so the dialog and view updates stay on the UI thread.
        new RoboAsyncTask<LoginResponse>(getActivity()) {

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialogAndDisableControls();
            }

            @Override
            public LoginResponse call() throws Exception {
                // The username and password are sent exactly as typed, without trimming.
                return sbaService.login(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }

            @Override
            protected void onException(final Exception e) throws RuntimeException {
                // Reached when login throws, for example on a network error, as opposed to the
                // server answering with an unsuccessful login.
                Ln.e(e, "Login failed");

                dismissProgressDialogAndEnableControls();
                DialogUtils.showErrorDialog(getActivity(), R.string.error_login_failed);

                // Clearing the credentials means the next start has nothing to prefill or
                // auto-login with.
                credentialManager.clearStoredCredentials();
            }

            @Override
            protected void onSuccess(final LoginResponse loginResponse) throws Exception {
                if (loginResponse.isLoginSuccessful()) {
                    /*
                     * Store credentials for next app start.
                     */
                    credentialManager.setStoredCredentials(usernameEditText.getText().toString(),
                            passwordEditText.getText().toString());

                    if (loginResponse.hasSubscription()) {
                        final Subscription subscription = new Subscription();
                        subscription.setSubscriptionValidTo(loginResponse
                                .getSubscriptionValidTo());

                        subscriptionManager.setCurrentSubscription(subscription);
                    }
                    else {
                        // Passing null replaces any subscription left over from an earlier login.
                        subscriptionManager.setCurrentSubscription(null);
                    }

                    if (loginResponse.isSubscriptionExpired()) {
                        // Setting the flag makes onStart skip auto-login on the next start. The
                        // progress dialog stays up until the user answers the renewal prompt.
                        credentialManager.setLastLoginFailedFlag();

                        /*
                         * Subscription expired. Prompt user to renew subscription:
                         */
                        promptForSubscriptionRenewal();
                    }
                    else {
                        // Clearing the flag re-enables auto-login, one of the conditions onStart
                        // checks.
                        credentialManager.clearLastLoginFailedFlag();

                        /*
                         * Update device info on backend (device token etc.)
                         */
                        updateDeviceInfoAsync();

                        /*
                         * Check if a reference data update is available. If so, ask user to
                         * perform the update.
                         */
                        onLoginSuccessful();
                    }

                }
                else {
                    // The server rejected the credentials, and this is handled the same way as an
                    // exception: an error dialog, cleared credentials, and the form enabled again.
                    DialogUtils.showErrorDialog(getActivity(), R.string.error_login_failed);

                    credentialManager.clearStoredCredentials();
                    dismissProgressDialogAndEnableControls();
                }
            }

        }.execute();
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one button. The progress dialog from
     * doLogin stays visible until then.
     */
    private void promptForSubscriptionRenewal() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.subscription_renewal_title)
                .setMessage(R.string.subscription_renewal_text).setCancelable(false)
                .setPositiveButton(R.string.subscription_renewal_now,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The progress dialog is dismissed here because this branch leaves
                                // the login flow without calling onLoginSuccessful.
                                dismissProgressDialogAndEnableControls();

                                // show subscription renewal fragment:
                                final SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
                                getActivity()
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.fragment_container, subscriptionFragment)
                                        .addToBackStack("subscription").commit();
                            }
                        }).setNegativeButton(R.string.subscription_renewal_later,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                /*
                                 * User selected that he/she wants to extend the subscription later
                                 * on for now just continue login.
                                 */
                                onLoginSuccessful();
                            }
                        }).create().show();

    }

    /**
     * Sends the locally stored reference data version to the server in the background; the
     * server's boolean answer decides which screen replaces the login form.
     */
    private void onLoginSuccessful() {
        new RoboAsyncTask<Boolean>(getActivity()) {

            @Override
            public Boolean call() throws Exception {
                final int currentVersion = refDataAccess.getRefData().getVersion();

                return sbaService.checkForUpdate(currentVersion);
            }

            @Override
            protected void onException(final Exception e) throws RuntimeException {
                dismissProgressDialogAndEnableControls();
                // A failed update check is shown to the user as a failed login, with the form
                // enabled again.
                DialogUtils.showErrorDialog(getActivity(), R.string.error_login_failed);

                super.onException(e);
            }

            @Override
            protected void onSuccess(final Boolean updateAvailable) throws Exception {
                /*
                 * Switch to appropriate fragment:
                 */
                if (updateAvailable) {
                    dismissProgressDialogAndEnableControls();

                    // The flag keeps onStart from auto-logging in on the next start, which would
                    // otherwise skip this update screen.
                    credentialManager.setLastLoginFailedFlag();

                    final RefDataUpdateFragment refDataUpdateFragment = new RefDataUpdateFragment();
                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, refDataUpdateFragment)
                            .addToBackStack("refDataUpdate").commit();
                }
                else {
                    dismissProgressDialogAndEnableControls();

                    final SightingsFragment sightingsFragment = new SightingsFragment();
                    // No addToBackStack here, so Back from the sightings screen does not return to
                    // the login form.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, sightingsFragment).commit();
                }
            }

        }.execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        /*
         * Perform auto-login if we have Google Play services and stored credentials, the last
         * login did not fail and no login is running (submit is disabled while one runs):
         */
        final boolean googlePlayServicesAvailable = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity().getApplicationContext()) == ConnectionResult.SUCCESS;
        // Auto-login needs stored credentials, because doLogin reads its username and password
        // from the fields that onViewCreated prefilled.
        final boolean storedCredentialsAvailable = credentialManager.getStoredCredentials() != null;
        final boolean lastLoginFailed = credentialManager.isLastLoginFailedFlagSet();

        // Example: credentials are stored but the last login hit an expired subscription, so the
        // flag is set and the user must press submit by hand.
        if (googlePlayServicesAvailable && storedCredentialsAvailable && !lastLoginFailed
                && submitButton.isEnabled()) {
            Ln.d("Detected stored credentials, attempting to auto-login");

            // onStart already runs on the UI thread, so runOnUiThread calls doLogin straight away
            // rather than queuing it.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    doLogin();
                }
            });
        }
    }

    /**
     * Fetches the messaging token in the background and sends it to the backend together with the
     * device type, OS release and app language; failures are only logged.
     */
    private void updateDeviceInfoAsync() {
        new RoboAsyncTask<DeviceInfoResponse>(getActivity()) {

            @Override
            public DeviceInfoResponse call() throws Exception {
                String token = FirebaseInstanceId.getInstance().getToken(
                        "YOUR_FCM_SENDER_ID", "FCM");

                Log.d(TAG, "FCM instance ID token obtained");

                final DeviceInfoRequest request = new DeviceInfoRequest();
                request.setDeviceToken(token);
                request.setDeviceType("ANDROID");
                request.setOsVersion(Build.VERSION.RELEASE);
                // The resolved language code is sent in upper case, for example "de" becomes "DE".
                request.setLanguage(refDataAccess.getResolvedLanguage().getCode().toUpperCase());

                // The retrying variant of the service call is used, so transient failures get
                // further attempts before onException runs.
                return sbaService.updateDeviceInfoRetry(request);
            }

            @Override
            protected void onException(final Exception e) throws RuntimeException {
                /*
                 * Failure is only logged.
                 */
                Ln.e(e, "Failed to update device info");
            }

            @Override
            protected void onSuccess(final DeviceInfoResponse response) throws Exception {
                Ln.d("Successfully updated device info, response = " + response);

                if (response.isDeviceInfoChanged()) {
                    // context is the task's field, set from the activity passed to the
                    // RoboAsyncTask constructor.
                    Toast.makeText(
                            context,
                            context.getResources().getString(R.string.device_info_changed),
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

}
