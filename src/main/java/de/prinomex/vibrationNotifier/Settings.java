/*
 * Main settings screen for the vibration notifier. It keeps a list of packages in AppDatabase, or
 * a single "ALLAPPS" marker row, and writes every option straight into the "VibrationNotifier"
 * SharedPreferences, usually calling BackupHelper.notifyBackupChanged afterwards. Options covered
 * are vibration, duration, beep tone, repeat interval, until mode, maximum count, silent window
 * and vibration target. onCreate runs two one-time migrations, builds the app rows and wires every
 * listener. onResume chooses the warning card and starts watching ringer and global settings
 * changes, and onPause undoes those registrations. The Wear targets depend on the "premium_wear"
 * flag, which is refreshed through a bound billing service and set after a purchase in
 * onActivityResult.
 */
package de.prinomex.vibrationNotifier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class Settings extends Activity {

    /**
     * Rows the user has tapped to mark for deletion; each row's tag is its package name, and the
     * delete button is shown only while this list is non-empty.
     */
    private final List<View> selectedViews = new LinkedList<View>();

    /**
     * Set in onServiceConnected and reset to null on disconnect. It stays null until binding
     * completes, and binding starts only when premium_wear was false at creation.
     */
    private IInAppBillingService billingService;
    /**
     * Created only on Lollipop and later; onResume registers it and onPause unregisters it under
     * the same version check, so it is never registered while null.
     */
    private ContentObserver settingsObserver;

    /**
     * Refreshes the ringer label on every ringer mode broadcast; it is registered only between
     * onResume and onPause, so updates happen only while the screen is in front.
     */
    private final BroadcastReceiver ringerModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRingerMode();
        }
    };

    /**
     * Billing connection whose callback recomputes premium_wear from the purchases the store
     * reports as owned.
     */
    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The owned-items query runs right after binding. A zero response code is required; on
            // any other code, or on any exception, the stored flag is left unchanged.
            billingService = IInAppBillingService.Stub.asInterface(service);
            try {
                Bundle b = billingService.getPurchases(3, getPackageName(), "inapp", null);
                if (b.getInt("RESPONSE_CODE") == 0) {
                    boolean wearPremium = false;
                    ArrayList<String> owned = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // Each entry is parsed as JSON and only the wear product is examined. Because
                    // wearPremium is reassigned on every match, the last matching entry decides
                    // the result.
                    for (String purchaseS : owned) {
                        final JSONObject purchase = new JSONObject(purchaseS);
                        if (purchase.getString("productId").equals("com.example.vibrationnotifier.wear")) {
                            // purchaseState 0 counts as owned. Any other state marks Wear as
                            // locked and consumes the purchase on a separate thread, keeping the
                            // blocking billing call off the main thread.
                            if (purchase.getInt("purchaseState") == 0) {
                                wearPremium = true;
                            } else {
                                wearPremium = false;
                                // purchase not valid: consume it
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            billingService.consumePurchase(3, getPackageName(),
                                                    purchase.getString("purchaseToken"));
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                    // Committed even when no matching item was found, so the flag becomes false
                    // whenever the owned list lacks the wear product.
                    getSharedPreferences("VibrationNotifier", MODE_MULTI_PROCESS).edit()
                            .putBoolean("premium_wear", wearPremium).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Releases the billing binding and may switch off the Wear vibration choice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while a service is held; billingService is non-null only after a successful
        // connection.
        if (billingService != null) unbindService(billingConnection);
        // When the string from Utils.getApkSize differs from the version string resource,
        // vibrateOnWear is stored as false before the activity is gone.
        if (!Utils.getApkSize(this).equals(getString(R.string.version))) {
            getSharedPreferences("VibrationNotifier", MODE_PRIVATE).edit().putBoolean("vibrateOnWear", false)
                    .commit();
        }
    }

    /**
     * Runs once per creation. The migrations run before the database query, so rows they add
     * appear in the list, and the same AppDatabase instance is closed only after setAllAppsMode
     * has used it.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        final SharedPreferences prefs = getSharedPreferences("VibrationNotifier", Context.MODE_PRIVATE);
        final LinearLayout apps = (LinearLayout) findViewById(R.id.appslist);
        final View delete = findViewById(R.id.delete);
        // Removes every marked package from the database and hides its row with GONE instead of
        // removing it from the layout. The marks are then cleared. The database is opened and
        // closed on each click.
        delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final AppDatabase db = AppDatabase.getInstance(Settings.this);
                for (final View v2 : selectedViews) {
                    db.removeApp((String) v2.getTag());
                    v2.setVisibility(View.GONE);
                }
                db.close();
                selectedViews.clear();
                delete.setVisibility(View.GONE);
            }
        });

        // The Wear test button is looked up with a null check because the layout in use may not
        // contain it; a click starts WearSend with the boolean "test" extra.
        View testWear = findViewById(R.id.testwear);
        if (testWear != null) {
            testWear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Toast.makeText(getApplicationContext(), "Sending test command to Wear device...",
                            Toast.LENGTH_SHORT).show();
                    startService(new Intent(Settings.this, WearSend.class).putExtra("test", Boolean.TRUE));
                }
            });
        }

        // Shared by every app row. A tap toggles the row in selectedViews, using a light grey
        // background as the mark, then shows delete only while at least one row is marked.
        final OnClickListener appClickListener = new OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (selectedViews.contains(v)) {
                    selectedViews.remove(v);
                    v.setBackground(null);
                } else {
                    selectedViews.add(v);
                    v.setBackgroundColor(Color.LTGRAY);
                }
                delete.setVisibility(selectedViews.isEmpty() ? View.GONE : View.VISIBLE);
            }
        };
        final AppDatabase db = AppDatabase.getInstance(this);
        // One-time migration guarded by init2Done. If either dialer package is already listed, a
        // "Missed Calls" row is added for com.android.telecomm when that package is installed,
        // otherwise for com.android.phone without checking that it exists. The flag is set even
        // when nothing was added.
        if (!prefs.getBoolean("init2Done", false)) {
            if (db.isAppAdded("com.google.android.dialer") ||
                    db.isAppAdded("com.android.dialer")) {
                //Google Dialer Missed Call
                try {
                    getPackageManager().getApplicationInfo("com.android.telecomm", 0);
                    db.addApp("Missed Calls", "com.android.telecomm");
                } catch (PackageManager.NameNotFoundException e) {
                    db.addApp("Missed Calls", "com.android.phone");
                }
            }
            prefs.edit().putBoolean("init2Done", true).commit();
        }
        // One-time migration guarded by initDone. The old booleans call, sms and gmail default to
        // true when absent, and each becomes a row for the first installed package among its
        // candidates. If no candidate is installed, nothing is added for that item.
        if (!prefs.getBoolean("initDone", false)) {
            final PackageManager pm = getPackageManager();
            if (prefs.getBoolean("call", true))
                // migration: incoming call notification
                try {
                    pm.getApplicationInfo("com.android.telecomm", 0);
                    db.addApp("Phone", "com.android.telecomm");
                } catch (PackageManager.NameNotFoundException e) {
                    try {
                        pm.getApplicationInfo("com.android.phone", 0);
                        db.addApp("Phone", "com.android.phone");
                    } catch (PackageManager.NameNotFoundException e2) {
                    }
                }
            if (prefs.getBoolean("sms", true))
                // migration: sms notification
                try {
                    pm.getApplicationInfo("com.google.android.talk", 0);
                    db.addApp("SMS", "com.google.android.talk");
                } catch (PackageManager.NameNotFoundException e) {
                    try {
                        pm.getApplicationInfo("com.android.mms", 0);
                        db.addApp("SMS", "com.android.mms");
                    } catch (PackageManager.NameNotFoundException e2) {
                    }
                }
            if (prefs.getBoolean("gmail", true))
                // migration: gmail notification
                try {
                    pm.getApplicationInfo("com.google.android.gm", 0);
                    db.addApp("Gmail", "com.google.android.gm");
                } catch (PackageManager.NameNotFoundException e2) {
                    // don't even have gmail...
                }

            prefs.edit().putBoolean("initDone", true).commit();
        }
        // Loads every stored package except the ALLAPPS marker. On an empty result, moveToFirst
        // leaves the cursor after the last row, so the loop is skipped.
        final Cursor toShow = db
                .queryApps(new String[]{"package"}, "package != 'ALLAPPS'",
                        null, null, null, null);
        toShow.moveToFirst();
        final PackageManager pm = getPackageManager();
        while (!toShow.isAfterLast()) {
            final TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(0, Utils.dpToPx(this, 5), 0, Utils.dpToPx(this, 5));
            // An installed package shows its label, package name and a 25dp icon. A package that
            // is not installed falls back to its bare name with no icon, but still gets a row, so
            // it can be deleted.
            try {
                ApplicationInfo ai = pm.getApplicationInfo(toShow.getString(0), 0);
                tv.setCompoundDrawablePadding(Utils.dpToPx(this, 10));
                tv.setText(ai.loadLabel(pm) + " (" + toShow.getString(0) + ")");
                Drawable d = ai.loadIcon(pm);
                d.setBounds(0, 0, Utils.dpToPx(this, 25),
                        Utils.dpToPx(this, 25));
                tv.setCompoundDrawables(d, null, null, null);
            } catch (PackageManager.NameNotFoundException e) {
                tv.setText(toShow.getString(0));
                tv.setCompoundDrawables(null, null, null, null);
            }
            // The tag is the package name that the delete handler passes to removeApp.
            tv.setTag(toShow.getString(0));
            tv.setOnClickListener(appClickListener);
            apps.addView(tv);
            toShow.moveToNext();
        }
        toShow.close();
        // Whether the ALLAPPS row exists decides between the individual list and the all-apps
        // card.
        setAllAppsMode(db.isAppAdded("ALLAPPS"));
        db.close();
        // Leaves all-apps mode: it removes the ALLAPPS row, calls removeActive(null, null), and
        // shows the individual list and add button again.
        findViewById(R.id.allcard).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                final AppDatabase db = AppDatabase.getInstance(Settings.this);
                db.removeApp("ALLAPPS");
                db.removeActive(null, null);
                db.close();
                setAllAppsMode(false);
            }
        });
        findViewById(R.id.addapp).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v1) {

                // The selection callback receives null for "all apps", which adds the ALLAPPS
                // marker and switches mode. Otherwise the package is stored and a row is appended
                // that matches the startup rows, except that its label has no package name in
                // brackets.
                final AppLoader al = new AppLoader(Settings.this, new AppLoader.AppSelectionListener() {
                    @Override
                    public void onAppSelected(final PackageInfo ai) {
                        final AppDatabase db = AppDatabase.getInstance(Settings.this);
                        if (ai == null) {
                            // no app given: use all apps
                            setAllAppsMode(true);
                            db.addApp("All apps", "ALLAPPS");
                        } else {
                            db.addApp(ai.applicationInfo.loadLabel(pm).toString(), ai.packageName);
                            TextView tv = new TextView(Settings.this);
                            tv.setGravity(Gravity.CENTER_VERTICAL);
                            tv.setPadding(0, Utils.dpToPx(Settings.this, 5), 0, Utils.dpToPx(Settings.this, 5));
                            tv.setText(ai.applicationInfo.loadLabel(pm));
                            Drawable d = ai.applicationInfo.loadIcon(pm);
                            d.setBounds(0, 0, Utils.dpToPx(Settings.this, 25),
                                    Utils.dpToPx(Settings.this, 25));
                            tv.setCompoundDrawablePadding(Utils.dpToPx(Settings.this, 10));
                            tv.setCompoundDrawables(d, null, null, null);
                            tv.setTag(ai.packageName);
                            tv.setOnClickListener(appClickListener);
                            apps.addView(tv);
                        }
                        db.close();
                    }
                });
                al.execute();
            }
        });
        // The vibrate checkbox enables or disables the duration field and the three target buttons
        // together.
        final CheckBox vibrate = (CheckBox) findViewById(R.id.vibrate);
        final EditText duration = (EditText) findViewById(R.id.duration);
        final RadioButton onDevice = (RadioButton) findViewById(R.id.vibrateOnDevice);
        final RadioButton onWear = (RadioButton) findViewById(R.id.vibrateOnWear);
        final RadioButton onWearAndDevice = (RadioButton) findViewById(R.id.vibrateOnDeviceAndWear);
        vibrate.setChecked(prefs.getBoolean("vibrate", true));
        vibrate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("vibrate", isChecked).commit();
                duration.setEnabled(isChecked);
                onDevice.setEnabled(isChecked);
                onWear.setEnabled(isChecked);
                onWearAndDevice.setEnabled(isChecked);
                BackupHelper.notifyBackupChanged(Settings.this);
            }
        });
        // The listener fires only on changes, so the initial enabled state is copied here by hand.
        duration.setEnabled(vibrate.isChecked());
        // Duration defaults to 1000 when never stored.
        duration.setText(((Integer) prefs.getInt("duration", 1000)).toString());
        duration.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Only positive integers are stored. For empty, non-numeric, overflowing or
                // non-positive text the exception is swallowed and the last valid value stays; for
                // example, typing "0" keeps the previous duration.
                try {
                    final int time = Integer.parseInt(duration.getText().toString());
                    if (time <= 0) throw new NumberFormatException("duration is <= 0");
                    prefs.edit().putInt("duration", time).commit();
                    BackupHelper.notifyBackupChanged(Settings.this);
                } catch (final NumberFormatException nfe) {
                }

            }
        });
        // Turning beep on stores the flag, then opens the tone picker. On Marshmallow and later
        // without storage read permission, the permission is requested first with code 3, and
        // onRequestPermissionsResult opens the picker. Turning it off stores false but keeps the
        // saved tone.
        final CheckBox beep = ((CheckBox) findViewById(R.id.beep));
        beep.setChecked(prefs.getBoolean("beep", false));
        beep.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("beep", isChecked).commit();
                BackupHelper.notifyBackupChanged(Settings.this);
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            ContextCompat.checkSelfPermission(Settings.this, READ_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
                        requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, 3);
                    } else {
                        pickTone(prefs.getString("tone", null));
                    }
                }
            }

        });
        final EditText time = (EditText) findViewById(R.id.time);
        // The interval is stored in seconds (default 300) but shown in minutes. Whole minutes
        // print as an integer (300 gives "5"), others as a float (90 gives "1.5").
        if (prefs.getInt("timeSec", 300) % 60 == 0) {
            time.setText(((Integer) (prefs.getInt("timeSec", 300) / 60)).toString());
        } else {
            time.setText(((Float) (prefs.getInt("timeSec", 300) / 60f)).toString());
        }
        time.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                final String toParse = time.getText().toString();
                try {
                    // Input may be fractional minutes and is converted to seconds with truncation:
                    // "1.5" gives 90, while "0.01" gives 0 and is rejected by the check below.
                    final int timeSec = (int) (Float.parseFloat(toParse) * 60);
                    if (timeSec <= 0) throw new NumberFormatException("time is <= 0");
                    prefs.edit().putInt("timeSec", timeSec).commit();
                    BackupHelper.notifyBackupChanged(Settings.this);
                } catch (final NumberFormatException nfe) {
                }

            }
        });
        final RadioGroup until = (RadioGroup) findViewById(R.id.until);
        // "until" is stored as 0 for the dismissed button and 1 for the other; any stored value
        // other than 0 selects the display button.
        until.check(prefs.getInt("until", 0) == 0 ? R.id.dismissed : R.id.display);
        until.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                prefs.edit().putInt("until", checkedId == R.id.dismissed ? 0 : 1).commit();
                BackupHelper.notifyBackupChanged(Settings.this);
            }
        });
        final EditText max = (EditText) findViewById(R.id.maxCount);
        // The maximum count defaults to 5 and is validated like the duration.
        max.setText(((Integer) prefs.getInt("maxCount", 5)).toString());
        max.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    final int maxCount = Integer.parseInt(max.getText().toString());
                    if (maxCount <= 0) throw new NumberFormatException("maxCount is <= 0");
                    prefs.edit().putInt("maxCount", maxCount).commit();
                    BackupHelper.notifyBackupChanged(Settings.this);
                } catch (final NumberFormatException nfe) {
                    // A toast is shown only for non-empty invalid text, so clearing the field
                    // before typing a new number shows no message.
                    if (max.getText().toString().length() > 0) {
                        Toast.makeText(Settings.this, "Invalid number", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        final CheckBox maxBox = (CheckBox) findViewById(R.id.max);
        // The limit checkbox controls whether the count field is editable; a tap on the card flips
        // the box, which runs this listener.
        maxBox.setChecked(prefs.getBoolean("max", true));
        max.setEnabled(maxBox.isChecked());
        maxBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("max", isChecked).commit();
                BackupHelper.notifyBackupChanged(Settings.this);
                max.setEnabled(isChecked);
            }
        });
        findViewById(R.id.limitcard).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                maxBox.setChecked(!maxBox.isChecked());
            }
        });

        final CheckBox silentCheck = (CheckBox) findViewById(R.id.silent);
        final TextView silentText = (TextView) findViewById(R.id.silenttext);
        // Attached before setChecked below, so the stored state also fills the summary, which is
        // why silent is committed and a backup change is signalled on every start. The summary
        // formats H:MM with only the minutes zero-padded; for example, hour 22 and minute 5 give
        // "22:05".
        silentCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    silentText.setText(getString(R.string.silent_time_summary, prefs.getInt("silent_start_hour",
                            0) + ":" + (prefs.getInt("silent_start_min", 0) < 10 ? "0" : "") + prefs.getInt
                            ("silent_start_min", 0), prefs.getInt("silent_end_hour", 0) + ":" + (prefs.getInt
                            ("silent_end_min", 0) < 10 ? "0" : "") + prefs.getInt("silent_end_min", 0)));
                    silentText.setVisibility(View.VISIBLE);
                } else {
                    silentText.setVisibility(View.GONE);
                }
                prefs.edit().putBoolean("silent", isChecked).commit();
                BackupHelper.notifyBackupChanged(Settings.this);
            }
        });
        silentCheck.setChecked(prefs.getBoolean("silent", false));
        // When silent is on, a tap turns it off. When it is off, two chained 24-hour pickers ask
        // for the start and then the end time.
        findViewById(R.id.silentcard).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (silentCheck.isChecked()) {
                    silentCheck.setChecked(false);
                } else {
                    final AlertDialog.Builder b = new AlertDialog.Builder(Settings.this);
                    final TimePicker tp = new TimePicker(Settings.this);
                    tp.setIs24HourView(true);
                    b.setView(tp);
                    b.setMessage(R.string.silent_time_start)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    tp.clearFocus();
                                    // The start time is committed on the first OK, so it stays
                                    // stored even if the end dialog is cancelled. The editor e is
                                    // captured and committed again by the second dialog.
                                    final SharedPreferences.Editor e = prefs.edit();
                                    e.putInt("silent_start_hour", tp.getCurrentHour());
                                    e.putInt("silent_start_min", tp.getCurrentMinute());
                                    e.commit();
                                    dialog.dismiss();
                                    AlertDialog.Builder b = new AlertDialog.Builder(Settings.this);
                                    final TimePicker tp = new TimePicker(Settings.this);
                                    tp.setIs24HourView(true);
                                    b.setView(tp);
                                    b.setMessage(R.string.silent_time_end)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener
                                                    () {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    tp.clearFocus();
                                                    e.putInt("silent_end_hour", tp.getCurrentHour());
                                                    e.putInt("silent_end_min", tp.getCurrentMinute());
                                                    // End time and silent=true are committed together.
                                                    // Checking the box then runs its listener, which
                                                    // rebuilds the summary from the new values.
                                                    e.putBoolean("silent", true);
                                                    e.commit();
                                                    silentCheck.setChecked(true);
                                                    dialog.dismiss();
                                                }
                                            }
                                            ).setNegativeButton(android.R.string.cancel, new DialogInterface
                                            .OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int id) {
                                            // Cancelling either step leaves the box unchecked,
                                            // which stores silent as false.
                                            silentCheck.setChecked(false);
                                            dialog.cancel();
                                        }
                                    });
                                    b.create().show();
                                }
                            }
                    ).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            silentCheck.setChecked(false);
                            dialog.cancel();
                        }
                    });
                    b.create().show();
                }
            }
        });

        // Billing is bound only while Wear is still locked, so once premium_wear is true no later
        // start queries the store.
        if (!prefs.getBoolean("premium_wear", false))
            bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND")
                    .setPackage("com.android.vending"), billingConnection, Context.BIND_AUTO_CREATE);

        final RadioGroup vibrateDevice = (RadioGroup) findViewById(R.id.vibrateDevice);
        // A Wear target is preselected only when vibrateOnWear and premium_wear are both true.
        // vibrateOnDevice (default true) then picks device-and-Wear over Wear only. For example,
        // vibrateOnWear true with premium false still shows device only.
        vibrateDevice.check(prefs.getBoolean("vibrateOnWear", false) &&
                prefs.getBoolean("premium_wear", false) ?
                prefs.getBoolean("vibrateOnDevice", true) ? R.id.vibrateOnDeviceAndWear :
                        R.id.vibrateOnWear : R.id.vibrateOnDevice);

        // Shared by the three target buttons. The flags are stored at once, and a Wear choice
        // without premium also opens the purchase prompt; declining or cancelling that prompt
        // restores device-only through the cancel listener.
        View.OnClickListener l = new OnClickListener() {

            private void showPremiumPrompt() {
                AlertDialog.Builder b = new AlertDialog.Builder(Settings.this);
                b.setMessage(R.string.wearPremium);
                final DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Both dialog buttons use this listener. "No" calls cancel, which runs the
                        // cancel listener and restores device-only, while "yes" only dismisses, so
                        // the Wear flags stay until onActivityResult handles request code 2.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                // The package name is sent as the developer payload, and
                                // onActivityResult accepts the purchase only when it comes back
                                // unchanged.
                                Bundle b = billingService.getBuyIntent(3, getPackageName(),
                                        "com.example.vibrationnotifier.wear", "inapp", getPackageName());
                                if (b.getInt("RESPONSE_CODE") == 0) {
                                    PendingIntent pendingIntent = b.getParcelable("BUY_INTENT");
                                    startIntentSenderForResult(pendingIntent.getIntentSender(), 2, null,
                                            0, 0, 0);
                                }
                            } catch (final Exception e) {
                                // Any exception while requesting the buy intent is shown as a
                                // toast with its class name and message, and the Wear choice
                                // remains stored.
                                Toast.makeText(Settings.this, e.getClass().getName() + ": " + e.getMessage(),
                                        Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        } else {
                            dialog.cancel();
                        }
                    }
                };
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        vibrateDevice.check(R.id.vibrateOnDevice);
                        prefs.edit().putBoolean("vibrateOnWear", false).putBoolean("vibrateOnDevice", true)
                                .commit();
                    }
                });
                b.setPositiveButton(android.R.string.yes, pl);
                b.setNegativeButton(android.R.string.no, pl);
                b.create().show();
            }

            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                    case R.id.vibrateOnDevice:
                        prefs.edit().putBoolean("vibrateOnWear", false).putBoolean("vibrateOnDevice", true)
                                .commit();
                        break;
                    case R.id.vibrateOnDeviceAndWear:
                        if (!prefs.getBoolean("premium_wear", false)) {
                            showPremiumPrompt();
                        }
                        // The Wear flags are written even before a purchase; the purchase result
                        // or the prompt's cancel path resets them to device-only.
                        prefs.edit().putBoolean("vibrateOnWear", true).putBoolean("vibrateOnDevice", true)
                                .commit();
                        break;
                    case R.id.vibrateOnWear:
                        if (!prefs.getBoolean("premium_wear", false)) {
                            showPremiumPrompt();
                        }
                        prefs.edit().putBoolean("vibrateOnWear", true).putBoolean("vibrateOnDevice", false)
                                .commit();
                        break;
                }
                BackupHelper.notifyBackupChanged(Settings.this);
            }
        };
        onDevice.setOnClickListener(l);
        onWear.setOnClickListener(l);
        onWearAndDevice.setOnClickListener(l);

        // The target buttons start enabled or disabled to match the vibrate box, as the duration
        // field did earlier.
        onDevice.setEnabled(vibrate.isChecked());
        onWear.setEnabled(vibrate.isChecked());
        onWearAndDevice.setEnabled(vibrate.isChecked());

        Utils.showSonyDialog(this);

        // On Lollipop and later, changes under global settings re-run updateRingerMode, which then
        // also checks ZenMode. The handler belongs to the thread running onCreate, so the update
        // is posted back to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Handler handler = new Handler();
            settingsObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateRingerMode();
                        }
                    });
                }
            };
        }
    }

    /**
     * Rebuilds the warning card on every return, since listener access, the component state or
     * battery optimisation may have changed elsewhere. A disabled component takes precedence, then
     * missing notification access, then optimisation, and the card hides only when all three are
     * fine. Optimisation alone leaves the settings cards visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The listener flag comes from a separate "NotificationListener" preferences file, read in
        // multi-process mode.
        boolean enabled = getSharedPreferences("NotificationListener", MODE_MULTI_PROCESS)
                .getBoolean("listenerEnabled", false);
        int state = getPackageManager().getComponentEnabledSetting(
                new ComponentName(this, VibrationService.class));
        // DEFAULT counts as enabled, the same rule toggleService uses, so the manifest state alone
        // never shows the disabled warning.
        final boolean appEnabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        final boolean optimized = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                DozeAlarm.isBatteryOptimized(Settings.this);
        View warning = findViewById(R.id.warningcard);
        warning.setVisibility(enabled && appEnabled && !optimized ? View.GONE : View.VISIBLE);
        if (!appEnabled) {
            warning.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleService();
                }
            });
            ((TextView) findViewById(R.id.warningtext)).setText(R.string.app_is_disabled);
        } else if (!enabled) {
            warning.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(Settings.this, "Notification Listener setting not found",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            ((TextView) findViewById(R.id.warningtext)).setText(R.string.notification_access);
        } else if (optimized) {
            warning.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(Settings.this, "Setting not found",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            ((TextView) findViewById(R.id.warningtext)).setText(R.string.battery_optimized);
        }
        setCardsVisible(enabled && appEnabled);
        // RINGER_MODE_CHANGED_ACTION is a sticky broadcast, so registering delivers the current
        // mode at once and the label is filled without a direct call. Registration here must match
        // the unregister calls in onPause.
        registerReceiver(ringerModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getContentResolver().registerContentObserver(android.provider.Settings.Global.CONTENT_URI, true,
                    settingsObserver);

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(ringerModeReceiver);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)getContentResolver().unregisterContentObserver(settingsObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Rate and "more" try a market link first and fall back to the web store page when no activity
     * handles it. Contact opens a page with Utils.getDebugInfo appended as a query value.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rate:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + "com.example.vibrationNotifier"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + "com.example.vibrationNotifier"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return true;
            case R.id.more:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:ExampleDev")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/search?q=pub:ExampleDev"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return true;
            case R.id.contact:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://contact.example/contact.php?app=vn&sys=" + Utils.getDebugInfo(this)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, Preferences.class));
                return true;
            case R.id.enable:
                // The service is toggled only while the listener flag is true; otherwise the item
                // does nothing but is still reported as handled.
                if (getSharedPreferences("NotificationListener", MODE_MULTI_PROCESS)
                        .getBoolean("listenerEnabled", false)) {
                    toggleService();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the system notification tone picker with a default entry and no silent entry. It
     * preselects the stored tone or, when none is stored, the current default notification tone;
     * the answer returns to onActivityResult as request code 1.
     */
    private void pickTone(String currentTone) {
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select tone");
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        if (currentTone == null) {
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION));
        } else {
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentTone));
        }
        startActivityForResult(i, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker opens for request code 3 whether or not the permission was granted, because
        // grantResults is never inspected.
        if (requestCode == 3) {
            pickTone(getSharedPreferences("VibrationNotifier", Context.MODE_PRIVATE).getString("tone", null));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A tone is saved only when the result is OK, the URI is non-null and RingtoneManager can
        // create a Ringtone from it. Every other outcome, including cancelling, falls through and
        // unchecks beep, whose listener then stores beep as false.
        if (requestCode == 1) { // ringtone
            if (resultCode == RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(Settings.this, uri);
                    if (ringtone != null) {
                        getSharedPreferences("VibrationNotifier", MODE_MULTI_PROCESS).edit()
                                .putString("tone", uri.toString()).commit();
                        return;
                    } else {
                        // tone can't be opened
                        Toast.makeText(this, "Tone could not be loaded", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // if some error occured, uncheck the box
            CheckBox beep = (CheckBox) findViewById(R.id.beep);
            beep.setChecked(false);
        } else if (requestCode == 2) {
            // Purchase result. It is accepted when not cancelled and RESPONSE_CODE is 0, and a
            // missing extra also counts as 0. Cancelling or a non-zero code restores device-only
            // vibration.
            if (resultCode != RESULT_CANCELED && data.getIntExtra("RESPONSE_CODE", 0) == 0) {
                try {
                    final JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                    // Only the wear product with a payload equal to the package name changes
                    // premium_wear; any other purchase leaves everything untouched. purchaseState
                    // 0 unlocks, other states store false and consume the purchase on a background
                    // thread.
                    if (purchase.getString("productId").equals("com.example.vibrationnotifier.wear")) {
                        if (purchase.getString("developerPayload").equals(getPackageName())) {
                            boolean success = purchase.getInt("purchaseState") == 0;
                            getSharedPreferences("VibrationNotifier", MODE_MULTI_PROCESS).edit()
                                    .putBoolean("premium_wear", success).commit();
                            if (success) {
                                Toast.makeText(this, "Wear feature unlocked", Toast.LENGTH_SHORT).show();
                            } else {
                                // purchase not valid: consume it
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            billingService.consumePurchase(3, getPackageName(),
                                                    purchase.getString("purchaseToken"));
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                } catch (final Exception e) {
                    // JSON parsing errors, or a missing purchase data string, end here and are
                    // shown as a toast without changing preferences.
                    Toast.makeText(this, e.getClass().getName() + ": " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                ((RadioGroup) findViewById(R.id.vibrateDevice)).check(R.id.vibrateOnDevice);
                getSharedPreferences("VibrationNotifier", MODE_MULTI_PROCESS).edit()
                        .putBoolean("vibrateOnWear", false).putBoolean("vibrateOnDevice", true).commit();
            }
        }
    }

    /**
     * If all apps is added
     */
    private void setAllAppsMode(final boolean value) {
        // true shows the all-apps card and hides the list and add button. The delete button
        // appears only outside all-apps mode with at least one marked row.
        findViewById(R.id.appscard).setVisibility(value ? View.GONE : View.VISIBLE);
        findViewById(R.id.allcard).setVisibility(value ? View.VISIBLE : View.GONE);
        findViewById(R.id.addapp).setVisibility(value ? View.GONE : View.VISIBLE);
        findViewById(R.id.delete).setVisibility(value || selectedViews.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Flips the VibrationService component between disabled and enabled, stopping the service
     * first; DEFAULT counts as enabled, so the first toggle from the manifest state disables it.
     * DONT_KILL_APP keeps this process running. Afterwards the warning card and every home-screen
     * widget are updated through Widget.buildWidgetViews.
     */
    private void toggleService() {
        final PackageManager pm = getPackageManager();
        final int state = pm.getComponentEnabledSetting(new ComponentName(Settings.this, VibrationService.class));
        boolean enabled =
                state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                        state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        stopService(new Intent(Settings.this, VibrationService.class));
        pm.setComponentEnabledSetting(new ComponentName(Settings.this, VibrationService.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // !enabled is the new state, true when the component has just been enabled.
        showDisabledWarning(!enabled);
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(this, Widget.class));
        for (int id : ids) {
            mgr.updateAppWidget(id, Widget.buildWidgetViews(id, this));
        }
    }

    /**
     * The parameter means the service is now enabled; when it is false the card shows the disabled
     * text and a tap toggles again. Listener access and battery optimisation are not considered
     * here; the next onResume recomputes them.
     */
    private void showDisabledWarning(boolean enabled) {
        View warning = findViewById(R.id.warningcard);
        warning.setVisibility(enabled ? View.GONE : View.VISIBLE);
        warning.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleService();
            }
        });
        ((TextView) findViewById(R.id.warningtext)).setText(R.string.app_is_disabled);
        setCardsVisible(enabled);
    }

    /**
     * Reads the ALLAPPS marker from the database on each call to choose between the all-apps card
     * and the list. When visible is false every settings card is hidden, whatever the mode.
     */
    private void setCardsVisible(boolean visible) {
        final AppDatabase db = AppDatabase.getInstance(Settings.this);
        boolean allapps = db.isAppAdded("ALLAPPS");
        db.close();
        findViewById(R.id.allcard).setVisibility(visible && allapps ? View.VISIBLE : View.GONE);
        findViewById(R.id.appscard).setVisibility(visible && !allapps ? View.VISIBLE : View.GONE);
        findViewById(R.id.addapp).setVisibility(visible && !allapps ? View.VISIBLE : View.GONE);
        findViewById(R.id.delete).setVisibility(visible && !selectedViews.isEmpty() ? View.VISIBLE :
                View.GONE);
        findViewById(R.id.notifycard).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.timecard).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.untilcard).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.limitcard).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.silentcard).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the silent text when the ringer is silent or, on Lollipop and later, when ZenMode
     * reports it on; otherwise it shows the vibrate text in vibrate mode, and hides the label in
     * normal mode. Because ZenMode is checked first, a vibrating ringer with ZenMode on shows the
     * silent text.
     */
    private void updateRingerMode() {
        int ringerMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
        TextView ringer = (TextView) findViewById(R.id.ringermode);
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                ZenMode.isZenModeOn(this))) {
            ringer.setVisibility(View.VISIBLE);
            ringer.setText(R.string.ringer_silent);
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            ringer.setVisibility(View.VISIBLE);
            ringer.setText(R.string.ringer_vibrate);
        } else {
            ringer.setVisibility(View.GONE);
        }
    }

}
