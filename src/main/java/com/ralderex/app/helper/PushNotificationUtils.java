/*
 * Removes the main-screen push notification through the system NotificationManager, using its
 * fixed id; if the service is unavailable, nothing happens.
 */
package com.ralderex.app.helper;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The main-screen push notification (it opens the main screen with from =
 * "open_camera_from_notification6"); removed once the main screen is back in front.
 */
public class PushNotificationUtils {
    /**
     * cancel removes only the notification with this id and no tag.
     */
    private static final int PUSH_MAIN_NOTIFICATION_ID = 6;

    public static void cancelPushMainNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(PUSH_MAIN_NOTIFICATION_ID);
        }
    }
}
