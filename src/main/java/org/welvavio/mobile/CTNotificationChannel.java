/*
 * Creates the app's low-importance notification channel at most once per process, and only on
 * Android O or later, where channels exist. A static lock keeps concurrent setup calls from racing
 * on the flag.
 */
package org.welvavio.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class CTNotificationChannel {

    public static String NOTIFICATION_CHANNEL_ID = "CalTopo";

    /**
     * Flips to false on the first setup call on API 26 or later. On older devices it stays true,
     * but the version check skips the work anyway.
     */
    private static boolean needsSetup = true;

    private static Object lockObject = new Object();

    public static void setup(ContextWrapper context) {
        synchronized(lockObject) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && needsSetup) {
                // The flag is cleared before the manager is looked up. If the service comes back
                // null, the channel is not created, and later calls do not retry.
                needsSetup = false;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "MapAppNotify", importance);
                notificationChannel.setDescription("MapApp notifications");
                notificationChannel.enableLights(false);
                if(notificationManager != null)
                    notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

}
