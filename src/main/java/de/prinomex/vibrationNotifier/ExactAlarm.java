/*
 * Wraps the API 19 exact alarm call so Utils.setAlarm reaches it only after checking the SDK
 * version.
 */
package de.prinomex.vibrationNotifier;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

/**
 * An abstract class that handles SDK 19 calls
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public abstract class ExactAlarm {

    static void setExact(AlarmManager am, int type, long triggerAtMillis, PendingIntent operation) {
        am.setExact(type, triggerAtMillis, operation);
    }
}
