package de.prinomex.vibrationNotifier;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class BackupAgent extends BackupAgentHelper {
	@Override
	public void onCreate() {
		addHelper("SharedPrefsBackup", new SharedPreferencesBackupHelper(this,
				"VibrationNotifier"));
	}
}
