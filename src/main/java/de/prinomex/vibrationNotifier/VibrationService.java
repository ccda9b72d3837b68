package de.prinomex.vibrationNotifier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.util.Calendar;

public class VibrationService extends Service {

	private static ScreenReceiver screenReceiver;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        AppDatabase db = AppDatabase.getInstance(this);

        SharedPreferences prefs = getSharedPreferences("VibrationNotifier",
				MODE_MULTI_PROCESS);
		long alarm = System.currentTimeMillis() + prefs.getInt("timeSec", 300) * 1000;

		if (intent != null && intent.getIntExtra("action", 0) == 1) {
			int max = 0;
			if(prefs.getBoolean("max", true)) {
				max = prefs.getInt("maxCount", 5);
			}
            db.incrementActiveCounts(max);
			// vibrateAndBeep waits up to 5 seconds, so it runs off the main thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					vibrateAndBeep();
				}
			}).start();
		} else if(intent != null && "ADD".equals(intent.getAction())) {
			SharedPreferences p = getSharedPreferences(getPackageName() +
					"_preferences",	MODE_MULTI_PROCESS);
			if(p.getBoolean("wearInitial", false)) {
				notifyWear();
			}
		}

        if (db.hasActive()) {
            // check if notifications are still set
            PendingIntent service = PendingIntent.getService(this, 1,
                    new Intent(this, VibrationService.class).putExtra("action", 1),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarm = Math.max(alarm, System.currentTimeMillis());

            if (prefs.getBoolean("silent", false)) {
                Calendar silentStart = Calendar.getInstance();
                silentStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("silent_start_hour", 0));
                silentStart.set(Calendar.MINUTE, prefs.getInt("silent_start_min", 0));
                silentStart.set(Calendar.SECOND, 1);
                silentStart.set(Calendar.MILLISECOND, 0);
                Calendar silentEnd = Calendar.getInstance();
                silentEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("silent_end_hour", 0));
                silentEnd.set(Calendar.MINUTE, prefs.getInt("silent_end_min", 0));
                silentEnd.set(Calendar.SECOND, 1);
                silentEnd.set(Calendar.MILLISECOND, 0);
                if (silentEnd.before(silentStart)) silentEnd.add(Calendar.DAY_OF_MONTH, 1);
                Calendar silentYStart = (Calendar) silentStart.clone();
                silentYStart.add(Calendar.DAY_OF_MONTH, -1);
                Calendar silentYEnd = (Calendar) silentEnd.clone();
                silentYEnd.add(Calendar.DAY_OF_MONTH, -1);

                Calendar alarmC = Calendar.getInstance();
                alarmC.setTimeInMillis(alarm);
                if ((silentStart.before(alarmC) && silentEnd.after(alarmC))
                        || (silentYStart.before(alarmC) && silentYEnd.after(alarmC))) {
                    // is between "silent hours"
                    if (silentYEnd.after(alarmC)) {
                        alarm = silentYEnd.getTimeInMillis();
                    } else {
                        alarm = silentEnd.getTimeInMillis();
                    }
                }
            }
            Utils.setAlarm(this, AlarmManager.RTC_WAKEUP, alarm, service);
            if (prefs.getInt("until", 0) == 1) {
                if (screenReceiver == null) {
                    screenReceiver = new ScreenReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_SCREEN_ON);
                    filter.addAction(Intent.ACTION_USER_PRESENT);
                    registerReceiver(screenReceiver, filter);
                }
            }
		} else {
			stopAlarm();
		}
        db.close();
		if (screenReceiver == null) {
			stopSelf();
			return START_NOT_STICKY;
		} else
			return START_STICKY;
	}

    private void clearNotifications() {
        AppDatabase db = AppDatabase.getInstance(this);
        db.removeActive(null, null);
        db.close();
    }

	private void stopAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent service = PendingIntent.getService(this, 1, new Intent(
				this, VibrationService.class).putExtra("action", 1),
				PendingIntent.FLAG_UPDATE_CURRENT);
		service.cancel();
		am.cancel(service);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (screenReceiver != null) {
			try {
				unregisterReceiver(screenReceiver);
				screenReceiver = null;
			} catch (IllegalArgumentException e) {
				// not registered
			}
		}
	}

	private class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				try {
					unregisterReceiver(this);
					screenReceiver = null;
                    clearNotifications();
                    stopAlarm();
				} catch (IllegalArgumentException e) { /**/}
			}
		}
	}

	private void notifyWear() {
		SharedPreferences prefs = getSharedPreferences("VibrationNotifier",
				MODE_MULTI_PROCESS);
		if (prefs.getBoolean("vibrate", true)
				&& prefs.getBoolean("vibrateOnWear", false)) {
			startService(new Intent(this, WearSend.class));
		}
	}

	private void vibrateAndBeep() {
		notifyWear();
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ZenMode
						.isZenModeOn(this))) {
			// silent mode or "do not disturb" mode
			return;
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
			// during a call
			return;
		}
		SharedPreferences prefs = getSharedPreferences("VibrationNotifier",
				MODE_MULTI_PROCESS);
		if (prefs.getInt("until", 0) == 1
				&& ((PowerManager) getSystemService(Context.POWER_SERVICE))
						.isScreenOn()) {
			clearNotifications();
			stopAlarm();
			return; // screen is on, this will be canceled now
		}
		// wake lock, to make sure the complete vibration finishes on devices
		// running with a
		// minimal cpu load
		PowerManager.WakeLock lock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"VibrationNotifier");
		lock.acquire(10000);
		try {
			if (prefs.getBoolean("vibrate", true)
					&& prefs.getBoolean("vibrateOnDevice", true)) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(prefs.getInt("duration", 1000));
			}

			if (prefs.getBoolean("beep", false)) {
				String s = prefs.getString("tone", null);
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_NOTIFICATION);
				if (s != null)
					uri = Uri.parse(s);
				Ringtone toneRing = RingtoneManager.getRingtone(this, uri);

				if (toneRing == null) {
					// if the set tone no more exists
					uri = RingtoneManager.getActualDefaultRingtoneUri(this,
							RingtoneManager.TYPE_NOTIFICATION);
					toneRing = RingtoneManager.getRingtone(this, uri);
				}
				if (toneRing != null) {
					toneRing.setStreamType(AudioManager.STREAM_NOTIFICATION);
					toneRing.play();
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				if (getSharedPreferences(getPackageName() +
						"_preferences", MODE_MULTI_PROCESS).getBoolean("limitBeep",false)
						&& toneRing != null && toneRing.isPlaying()) {
					// limit the beeping duration only if the user wants it and it's still ringing
					toneRing.stop();
				}
			} else {
				// keep the wake lock held while the vibration runs, at most 5 seconds
				try {
					Thread.sleep(Math.min(5000,
							prefs.getInt("duration", 1000)));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} finally {
			lock.release();
		}
	}
}
