/*
 * Exercises the subscription screen, reached by accepting the prompt that follows the login,
 * together with the in-app purchase driven by IabHelper's static switches and the registration
 * update sent by UpdateRegistrationService. A paid purchase stores a pending registration time in
 * SubscriptionManager. Running the service then clears that time and sets a subscription valid 365
 * days from it. The about screen test checks the versions, the shortened token and its clipboard
 * copy, the sound switch, the link intents and clearing the login.
 */
package ch.solvitra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.solvitra.android.controller.AboutFragment;
import ch.solvitra.android.controller.LoginFragment;
import ch.solvitra.android.controller.RefDataUpdateFragment;
import ch.solvitra.android.controller.SubscriptionFragment;
import ch.solvitra.android.iab.util.IabHelper;
import ch.solvitra.android.service.SBAService;
import ch.solvitra.android.util.CredentialManager;
import ch.solvitra.android.util.SubscriptionManager;
import ch.solvitra.android.view.DateUtils;
import ch.solvitra.stub.CloudServiceStub;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

/** Jobs 12 and 13: the about screen, the subscription screen, the purchase and the registration update. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionAndAboutTest extends AppHarness {

    private String info() {
        return ((TextView) view(R.id.subscription_info)).getText().toString();
    }

    /**
     * Logs in and accepts the prompt shown after the login with its positive button, which leads
     * to the subscription screen.
     */
    private void openSubscriptionFromRenewalPrompt(String username, String password) {
        startApp();
        enterLogin(username, password);
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFragment(SubscriptionFragment.class);
    }

    @Test
    public void paidPurchaseRegistersAValidSubscription() {
        openSubscriptionFromRenewalPrompt("anna", "birdwatch");
        // This account's subscription has expired, so renewing is offered.
        assertEquals(activity.getString(R.string.expired_subscription_fmt, "20240131"), info());
        assertTrue(view(R.id.renew_subscription).isEnabled());

        // IabHelper's static switch is set before the click so that the purchase counts as paid.
        IabHelper.setPurchasesPaid(true);
        // Taken before the click: the pending registration time must not be earlier, which shows
        // it is stamped at purchase.
        long before = System.currentTimeMillis();
        view(R.id.renew_subscription).performClick();
        idle();
        assertEquals(activity.getString(R.string.loading), info());
        assertFalse(view(R.id.renew_subscription).isEnabled());
        Long pending = RoboGuice.getInjector(activity).getInstance(SubscriptionManager.class).getPendingRegistrationUpdate();
        assertTrue(pending >= before);

        // Runs the service the purchase started. The expected end date is the pending time plus
        // 365 days, written as YYYYMMDD in the default time zone.
        runStartedServices();
        String validTo = DateUtils.timestampMillisToYYYYMMDD(new DateTime(pending).plusDays(365).getMillis());
        waitFor("the valid subscription", () -> info().equals(activity.getString(R.string.valid_subscription_fmt, validTo)));
        // The button stays disabled while the subscription is valid.
        assertFalse(view(R.id.renew_subscription).isEnabled());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.notification_registration_updated)));

        // Logging in again now goes straight to the reference data update, with no prompt to
        // accept.
        activity.onBackPressed();
        waitForFragment(LoginFragment.class);
        enterLogin("anna", "birdwatch");
        waitForFragment(RefDataUpdateFragment.class);
    }

    @Test
    public void unpaidPurchaseShowsTheStateAgain() {
        // This account has no subscription at all.
        openSubscriptionFromRenewalPrompt("beat", "hoopoe7");
        assertEquals(activity.getString(R.string.no_subscription), info());

        // No paid switch is set here, so the purchase ends unpaid: the screen returns to its first
        // state and no pending update is stored.
        view(R.id.renew_subscription).performClick();
        idle();

        assertEquals(activity.getString(R.string.no_subscription), info());
        assertTrue(view(R.id.renew_subscription).isEnabled());
        assertNull(RoboGuice.getInjector(activity).getInstance(SubscriptionManager.class).getPendingRegistrationUpdate());
    }

    @Test
    public void billingNotSupportedIsShown() {
        // Set before start so that the subscription screen sees billing as unsupported when it
        // opens. It then shows the error and keeps the button disabled.
        IabHelper.setBillingSupported(false);
        openSubscriptionFromRenewalPrompt("beat", "hoopoe7");

        assertEquals(activity.getString(R.string.error_billing_not_supported), info());
        assertFalse(view(R.id.renew_subscription).isEnabled());
    }

    @Test
    public void registrationUpdateIsRetriedUntilTheServiceAnswers() throws Exception {
        startApp();
        RoboGuice.getInjector(activity).getInstance(CredentialManager.class).setStoredCredentials("beat", "hoopoe7");
        SubscriptionManager subscriptions = RoboGuice.getInjector(activity).getInstance(SubscriptionManager.class);
        // A fixed purchase time in the default zone. The end date checked below falls 365 days
        // later.
        long purchase = new DateTime(2026, 3, 1, 12, 0).getMillis();
        subscriptions.storePendingRegistrationUpdate(purchase);
        // With the cloud service stopped, the first attempt cannot reach it.
        cloud.stop();

        Robolectric.buildService(UpdateRegistrationService.class).create().startCommand(0, 1);
        // After half a second, the failed attempt has left the pending time in place.
        Thread.sleep(500);
        assertEquals(Long.valueOf(purchase), subscriptions.getPendingRegistrationUpdate());
        // A new cloud service serves the current directory at a new base URL. The retry can reach
        // it only through the sba.service.url property set next.
        cloud = new CloudServiceStub(new File("."));
        System.setProperty("sba.service.url", cloud.getBaseURL());

        // Success clears the pending time and sets a subscription valid one year after the
        // purchase day.
        waitFor("the retried update", () -> subscriptions.getCurrentSubscription() != null);
        assertNull(subscriptions.getPendingRegistrationUpdate());
        assertEquals("20270301", subscriptions.getCurrentSubscription().getSubscriptionValidTo());
        // A login through SBAService returns the same end date, so the update reached the service
        // and was not only stored locally.
        assertEquals("20270301", RoboGuice.getInjector(activity).getInstance(SBAService.class)
                .login("beat", "hoopoe7").getSubscriptionValidTo());
    }

    @Test
    public void aboutScreen() {
        startApp();
        loginToSightings("anna", "birdwatch");
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        waitForFragment(AboutFragment.class);
        // Fetches the same token the screen shows, so it can be compared in full.
        String token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
        // The screen shows the token's first 20 characters followed by three dots; a 40-character
        // token, for example, shows only its first half. Clicking the text copies the whole token.
        waitFor("the token", () -> ((TextView) view(R.id.fcm_token)).getText().toString().endsWith("..."));

        assertEquals(activity.getString(R.string.app_version_fmt, "1.0"), ((TextView) view(R.id.app_version)).getText());
        // Version 8: the reference data was updated during the login, moving past the bundled 7.
        assertEquals(activity.getString(R.string.refdata_version_fmt, 8), ((TextView) view(R.id.refdata_version)).getText());
        assertEquals(token.substring(0, 20) + "...", ((TextView) view(R.id.fcm_token)).getText());
        view(R.id.fcm_token).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(token, clipboard.getPrimaryClip().getItemAt(0).getText());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.fcm_token_copied_to_clipboard)));

        CheckBox sounds = view(R.id.enable_sounds);
        // Sounds start enabled, and one click turns them off in the application's notification
        // utility.
        assertTrue(sounds.isChecked());
        sounds.performClick();
        assertFalse(((SBAApplication) activity.getApplication()).getNotificationUtil().isEnableSounds());

        String[] links = { "http://www.sightings.example/", "http://www.partner.example/", "https://www.studio.example/" };
        int[] buttons = { R.id.sba_link, R.id.chclub300_link, R.id.se_link };
        // Each link button starts an ACTION_VIEW intent for the address at the same index.
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(links[i], browser.getDataString());
        }

        view(R.id.show_subscription).performClick();
        waitForFragment(SubscriptionFragment.class);
        // Back returns from the subscription screen to the about screen.
        activity.onBackPressed();
        waitForFragment(AboutFragment.class);
        // Clearing the login removes the stored credentials and returns to the login screen.
        view(R.id.clear_login).performClick();
        waitForFragment(LoginFragment.class);
        assertNull(RoboGuice.getInjector(activity).getInstance(CredentialManager.class).getStoredCredentials());
    }
}
