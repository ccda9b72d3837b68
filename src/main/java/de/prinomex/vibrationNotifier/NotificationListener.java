package de.prinomex.vibrationNotifier;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationListener extends NotificationListenerService {

    @Override
    public IBinder onBind(Intent intent) {
        getSharedPreferences("NotificationListener", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("listenerEnabled", true).commit();

        AppDatabase db = AppDatabase.getInstance(this);
        db.removeActive(null, null);
        db.close();
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        getSharedPreferences("NotificationListener", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("listenerEnabled", false).commit();
        AppDatabase db = AppDatabase.getInstance(this);
        db.removeActive(null, null);
        db.close();
        return super.onUnbind(intent);
    }

    /**
     * Is called when a notification is posted. The given notification is
     * checked against the list of enabled packages and added to the list of
     * active notifications.
     * 
     * The Vibration-Service is started if this is the only active
     * notification
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn.getPackageName().equals("android"))
            return; // notifications of the system package are ignored
        AppDatabase db = AppDatabase.getInstance(this);
        try {
            // check if we have any selected apps
            if (db.isAppAdded("ALLAPPS") || db.isAppAdded(sbn.getPackageName())) {
                // ongoing notifications are skipped while the "ongoing" preference is set
                if (!sbn.isOngoing() || !getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS)
                        .getBoolean("ongoing", true)) {
                    boolean hadNotifications = db.hasActive();
                    db.addActive(sbn.getPackageName(), sbn.getId());
                    if (!hadNotifications) {
                        startService(new Intent(this, VibrationService.class)
                                .setAction("ADD"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
    }

    /**
     * Removes the given notification from the list of active notifications
     * 
     * The Vibration-Service is stopped if no more notifications are left
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }

        AppDatabase db = AppDatabase.getInstance(this);
        boolean removed = db.removeActive(sbn.getPackageName(), sbn.getId()) > 0;
        if (removed) {
            if (!db.hasActive()) {
                startService(new Intent(this, VibrationService.class)
                        .setAction("REMOVE"));
            }
        }
        db.close();
    }
}
