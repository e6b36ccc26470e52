/*
 * Builds the application-wide RoboGuice injector at process start, with SBAService bound to
 * SBAServiceImpl on top of the default module. It then initializes RefDataManager and
 * RefDataAccess from that injector and creates the notification channels, keeping the
 * NotificationUtil so that it can be fetched through getNotificationUtil.
 */
package ch.solvitra.android;

import android.app.Application;

import ch.solvitra.android.refdata.RefDataAccess;
import ch.solvitra.android.refdata.RefDataManager;
import ch.solvitra.android.service.SBAService;
import ch.solvitra.android.service.SBAServiceImpl;
import ch.solvitra.android.util.NotificationUtil;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;

import roboguice.RoboGuice;

/**
 * The application: sets up RoboGuice, loads the reference data and creates the notification
 * channels.
 */
public class SBAApplication extends Application {

    private NotificationUtil notificationUtil;

    @Override
    public void onCreate() {
        super.onCreate();

        // With annotation databases turned off, RoboGuice finds injection points by reflection.
        RoboGuice.setUseAnnotationDatabases(false);
        Injector injector = RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(SBAService.class).to(SBAServiceImpl.class);
                    }
                });

        // Runs in Application.onCreate, before any activity is created, so the screens find both
        // reference data objects already initialized.
        injector.getInstance(RefDataManager.class).initialize();
        injector.getInstance(RefDataAccess.class).initialize();

        notificationUtil = new NotificationUtil(this);
        notificationUtil.createNotificationChannels();
    }

    public NotificationUtil getNotificationUtil() {
        return notificationUtil;
    }
}
