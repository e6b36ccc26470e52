/*
 * Checks the first screen of a fresh start: the login fragment with its five controls, the
 * reference data bundled with the app at version 7 before any update, resolved through the
 * injected RefDataAccess to the localized name Hoopoe, and five notification channels created at
 * start.
 */
package ch.solvitra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;

import ch.solvitra.android.controller.LoginFragment;
import ch.solvitra.android.refdata.RefDataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void startShowsLoginScreenWithBundledRefData() {
        startApp();

        waitForFragment(LoginFragment.class);
        for (int id : new int[] { R.id.username, R.id.password, R.id.submit, R.id.register_now, R.id.forgot_pwd }) {
            assertNotNull(view(id));
        }
        RefDataAccess refData = RoboGuice.getInjector(activity).getInstance(RefDataAccess.class);
        // Version 7 is the bundled data. After a login the about screen shows 8.
        assertEquals(7, refData.getRefData().getVersion().intValue());
        assertEquals("Hoopoe", refData.getLocalizedName(refData.getSpeciesById("HOOPOE")));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(5, notifications.getNotificationChannels().size());
    }
}
