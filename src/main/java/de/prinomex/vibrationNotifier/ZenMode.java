/*
 * Reads the global zen_mode setting on API 21 and newer, treating any value above zero as
 * do-not-disturb being on.
 */
package de.prinomex.vibrationNotifier;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings.Global;
import android.provider.Settings.SettingNotFoundException;

/**
 * Abstract class that handles SDK 21 calls
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class ZenMode {
    public static boolean isZenModeOn(Context context) {
        try {
            // Devices whose manufacturer string contains this fixed name always report off, as
            // does a missing setting.
            if (Build.MANUFACTURER.contains("OnePlus")) return false;
            return Global.getInt(context.getContentResolver(), "zen_mode") > 0;
        } catch (SettingNotFoundException e) {
            return false;
        }
    }
}
