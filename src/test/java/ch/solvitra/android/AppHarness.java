package ch.solvitra.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import ch.solvitra.stub.CloudServiceStub;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: starts the cloud service stand-in, points the app at it, starts the app
 * from its launcher activity and drives its screens.
 */
public abstract class AppHarness {

    protected CloudServiceStub cloud;
    protected MainActivity activity;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudServiceStub(new File("."));
        System.setProperty("sba.service.url", cloud.getBaseURL());
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    protected MainActivity startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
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
        waitFor(type.getSimpleName(), () -> type.isInstance(currentFragment()) && currentFragment().isResumed());
        return type.cast(currentFragment());
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The newest dialog, once it shows. */
    protected Dialog waitForDialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected void enterLogin(String username, String password) {
        ((EditText) view(R.id.username)).setText(username);
        ((EditText) view(R.id.password)).setText(password);
        view(R.id.submit).performClick();
    }
}
