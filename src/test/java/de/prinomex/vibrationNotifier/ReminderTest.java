/*
 * Robolectric tests for the notification listener, the reminder service, the app database, wear
 * messages and backup. They call each component's entry points directly: onNotificationPosted,
 * onStartCommand, and broadcasts. setUp resets statics, opens the database, prepares the billing
 * store, creates a VibrationService, and sets a 100 ms vibration. The listener turns notifications
 * from chosen apps into database rows and starts the service with ADD or REMOVE. The service
 * schedules the reminder with AlarmManager, and on each alarm it vibrates, beeps, tells wear, or
 * stops, depending on the stored preferences.
 */
package de.prinomex.vibrationNotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.backup.BackupHelperDispatcher;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The named preferences file the service reads its reminder settings from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("VibrationNotifier", Context.MODE_PRIVATE);
    /**
     * The listener's own preferences file, where it records whether it is bound.
     */
    private final SharedPreferences listenerPrefs = app.getSharedPreferences("NotificationListener", Context.MODE_PRIVATE);
    /**
     * Shadow of the alarm manager, used to read when the reminder is scheduled and whether it was
     * cancelled.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private AppDatabase db;
    private VibrationService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        db = AppDatabase.getInstance(app);
        TestSupport.playStore();
        service = Robolectric.buildService(VibrationService.class).create().get();
        // commit rather than apply, so the value is written before the service reads it.
        prefs.edit().putInt("duration", 100).commit();
    }

    /**
     * Builds a posted notification with the given package and id. ongoing sets FLAG_ONGOING_EVENT,
     * which the listener filters on.
     */
    private static StatusBarNotification sbn(String packageName, int id, boolean ongoing) {
        Notification n = new Notification();
        if (ongoing) n.flags |= Notification.FLAG_ONGOING_EVENT;
        return new StatusBarNotification(packageName, packageName, id, null, 0, 0, n,
                Process.myUserHandle(), null, 0);
    }

    private NotificationListener listener() {
        return Robolectric.buildService(NotificationListener.class).create().get();
    }

    /**
     * Takes the next started-service intent off the shadow's queue, or null if nothing was started
     * since the last call.
     */
    private String nextServiceAction() {
        Intent next = shadowOf(app).getNextStartedService();
        return next == null ? null : next.getAction();
    }

    /**
     * Gives the service the ADD command directly, the same command the listener starts it with.
     */
    private void add() {
        service.onStartCommand(new Intent(app, VibrationService.class).setAction("ADD"), 0, 1);
    }

    /** Fires the reminder, waits for the threads it starts and returns how long the caller was held, in ms */
    private long alarm() throws InterruptedException {
        // Threads that are alive before the alarm. Any thread found afterwards was started by the
        // service and is joined, so later assertions see its effects.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        long start = System.currentTimeMillis();
        // The alarm is recognised by the int extra "action" set to 1, not by the intent's action.
        service.onStartCommand(new Intent(app, VibrationService.class).putExtra("action", 1), 0, 2);
        long held = System.currentTimeMillis() - start;
        // Each new thread is joined for at most 10 s, so a thread that hangs cannot stall the test
        // for good.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!running.contains(t)) t.join(10_000);
        return held;
    }

    /**
     * Total vibration time recorded by the shadow vibrator, in ms.
     */
    private long vibrated() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void listenerTracksNotificationsOfChosenApps() {
        db.addApp("Mail", "mail");
        // A leftover active row that binding the listener is expected to clear.
        db.addActive("stale", 1);
        NotificationListener listener = listener();
        // Binding records the listener as enabled and clears stale active rows.
        listener.onBind(new Intent());
        assertTrue(listenerPrefs.getBoolean("listenerEnabled", false));
        assertFalse(db.hasActive());

        // Neither another package nor an ongoing notification from the chosen app adds a row, with
        // the ongoing preference left at its default.
        listener.onNotificationPosted(sbn("other", 1, false));
        listener.onNotificationPosted(sbn("mail", 2, true));
        assertFalse(db.hasActive());
        // The first active row starts the service with ADD. A second row for the same app starts
        // nothing further.
        listener.onNotificationPosted(sbn("mail", 3, false));
        assertEquals("ADD", nextServiceAction());
        listener.onNotificationPosted(sbn("mail", 4, false));
        assertNull(nextServiceAction());

        // Removing one of two rows starts nothing; removing the last one sends REMOVE.
        listener.onNotificationRemoved(sbn("mail", 3, false));
        assertNull(nextServiceAction());
        listener.onNotificationRemoved(sbn("mail", 4, false));
        assertEquals("REMOVE", nextServiceAction());

        // Unbinding clears the enabled flag and every active row, including one added straight to
        // the database.
        db.addActive("mail", 5);
        listener.onUnbind(new Intent());
        assertFalse(listenerPrefs.getBoolean("listenerEnabled", true));
        assertFalse(db.hasActive());
    }

    @Test
    public void allAppsModeTakesAnyAppButAndroidAndOngoingOnesWhenAllowed() {
        // With an ALLAPPS row, any package except "android" is accepted.
        db.addApp("All apps", "ALLAPPS");
        // The default preferences file is named after the package plus "_preferences". With
        // "ongoing" set to false here, an ongoing notification is counted.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("ongoing", false).commit();
        NotificationListener listener = listener();
        listener.onNotificationPosted(sbn("android", 1, false));
        assertFalse(db.hasActive());
        listener.onNotificationPosted(sbn("any.app", 2, true));
        assertTrue(db.hasActive());
        assertEquals("ADD", nextServiceAction());
    }

    @Test
    public void databaseLeftAtVersion1IsUpgradedSoNotificationsAreKept() throws Exception {
        // Reset again, so that getInstance opens the file written below instead of reusing the
        // instance from setUp.
        TestSupport.resetStatics();
        // A version-1 database holding only an apps table, created by hand. Opening it must
        // upgrade it far enough that active rows can be stored.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("apps"), null);
        old.execSQL("CREATE TABLE apps (name TEXT, package TEXT);");
        old.execSQL("INSERT INTO apps VALUES ('Mail', 'mail');");
        old.setVersion(1);
        old.close();
        db = AppDatabase.getInstance(app);
        listener().onNotificationPosted(sbn("mail", 1, false));
        assertTrue(db.hasActive());
        // removeActive returns the number of rows deleted: the one the listener inserted.
        assertEquals(1, db.removeActive("mail", 1));
    }

    @Test
    public void addSchedulesTheReminderAndTheAlarmVibrates() throws Exception {
        // With a 120 s interval, the trigger must be 120 s after some moment between the start and
        // the end of add().
        prefs.edit().putInt("timeSec", 120).commit();
        db.addActive("mail", 1);
        long before = System.currentTimeMillis();
        add();
        long at = alarms.getNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= before + 120_000 && at <= System.currentTimeMillis() + 120_000);
        // Scheduling alone does not vibrate.
        assertEquals(0, vibrated());

        alarm();
        // One alarm vibrates for the 100 ms set in setUp and schedules the next reminder.
        assertEquals(100, vibrated());
        assertTrue(alarms.getNextScheduledAlarm() != null);
    }

    @Test
    public void beepPlaysTheStoredToneAndStopsItWithLimitBeep() throws Exception {
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The tone is registered with the shadow player as 60 s long, so it can be prepared and
        // played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player created is collected, so the last one can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // beep is on in the named file and limitBeep in the default file; the notification volume
        // is raised to 5 so there is something to hear.
        prefs.edit().putBoolean("beep", true).putString("tone", tone.toString()).commit();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("limitBeep", true).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        db.addActive("mail", 1);
        // the 5 seconds of beeping don't hold the main thread
        assertTrue(alarm() < 2500);
        // played (a tone left unplayed stays PREPARED), then stopped and released
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }

    @Test
    public void rowsGoAtTheMaximumCountOnlyWhileMaxIsSet() throws Exception {
        // With max false, reaching maxCount removes nothing, so the row survives two alarms.
        prefs.edit().putInt("maxCount", 2).putBoolean("max", false).commit();
        db.addActive("mail", 1);
        alarm();
        alarm();
        assertTrue(db.hasActive());

        prefs.edit().putBoolean("max", true).commit();
        // Passing null for both package and id clears every active row.
        db.removeActive(null, null);
        db.addActive("mail", 1);
        alarm();
        assertTrue(db.hasActive());
        // The second alarm reaches the count of 2: the rows go, the alarm is cancelled, and the
        // service stops itself.
        alarm();
        assertFalse(db.hasActive());
        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noVibrationInSilentModeOrDuringACall() throws Exception {
        db.addActive("mail", 1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Silent ringer mode suppresses the vibration.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        alarm();
        assertEquals(0, vibrated());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // An off-hook call also suppresses it, even with the ringer back to normal.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        alarm();
        assertEquals(0, vibrated());
    }

    @Test
    public void silentHoursMoveTheReminderToTheirEnd() {
        // From 2 h after the reminder round the clock to 1 h after it: 23 hours, mostly across
        // midnight, with the reminder inside
        prefs.edit().putInt("timeSec", 60).putBoolean("silent", true).commit();
        // The reminder is due 60 s from now. Silent hours run from due + 2 h round the clock to
        // due + 1 h, a 23-hour span that contains due.
        long due = System.currentTimeMillis() + 60_000;
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.setTimeInMillis(due + 2 * 3600_000);
        end.setTimeInMillis(due + 3600_000);
        // Only hour and minute are stored, so the stored end can be up to 59 s earlier than due +
        // 1 h.
        prefs.edit().putInt("silent_start_hour", start.get(Calendar.HOUR_OF_DAY))
                .putInt("silent_start_min", start.get(Calendar.MINUTE))
                .putInt("silent_end_hour", end.get(Calendar.HOUR_OF_DAY))
                .putInt("silent_end_min", end.get(Calendar.MINUTE)).commit();
        db.addActive("mail", 1);
        add();
        long shift = alarms.getNextScheduledAlarm().triggerAtTime - due;
        // Shifting the reminder to the end gives a shift of 1 h, less up to a minute of dropped
        // seconds and the time add() took. Hence the 62 s lower margin and the small upper one.
        assertTrue("shifted by " + shift, shift > 3600_000 - 62_000 && shift < 3600_000 + 2_000);
    }

    @Test
    public void untilDisplayOnClearsEverythingWhenTheScreenComesOn() {
        // until = 1 is the value the Display choice in Settings stores, and it means clearing on
        // screen-on.
        prefs.edit().putInt("until", 1).commit();
        db.addActive("mail", 1);
        add();
        assertTrue(alarms.peekNextScheduledAlarm() != null);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The screen-on broadcast is delivered on the main looper, which must run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(db.hasActive());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void wearIsToldOnAddWithWearInitialAndOnEachReminder() throws Exception {
        // vibrateOnWear in the named file and wearInitial in the default file make add() start
        // WearSend at once.
        prefs.edit().putBoolean("vibrateOnWear", true).commit();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("wearInitial", true).commit();
        db.addActive("mail", 1);
        add();
        assertEquals(WearSend.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Each alarm starts WearSend again.
        alarm();
        Intent wear = shadowOf(app).getNextStartedService();
        assertEquals(WearSend.class.getName(), wear.getComponent().getClassName());
        // No Play services here: the client is built and connects, nothing is sent
        Robolectric.buildService(WearSend.class, wear).create().startCommand(0, 1);

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Cleared first, so the service started by the click is the next one taken.
        shadowOf(app).clearStartedServices();
        // The settings screen's test button starts a service carrying a "test" extra.
        settings.findViewById(R.id.testwear).performClick();
        assertTrue(shadowOf(settings).getNextStartedService().hasExtra("test"));
    }

    @Test
    public void settingsBackUpThePrefsFile() throws Exception {
        BackupAgent agent = new BackupAgent();
        agent.onCreate();
        // Private framework fields are read by reflection: the helper registered under
        // SharedPrefsBackup must back up the VibrationNotifier file as its first group.
        Field helpers = BackupHelperDispatcher.class.getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        Object helper = ((Map<?, ?>) helpers.get(agent.getDispatcher())).get("SharedPrefsBackup");
        Field groups = helper.getClass().getDeclaredField("mPrefGroups");
        groups.setAccessible(true);
        assertEquals("VibrationNotifier", ((String[]) groups.get(helper))[0]);

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Unchecking beep and then vibrate must raise the backup manager's data-changed count by
        // one in total.
        int before = shadowOf(new BackupManager(app)).getDataChangedCount();
        ((CheckBox) settings.findViewById(R.id.beep)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.vibrate)).setChecked(false);
        assertEquals(before + 1, shadowOf(new BackupManager(app)).getDataChangedCount());
    }
}
