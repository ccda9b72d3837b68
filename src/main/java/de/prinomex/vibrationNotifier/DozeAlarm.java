/*
 * Wraps API 23 calls, an alarm allowed to fire while the device idles and a battery optimization
 * check, so callers can test the SDK version first.
 */
package de.prinomex.vibrationNotifier;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Class that handles SDK 23 calls
 */
@TargetApi(Build.VERSION_CODES.M)
public class DozeAlarm {
    public static void setAllowWhileIdle(AlarmManager am, int type, long triggerAtMillis,
                                         PendingIntent operation) {
        am.setAndAllowWhileIdle(type, triggerAtMillis, operation);
    }

    public static boolean isBatteryOptimized(Context c) {
        // Negates the ignore check, so true means the app is still battery optimized.
        return !((PowerManager) c.getSystemService(Context.POWER_SERVICE))
                .isIgnoringBatteryOptimizations(c.getPackageName());
    }
}
