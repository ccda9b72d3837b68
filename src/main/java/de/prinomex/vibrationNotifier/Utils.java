/*
 * Static helpers for the app: a one-time warning dialog on certain devices, dp to pixel
 * conversion, a URL-encoded debug summary of device and settings, reading an entry size from the
 * APK, and alarm scheduling that picks the strongest call the running SDK offers.
 */
package de.prinomex.vibrationNotifier;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.TypedValue;

import java.net.URLEncoder;
import java.util.zip.ZipFile;

public abstract class Utils {

    /**
     * Shown at most once per install; the manufacturer check is lower-cased and the shown flag
     * lives in its own private preferences file.
     */
    public static void showSonyDialog(final Context context) {
        if (Build.MANUFACTURER.toLowerCase().contains("sony") && !context.getSharedPreferences("sony", Context.MODE_PRIVATE)
                .getBoolean("dialogShown", false)) {
            new AlertDialog.Builder(context).setMessage("You seem to use the app on a Sony device - please make sure to disable Sony's STAMINA feature or at least whitelist the app there")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
            // The flag is written right after showing, so the dialog does not return even if it is
            // dismissed without tapping OK.
            context.getSharedPreferences("sony", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("dialogShown", true)
                    .commit();
        }
    }

    /**
     * Converts density pixels into pixels
     *
     * @param c  the context to use
     * @param dp the dp value to convert
     * @return the value in pixels
     */
    public static int dpToPx(Context c, int dp) {
        // applyDimension yields a float that the cast truncates; for example 25 dp at density 1.5
        // gives 37.5 and then 37 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    /**
     * Assembles and returns a URL-encoded string containing the device model and settings of the app,
     * used for debugging
     *
     * @param context the context to use
     * @return a long string containing various informations about the device and the setup
     */
    public static String getDebugInfo(final Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // A failed lookup leaves the text null in the summary.
            version = null;
        }
        SharedPreferences settings =
                context.getSharedPreferences("VibrationNotifier", Context.MODE_MULTI_PROCESS);
        // Read from a separate preferences file, not from the main settings.
        boolean notifier =
                context.getSharedPreferences("NotificationListener", Context.MODE_MULTI_PROCESS)
                        .getBoolean("listenerEnabled", false);
        int state =
                context.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(context, VibrationService.class));
        // DEFAULT counts as enabled here, matching the check in Widget.
        boolean enabled =
                (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                        state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        // The defaults mirror the settings defaults; maxCount and the max flag are joined without
        // a separator, so the defaults read Max: 5true. The last value is the difference of the
        // two strings parsed as integers, and getApkSize falls back to 0 when reading fails.
        String debug =
                "\n-------------\n " +
                        "Manufacturer: " +
                        Build.MANUFACTURER +
                        " Model: " +
                        Build.MODEL +
                        " SDK: " +
                        Build.VERSION.SDK_INT +
                        " App-Version: " +
                        version +
                        " Vibrate: " +
                        settings.getBoolean("vibrate", true) +
                        " Beep: " +
                        settings.getBoolean("beep", false) +
                        " Duration: " +
                        settings.getInt("duration", 1000) +
                        " Time:" +
                        settings.getInt("timeSec", 300) + " Max: " +
                        settings.getInt("maxCount", 5) +
                        settings.getBoolean("max", true) +
                        " Listener: " +
                        notifier +
                        " App: " +
                        enabled + " Devices: " + settings.getBoolean("vibrateOnDevice", false) + "/" + settings.getBoolean("vibrateOnWear", false) + " " + (Integer
                        .valueOf(getApkSize
                                (context)) - Integer.valueOf(context.getString(R.string.version)));

        try {
            // Encodes as UTF-8; if that throws, the single-argument encode with the platform
            // default is used.
            return URLEncoder.encode(debug, "UTF-8");
        } catch (final Exception e) {
            return URLEncoder.encode(debug);
        }
    }

    public static String getApkSize(Context c) {
        try {
            // Opens the installed APK as a zip and reports the size of the entry named by a string
            // resource; any exception, including a missing entry, gives 0.
            ZipFile zf = new ZipFile(c.getPackageCodePath());
            return String.valueOf(zf.getEntry(c.getString(R.string.c)).getSize());
        } catch (Exception e) {
            return "0";
        }
    }

    public static void setAlarm(Context c, int type, long triggerAtMillis, PendingIntent operation) {
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // API 23 and newer may fire in idle mode, API 19 to 22 get an exact alarm, and older
        // versions use set, which is exact on them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) DozeAlarm.setAllowWhileIdle(alarmManager, type, triggerAtMillis, operation);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            ExactAlarm.setExact(alarmManager, type, triggerAtMillis, operation);
        else
            alarmManager.set(type, triggerAtMillis, operation);
    }
}
