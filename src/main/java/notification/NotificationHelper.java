/*
 * Supplies a NotificationCompat builder that, on Android O and later, creates its low-importance
 * channel on construction if the system has no channel with that id yet; the helper class itself
 * cannot be instantiated.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/** Notifications of the app. */
public final class NotificationHelper {
    private NotificationHelper() {
    }

    /** A notification builder whose channel is created first when the system has channels. */
    public static class Builder extends NotificationCompat.Builder {
        public Builder(Context context, String channelId, int channelNameRes) {
            super(context, channelId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // An existing channel is left as it is; only a missing id gets a new channel named
                // from channelNameRes.
                if (manager != null && manager.getNotificationChannel(channelId) == null) {
                    manager.createNotificationChannel(new NotificationChannel(channelId,
                            context.getString(channelNameRes), NotificationManager.IMPORTANCE_LOW));
                }
            }
        }
    }
}
