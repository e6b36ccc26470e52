/*
 * Robolectric tests of the login screen and the screens that follow it, each starting the app
 * against CloudServiceStub from AppHarness. They cover the renewal prompt for an account without a
 * subscription, the device info and reference data update after a subscribed login, error dialogs
 * for a wrong password, an unreachable service and a failed download, automatic login from stored
 * credentials, and the register and forgot-password links. Stored credentials are checked through
 * CredentialManager, taken from the application injector.
 */
package ch.solvitra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import ch.solvitra.android.controller.LoginFragment;
import ch.solvitra.android.controller.RefDataUpdateFragment;
import ch.solvitra.android.refdata.RefDataAccess;
import ch.solvitra.android.util.CredentialManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

/** Jobs 2 to 6: log in, auto-login, register / forgot password, device info, reference data update. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {

    private CredentialManager credentials() {
        // Taken from the application's injector, so it also works before startApp has created an
        // activity.
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(CredentialManager.class);
    }

    @Test
    public void loginWithoutSubscriptionPromptsRenewalAndLaterGoesOn() {
        startApp();
        enterLogin("beat", "hoopoe7");

        // The negative button declines renewal; the app then goes on to the reference data update
        // screen.
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitForFragment(RefDataUpdateFragment.class);
        // Declining still keeps the credentials, and the last-login-failed flag is set.
        assertArrayEquals(new String[] { "beat", "hoopoe7" }, credentials().getStoredCredentials());
        assertTrue(credentials().isLastLoginFailedFlagSet());
    }

    @Test
    public void subscribedLoginSendsDeviceInfoAndUpdatesRefData() {
        startApp();
        subscribe("anna", "birdwatch");
        enterLogin("anna", "birdwatch");

        waitForFragment(RefDataUpdateFragment.class);
        // The toast appears on the main thread after the background call, so the test polls for
        // it.
        waitFor("the device info toast", () -> ShadowToast.showedToast(activity.getString(R.string.device_info_changed)));
        assertEquals("EN", cloud.getDeviceInfo("anna").get("language").asText());
        // The token the service received must equal the one FirebaseInstanceId returns for the
        // same arguments.
        assertEquals(FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM"), cloud.getDeviceInfo("anna").get("deviceToken").asText());

        view(R.id.update_refdata).performClick();
        waitForFragment(LoginFragment.class);
        RefDataAccess refData = RoboGuice.getInjector(activity).getInstance(RefDataAccess.class);
        // Version 8 and the localized species name show that the downloaded data replaced what the
        // app had before.
        assertEquals(8, refData.getRefData().getVersion().intValue());
        assertEquals("Hoopoe", refData.getLocalizedName(refData.getSpeciesById("HOOPOE")));
    }

    @Test
    public void failedRefDataDownloadShowsErrorAndKeepsButton() {
        startApp();
        enterLogin("beat", "hoopoe7");
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForFragment(RefDataUpdateFragment.class);
        // Stopped only after the update screen is reached, so the login succeeds and only the
        // download fails.
        cloud.stop();

        view(R.id.update_refdata).performClick();

        assertEquals(activity.getString(R.string.error_download_failed), message(waitForDialog()));
        // The button stays enabled, so the user can try again.
        assertTrue(view(R.id.update_refdata).isEnabled());
    }

    @Test
    public void wrongPasswordShowsErrorAndClearsCredentials() {
        startApp();
        // Old credentials are stored first, so the assertNull below shows that a failed login
        // clears them.
        credentials().setStoredCredentials("beat", "old");
        enterLogin("beat", "wrong");

        assertEquals(activity.getString(R.string.error_login_failed), message(waitForDialog()));
        assertNull(credentials().getStoredCredentials());
        assertTrue(view(R.id.submit).isEnabled());
    }

    @Test
    public void unreachableServiceShowsError() {
        startApp();
        cloud.stop();
        enterLogin("beat", "hoopoe7");

        assertEquals(activity.getString(R.string.error_login_failed), message(waitForDialog()));
        assertNull(credentials().getStoredCredentials());
    }

    @Test
    public void storedCredentialsLogInByThemselves() {
        credentials().setStoredCredentials("beat", "hoopoe7");
        // Startup and the lifecycle round trip run while this thread holds the stub's monitor; the
        // login result is only waited for after the block.
        synchronized (cloud) {
            startApp();
            // the user leaves and comes back while the auto-login still waits for the service
            controller.pause().stop().restart().start().resume();
        }

        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFragment(ch.solvitra.android.controller.SubscriptionFragment.class);
        // No progress dialog may remain showing after the activity was stopped and resumed during
        // the login.
        assertFalse(progressShowing());
    }

    @Test
    public void registerAndForgotPasswordOpenTheBrowser() {
        startApp();
        view(R.id.register_now).performClick();
        // Each click starts one activity, and each intent is read right after its click, so the
        // two cannot be mixed up.
        Intent register = shadowOf(activity).getNextStartedActivity();
        view(R.id.forgot_pwd).performClick();
        Intent forgot = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("http://www.sightings.example/web/view_signUp.action", register.getDataString());
        assertEquals("http://www.sightings.example/web/view_forgotPassword.action", forgot.getDataString());
    }
}
