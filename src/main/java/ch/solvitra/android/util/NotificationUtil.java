/*
 * Maps sound file names such as "2.wav" to raw sound resources and notification channel IDs, keeps
 * an on/off sound setting in the "sba" shared preferences, and registers channels with the system.
 * The constructor fills the file-to-channel map that both getChannelIdForSoundFile and
 * createNotificationChannels read. createNotificationChannels registers a default channel plus one
 * channel per mapped file, each with a sound URI taken from getResourceForSoundFile.
 */
package ch.solvitra.android.util;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import ch.solvitra.android.R;

import java.util.HashMap;
import java.util.Map;

import roboguice.util.Ln;

public class NotificationUtil {

    private static final String TAG = NotificationUtil.class.getSimpleName();
    private static final String PREF_ENABLE_SOUND_NAME = "enableSound";

    private Application context;
    /**
     * File name to channel ID, filled once in the constructor and read by both the lookup and
     * channel creation.
     */
    private Map<String, String> soundToChannelId;

    public NotificationUtil(Application context) {
        this.context = context;
        createChannelMapping();
    }

    private void createChannelMapping() {
        soundToChannelId = new HashMap<String, String>();
        soundToChannelId.put("0.wav", "channel-0");
        soundToChannelId.put("1.wav", "channel-1");
        soundToChannelId.put("2.wav", "channel-2");
        soundToChannelId.put("3.wav", "channel-3");
    }

    /**
     * Enable or disable notification sounds.
     *
     * @param enabled True to enable notification sounds
     */
    public void setEnableSounds(boolean enabled) {
        // Writes to the same "sba" file used by the other preference managers, using commit so the
        // value is saved before the method returns.
        SharedPreferences prefs = this.context.getSharedPreferences("sba", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_ENABLE_SOUND_NAME, enabled).commit();
        Ln.i("Set notification sounds enabled: " + enabled);
    }

    /**
     * Check if notification sounds should be enabled.
     *
     * @return True if notification sounds are enabled.
     */
    public boolean isEnableSounds() {
        SharedPreferences prefs = this.context.getSharedPreferences("sba", Context.MODE_PRIVATE);
        // Defaults to true, so sounds stay on until setEnableSounds(false) has been stored.
        return prefs.getBoolean(PREF_ENABLE_SOUND_NAME, true);
    }

    /**
     * Get the ID of the resource for the given sound file.
     * <p>
     * This method must be kept up to date manually with consistent
     * mappings from sound file to resource ID.
     *
     * @param soundFile the relative filename of a sound file
     * @return The ID of the resource for this sound, or the default sound if
     * the soundFile passed is null or unknown.
     */
    public int getResourceForSoundFile(String soundFile) {
        int soundResource;

        // Calling equals on the literal lets a null soundFile reach the fallback branch instead of
        // throwing.
        if ("0.wav".equals(soundFile)) {
            soundResource = R.raw.notification_0;
        } else if ("1.wav".equals(soundFile)) {
            soundResource = R.raw.notification_1;
        } else if ("2.wav".equals(soundFile)) {
            soundResource = R.raw.notification_2;
        } else if ("3.wav".equals(soundFile)) {
            soundResource = R.raw.notification_3;
        } else {
            // Null and any name outside 0.wav to 3.wav end up here and get the notification_0
            // sound.
            Ln.w("Sound file '" + soundFile + "' could not be mapped to a resource, falling back to default");
            soundResource = R.raw.notification_0;
        }

        return soundResource;
    }

    /**
     * Resolves "2.wav" to "channel-2"; null or an unmapped name such as "5.wav" yields the default
     * channel ID from the string resources.
     */
    public String getChannelIdForSoundFile(String soundFile) {
        if (soundFile == null) {
            return context.getString(R.string.default_notification_channel_id);
        }
        
        String channelId = soundToChannelId.get(soundFile);
        if (channelId == null) {
            return context.getString(R.string.default_notification_channel_id);
        }

        return channelId;
    }

    public void createNotificationChannels() {
        // Notification channels exist only from API 26 (O); on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // create default channel
            String defaultChannelId = context.getString(R.string.default_notification_channel_id);
            NotificationChannel defaultChannel =
                    new NotificationChannel(defaultChannelId, context.getString(R.string.default_notification_channel_name),
                            NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes notificationAudioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // Builds an android.resource URI from the package name and the numeric raw resource
            // ID, so the default channel plays notification_0.
            Uri uri = Uri.parse("android.resource://ch.solvitra.android/" + R.raw.notification_0);
            defaultChannel.setSound(uri, notificationAudioAttributes);
            notificationManager.createNotificationChannel(defaultChannel);
            Log.d(TAG, "Created notification channel: " + defaultChannel.getId());

            // iterate over the specific sound channels
            for (Map.Entry<String, String> specificSound : soundToChannelId.entrySet()) {
                String fileName = specificSound.getKey();
                String channelId = specificSound.getValue();
                // Reuses the file-to-resource lookup, so a map key not handled there would
                // silently get the notification_0 sound.
                int channelResourceId = getResourceForSoundFile(fileName);
                Uri channelUri = Uri.parse("android.resource://ch.solvitra.android/" + channelResourceId);

                // create channel
                NotificationChannel channel =
                        new NotificationChannel(channelId, context.getString(R.string.sighting_notification_channel_name),
                                NotificationManager.IMPORTANCE_HIGH);

                AudioAttributes channelAudioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                // The sound must be set before createNotificationChannel, since the system takes
                // the channel's sound at creation.
                channel.setSound(channelUri, channelAudioAttributes);

                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "Created notification channel: " + channel.getId());
            }
        }
    }
}
