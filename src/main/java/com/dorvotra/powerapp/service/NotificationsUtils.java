/*
 * Reports whether the user allows this app's notifications, by asking the support library's
 * NotificationManagerCompat.
 */
package com.dorvotra.powerapp.service;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationsUtils {

    /**
     * @return whether the app's notifications are on
     */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
