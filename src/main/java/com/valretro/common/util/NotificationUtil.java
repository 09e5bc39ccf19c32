/*
 * Dismisses the shown notification with the given id through the system notification service.
 */
package com.valretro.common.util;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtil {

    public static void cancel(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
