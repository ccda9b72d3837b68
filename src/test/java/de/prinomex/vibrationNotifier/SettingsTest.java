/*
 * Robolectric tests for the Settings activity and the Preferences screen. They cover the list of
 * chosen apps and the app picker, first-start migration, the warning card, the reminder fields and
 * the keys they write, choosing a beep tone behind the storage permission, silent hours, the wear
 * option and its in-app purchase, the enable menu and widgets, the ringer line, the menu links,
 * and what happens on leaving. Each test resets statics, opens the database, and keeps the billing
 * store handle. Most tests first mark both migrations done, so that start() adds no apps of its
 * own.
 */
package de.prinomex.vibrationNotifier;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The named preferences file that Settings writes and the services read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("VibrationNotifier", Context.MODE_PRIVATE);
    private AppDatabase db;
    /**
     * The billing store the activity queries. Tests add purchases to it and read back what is
     * left.
     */
    private PlayStoreStandIn store;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        db = AppDatabase.getInstance(app);
        store = TestSupport.playStore();
    }

    /**
     * Sets both migration flags, so starting Settings skips adding default apps.
     */
    private void migrated() {
        prefs.edit().putBoolean("initDone", true).putBoolean("init2Done", true).commit();
    }

    /**
     * Takes the activity through create, start and resume, and returns it.
     */
    private Settings start() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    /**
     * Text of every visible row in the apps list. Hidden rows are skipped, so the result matches
     * what the user sees.
     */
    private static List<String> rows(Settings settings) {
        LinearLayout list = settings.findViewById(R.id.appslist);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getVisibility() == View.VISIBLE)
                texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Runs every task queued on the main looper so far, such as broadcast deliveries and posted UI
     * updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records the notification listener as enabled, so the warning card moves on to the next
     * missing item.
     */
    private void listenerOn() {
        app.getSharedPreferences("NotificationListener", Context.MODE_PRIVATE).edit()
                .putBoolean("listenerEnabled", true).commit();
    }

    /**
     * Asserts that the warning card is shown and returns its text.
     */
    private String warning(Settings settings) {
        assertEquals(View.VISIBLE, settings.findViewById(R.id.warningcard).getVisibility());
        return ((TextView) settings.findViewById(R.id.warningtext)).getText().toString();
    }

    @Test
    public void mainScreenListsChosenApps() {
        migrated();
        TestSupport.install("com.example.mail", "Mail");
        db.addApp("Mail", "com.example.mail");
        db.addApp("Gone", "gone.app");
        db.addApp("All apps", "ALLAPPS");
        Settings settings = start();
        // An installed app shows its label and package, one that is not installed shows only its
        // package, and the ALLAPPS row gets no line.
        assertEquals(List.of("Mail (com.example.mail)", "gone.app"), rows(settings));
        // With no listener access recorded, the card asks for notification access.
        assertEquals(app.getString(R.string.notification_access), warning(settings));
    }

    @Test
    public void firstStartMigratesOnlyInstalledApps() {
        // Only two of the default apps are installed. Migration adds those two and skips the
        // others, then sets both flags.
        TestSupport.install("com.android.phone", "Phone");
        TestSupport.install("com.google.android.gm", "Gmail");
        start();
        assertTrue(db.isAppAdded("com.android.phone"));
        assertTrue(db.isAppAdded("com.google.android.gm"));
        assertFalse(db.isAppAdded("com.android.mms"));
        assertFalse(db.isAppAdded("com.google.android.talk"));
        assertTrue(prefs.getBoolean("initDone", false) && prefs.getBoolean("init2Done", false));
    }

    @Test
    public void missedCallsAreAddedBesideTheDialer() {
        // Only the first migration is marked done. The second one must add com.android.phone
        // because the dialer is already chosen.
        prefs.edit().putBoolean("initDone", true).commit();
        db.addApp("Phone", "com.android.dialer");
        start();
        assertTrue(db.isAppAdded("com.android.phone"));
    }

    @Test
    public void warningCardTellsWhatIsMissing() {
        migrated();
        listenerOn();
        // With listener access on, the card's next item is the battery optimisation exemption.
        assertEquals(app.getString(R.string.battery_optimized), warning(start()));

        // A disabled VibrationService comes before the battery item in the card, and it hides the
        // notify card.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, VibrationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        Settings settings = start();
        assertEquals(app.getString(R.string.app_is_disabled), warning(settings));
        assertEquals(View.GONE, settings.findViewById(R.id.notifycard).getVisibility());
    }

    @Test
    public void addAppsPicksFromInstalledAppsSortedByLabel() {
        migrated();
        TestSupport.install("com.b.app", "Beta");
        TestSupport.install("com.a.app", "Alpha");
        TestSupport.install("com.c.app", "Added");
        db.addApp("Added", "com.c.app");
        Settings settings = start();
        // The picker's AsyncTask runs on the calling thread, so its list is filled once the looper
        // is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        settings.findViewById(R.id.addapp).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.list);
        // Apps already added are left out of the picker, and entries are sorted by label, so Alpha
        // is at position 0.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(db.isAppAdded("com.a.app"));
        // The main list updates at once. A row added from the picker shows only its label, while
        // the row loaded at start shows label and package.
        assertEquals(List.of("Added (com.c.app)", "Alpha"), rows(settings));
        // Alpha drops out of the picker, which puts Beta at position 0 for the next click.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(db.isAppAdded("com.b.app"));

        ((CheckBox) picker.findViewById(R.id.allapps)).setChecked(true);
        // Ticking all apps hides the list. The button then adds ALLAPPS, and the chosen-apps card
        // disappears.
        assertEquals(View.GONE, list.getVisibility());
        picker.findViewById(R.id.button).performClick();
        assertTrue(db.isAppAdded("ALLAPPS"));
        assertEquals(View.GONE, settings.findViewById(R.id.appscard).getVisibility());

        // Clicking the all-apps card removes ALLAPPS, clears active rows too, and brings the apps
        // card back.
        db.addActive("com.x", 1);
        settings.findViewById(R.id.allcard).performClick();
        assertFalse(db.isAppAdded("ALLAPPS"));
        assertFalse(db.hasActive());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.appscard).getVisibility());
    }

    @Test
    public void selectedAppsAreDeleted() {
        migrated();
        db.addApp("One", "one.app");
        db.addApp("Two", "two.app");
        db.addApp("Three", "three.app");
        Settings settings = start();
        LinearLayout list = settings.findViewById(R.id.appslist);
        View delete = settings.findViewById(R.id.delete);
        // A click selects a row and shows the delete button. A second click deselects it, removes
        // the highlight background, and hides delete again.
        list.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        list.getChildAt(0).performClick();
        assertEquals(View.GONE, delete.getVisibility());
        assertNull(list.getChildAt(0).getBackground());

        // Rows 0 and 2 are One and Three, in the order they were added. Deleting them leaves Two
        // and hides the delete button.
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        delete.performClick();
        assertFalse(db.isAppAdded("one.app") || db.isAppAdded("three.app"));
        assertTrue(db.isAppAdded("two.app"));
        assertEquals(List.of("two.app"), rows(settings));
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void reminderSettingsAreStoredUnderTheKeysTheServicesRead() {
        migrated();
        Settings settings = start();
        ((CheckBox) settings.findViewById(R.id.vibrate)).setChecked(false);
        // Unchecking vibrate stores false and disables the duration field.
        assertFalse(prefs.getBoolean("vibrate", true));
        assertFalse(settings.findViewById(R.id.duration).isEnabled());

        EditText duration = settings.findViewById(R.id.duration);
        // Each edit is stored as it is typed. Text that is not a number, and 0, are rejected, so
        // 250 stays.
        duration.setText("250");
        duration.setText("abc");
        duration.setText("0");
        assertEquals(250, prefs.getInt("duration", 1000));

        EditText time = settings.findViewById(R.id.time);
        // The interval is typed in minutes, with decimals allowed, and stored in seconds: 1.5
        // becomes 90. 0 is rejected.
        time.setText("1.5");
        time.setText("0");
        assertEquals(90, prefs.getInt("timeSec", 300));

        ((RadioGroup) settings.findViewById(R.id.until)).check(R.id.display);
        // Choosing Display stores until as 1.
        assertEquals(1, prefs.getInt("until", 0));

        EditText max = settings.findViewById(R.id.maxCount);
        // A negative count is rejected with a toast, so 7 stays.
        max.setText("7");
        max.setText("-2");
        assertEquals(7, prefs.getInt("maxCount", 5));
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        // Clicking the limit card stores max as false and disables the count field.
        settings.findViewById(R.id.limitcard).performClick();
        assertFalse(prefs.getBoolean("max", true));
        assertFalse(max.isEnabled());
    }

    @Test
    public void beepAsksForStorageThenForATone() {
        migrated();
        Settings settings = start();
        CheckBox beep = settings.findViewById(R.id.beep);
        // Checking beep stores it and asks for storage permission with request code 3.
        beep.setChecked(true);
        assertTrue(prefs.getBoolean("beep", false));
        assertEquals(3, shadowOf(settings).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // The grant is fed back by hand. With request code 3, it opens the ringtone picker.
        settings.onRequestPermissionsResult(3, new String[]{READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The tone is registered with the shadow player, so it can be played. Request code 1
        // carries the picker's result.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(500, 0));
        settings.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(
                RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("tone", null));
        assertTrue(beep.isChecked());

        // A URI the media player has no entry for is rejected: beep is unchecked and stored as
        // false.
        settings.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(
                RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/none/1")));
        assertFalse(beep.isChecked());
        assertFalse(prefs.getBoolean("beep", true));
    }

    /**
     * Presses a button on the newest alert dialog, then runs the main-looper work that the press
     * queued.
     */
    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * The newest alert dialog's custom view is the time picker.
     */
    private static TimePicker timePicker() {
        return (TimePicker) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
    }

    @Test
    public void silentHoursAreTakenFromTwoTimePickers() {
        migrated();
        Settings settings = start();
        // The first dialog takes the start time and the second the end time. Answering both with
        // OK stores them and turns silent hours on.
        settings.findViewById(R.id.silentcard).performClick();
        timePicker().setCurrentHour(22);
        timePicker().setCurrentMinute(5);
        answer(AlertDialog.BUTTON_POSITIVE);
        timePicker().setCurrentHour(7);
        timePicker().setCurrentMinute(30);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(22, prefs.getInt("silent_start_hour", 0));
        assertEquals(5, prefs.getInt("silent_start_min", 0));
        assertEquals(7, prefs.getInt("silent_end_hour", 0));
        assertEquals(30, prefs.getInt("silent_end_min", 0));
        assertTrue(prefs.getBoolean("silent", false));
        // The summary pads minutes to two digits but not hours: 22:05 and 7:30.
        assertEquals(app.getString(R.string.silent_time_summary, "22:05", "7:30"),
                ((TextView) settings.findViewById(R.id.silenttext)).getText().toString());

        // A click while silent hours are on turns them off without a dialog. Clicking again and
        // cancelling the first dialog leaves them off.
        settings.findViewById(R.id.silentcard).performClick();
        assertFalse(prefs.getBoolean("silent", true));
        settings.findViewById(R.id.silentcard).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("silent", true));
    }

    @Test
    public void wearNeedsThePurchaseAndUnpaidFallsBackToTheDevice() {
        migrated();
        Settings settings = start();
        // Choosing wear without the purchase shows the premium dialog. OK starts the buy flow with
        // request code 2, and vibrateOnWear is stored as true in the meantime.
        settings.findViewById(R.id.vibrateOnWear).performClick();
        assertEquals(app.getString(R.string.wearPremium),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentSenderRequest buy = shadowOf(settings).getLastIntentSenderRequest();
        assertEquals(2, buy.requestCode);
        assertTrue(prefs.getBoolean("vibrateOnWear", false));
        // the store's purchase screen doesn't run here: the unpaid user backs out of it
        shadowOf(settings).callOnActivityResult(buy.requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled buy falls back to device-only vibration and leaves premium_wear false.
        assertEquals(R.id.vibrateOnDevice, ((RadioGroup) settings.findViewById(R.id.vibrateDevice)).getCheckedRadioButtonId());
        assertFalse(prefs.getBoolean("vibrateOnWear", true));
        assertTrue(prefs.getBoolean("vibrateOnDevice", false));
        assertFalse(prefs.getBoolean("premium_wear", false));

        // Cancelling the premium dialog from the device-and-wear option also keeps device only.
        settings.findViewById(R.id.vibrateOnDeviceAndWear).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("vibrateOnWear", true));
        assertEquals(R.id.vibrateOnDevice, ((RadioGroup) settings.findViewById(R.id.vibrateDevice)).getCheckedRadioButtonId());
    }

    /**
     * Purchase JSON for the wear product. The state is filled in by the caller: the tests treat 0
     * as bought and 1 as not.
     */
    private static String purchase(int state) {
        return "{\"productId\":\"com.example.vibrationnotifier.wear\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\",\"developerPayload\":\"de.prinomex.vibrationNotifier\"}";
    }

    @Test
    public void purchasesAreCheckedOnStartAndAfterTheBuyFlow() throws Exception {
        migrated();
        // A bought purchase already in the store unlocks wear when the activity starts.
        store.addPurchase("token", purchase(0));
        Settings settings = start();
        assertTrue(prefs.getBoolean("premium_wear", false));

        // A result with state 1 clears premium_wear. The purchase is then consumed off the main
        // thread, so the test polls up to 100 times, 20 ms apart, until the store's list is empty.
        settings.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase(1)));
        assertFalse(prefs.getBoolean("premium_wear", true));
        for (int i = 0; i < 100 && !store.getPurchases(3, null, null, null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty(); i++) Thread.sleep(20);
        assertTrue("invalid purchase consumed",
                store.getPurchases(3, null, null, null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());

        // A state-0 result unlocks wear and confirms with a toast.
        settings.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase(0)));
        assertTrue(prefs.getBoolean("premium_wear", false));
        assertEquals("Wear feature unlocked", ShadowToast.getTextOfLatestToast());

        prefs.edit().putBoolean("vibrateOnWear", true).commit();
        // A cancelled buy turns wear off even when it was on.
        settings.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("vibrateOnWear", true));
    }

    @Test
    public void enableSwitchesTheServiceAndRedrawsWidgets() {
        migrated();
        listenerOn();
        // The widget exists before the toggle, so the toggle has something to redraw.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget);
        Settings settings = start();
        // The enable menu item disables VibrationService. The warning card and the widget then
        // offer to enable it, and clicking the card enables it again.
        shadowOf(settings).clickMenuItem(R.id.enable);
        ComponentName service = new ComponentName(app, VibrationService.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(service));
        assertEquals(app.getString(R.string.app_is_disabled), warning(settings));
        TextView widgetText = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widgetText);
        assertEquals("Enable Notifier", widgetText.getText().toString());

        settings.findViewById(R.id.warningcard).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(service));
    }

    @Test
    public void warningCardOpensTheListenerSettings() {
        migrated();
        Settings settings = start();
        // Without listener access, the card opens the system's notification listener settings.
        settings.findViewById(R.id.warningcard).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void ringerLineFollowsTheRingerMode() {
        migrated();
        Settings settings = start();
        TextView ringer = settings.findViewById(R.id.ringermode);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Each ringer change is broadcast, and the looper is idled before the line is checked.
        // Normal mode hides the line.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle();
        assertEquals(app.getString(R.string.ringer_silent), ringer.getText().toString());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle();
        assertEquals(app.getString(R.string.ringer_vibrate), ringer.getText().toString());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle();
        assertEquals(View.GONE, ringer.getVisibility());
    }

    @Test
    public void menuStartsRateMoreContactAndPreferences() {
        migrated();
        Settings settings = start();
        // Rate opens the app's store page and more opens a market link. Contact opens a web page
        // that carries Utils.getDebugInfo. The preferences item starts the Preferences activity.
        shadowOf(settings).clickMenuItem(R.id.rate);
        assertEquals(Uri.parse("market://details?id=com.example.vibrationNotifier"),
                shadowOf(settings).getNextStartedActivity().getData());
        shadowOf(settings).clickMenuItem(R.id.more);
        assertEquals("market", shadowOf(settings).getNextStartedActivity().getData().getScheme());
        shadowOf(settings).clickMenuItem(R.id.contact);
        assertEquals("https://contact.example/contact.php?app=vn&sys=" + Utils.getDebugInfo(settings),
                shadowOf(settings).getNextStartedActivity().getDataString());
        shadowOf(settings).clickMenuItem(R.id.preferences);
        assertEquals(Preferences.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void preferencesShowTheKeysTheServicesRead() {
        // The defaults come from the preferences XML: ongoing and wearVibrateInSilent are on,
        // limitBeep and wearInitial are off.
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        assertTrue(((CheckBoxPreference) preferences.findPreference("ongoing")).isChecked());
        assertFalse(((CheckBoxPreference) preferences.findPreference("limitBeep")).isChecked());
        assertFalse(((CheckBoxPreference) preferences.findPreference("wearInitial")).isChecked());
        assertTrue(((CheckBoxPreference) preferences.findPreference("wearVibrateInSilent")).isChecked());
        ((CheckBoxPreference) preferences.findPreference("ongoing")).setChecked(false);
        // Changing a checkbox writes it under its key in the default preferences file.
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("ongoing", true));
    }

    @Test
    public void leavingTurnsWearOffWhileTheIntegrityCheckFails() {
        migrated();
        prefs.edit().putBoolean("vibrateOnWear", true).commit();
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        // With wear on and no purchase in the store, going through pause, stop and destroy must
        // leave vibrateOnWear false.
        controller.pause().stop().destroy();
        assertFalse(prefs.getBoolean("vibrateOnWear", true));
    }
}
