/*
 * Lazily creates one BackupManager and tells it that the app's backup data has changed.
 */
package de.prinomex.vibrationNotifier;

import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Build;

/**
 * An abstract class to call the BackupManager API
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public abstract class BackupHelper {

    private static BackupManager bm = null;

    public static void notifyBackupChanged(Context context) {
        // Built from the first caller's context and reused by every later call.
        if (bm == null) bm = new BackupManager(context);
        bm.dataChanged();
    }
}
