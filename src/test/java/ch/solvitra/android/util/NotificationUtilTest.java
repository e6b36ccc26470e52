/*
 * Checks NotificationUtil, taken from the Robolectric SBAApplication, which maps notification
 * sound file names to raw resources and channel ids, registers those channels with the system
 * NotificationManager, and keeps a sounds on/off switch.
 */
package ch.solvitra.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import ch.solvitra.android.R;
import ch.solvitra.android.SBAApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {

    private final SBAApplication app = (SBAApplication) RuntimeEnvironment.getApplication();
    private final NotificationUtil util = app.getNotificationUtil();

    @Test
    public void soundFilesMapToResourcesAndChannels() {
        // Parallel arrays: file i expects sounds[i] and channels[i]. Names 0 to 3 map to their own
        // resource and channel, while an unknown name (9.wav) and null fall back to notification_0
        // and the default channel.
        String[] files = { "0.wav", "1.wav", "2.wav", "3.wav", "9.wav", null };
        int[] sounds = { R.raw.notification_0, R.raw.notification_1, R.raw.notification_2, R.raw.notification_3,
                R.raw.notification_0, R.raw.notification_0 };
        String[] channels = { "channel-0", "channel-1", "channel-2", "channel-3", "default", "default" };
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], sounds[i], util.getResourceForSoundFile(files[i]));
            assertEquals(files[i], channels[i], util.getChannelIdForSoundFile(files[i]));
        }
    }

    @Test
    public void channelsCarryTheirSounds() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel two = manager.getNotificationChannel("channel-2");
        // A channel's sound is an android.resource URI built from the package name and the numeric
        // resource id; the default channel carries sound 0.
        assertEquals("android.resource://ch.solvitra.android/" + R.raw.notification_2, two.getSound().toString());
        assertEquals("android.resource://ch.solvitra.android/" + R.raw.notification_0,
                manager.getNotificationChannel("default").getSound().toString());
    }

    @Test
    public void soundSwitchIsKept() {
        assertTrue(util.isEnableSounds());
        util.setEnableSounds(false);
        // Sounds start enabled; a new NotificationUtil on the same app reads false, so the switch
        // must be stored outside the instance.
        assertFalse(new NotificationUtil(app).isEnableSounds());
    }
}
