/*
 * Runs an app widget whose single text view switches the VibrationService component on and off.
 * onUpdate and WidgetConfig draw a widget through buildWidgetViews, which attaches a toggle
 * broadcast to it. onReceive handles that broadcast: it flips the component state, warns when
 * enabling falls inside the silent window, then redraws all widgets. Texts and colors come per
 * widget id from the VibrationNotifierWidgets preferences: the text_ and color_ keys while
 * enabled, text2_ and color2_ while disabled.
 */
package de.prinomex.vibrationNotifier;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Date;

/**
 * Provides a widget to en- or disable the vibration notifications
 */
public class Widget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is rebuilt from its own stored texts and colors.
        for (int id : appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildWidgetViews(id, context));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent);

        // Only the toggle action is handled beyond the base class.
        if (intent.getAction().equals("example.vibrationNotifier.TOGGLE")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids =
                    appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget.class));
            // One view set is reused for every widget; each loop pass overwrites text, color and
            // click intent before updating.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            SharedPreferences prefs =
                    context.getSharedPreferences("VibrationNotifierWidgets", Context.MODE_MULTI_PROCESS);

            int state =
                    context.getPackageManager().getComponentEnabledSetting(
                            new ComponentName(context, VibrationService.class));

            // DEFAULT counts as enabled, so a never-toggled service is switched off on the first
            // tap; DONT_KILL_APP keeps the process running.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                    state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                // disable
                context.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(context, VibrationService.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            } else {
                context.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(context, VibrationService.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                // The silent window is checked only when enabling, to warn that notifications stay
                // quiet.
                final SharedPreferences settings =
                        context.getSharedPreferences("VibrationNotifier", Context.MODE_MULTI_PROCESS);
                if (settings.getBoolean("silent", false)) {
                    // All three dates are today; begin and end only get their hours and minutes
                    // replaced, keeping the current seconds.
                    Date now = new Date();
                    Date begin = new Date();
                    Date end = new Date();
                    begin.setHours(settings.getInt("silent_start_hour", 0));
                    begin.setMinutes(settings.getInt("silent_start_min", 0));
                    end.setHours(settings.getInt("silent_end_hour", 0));
                    end.setMinutes(settings.getInt("silent_end_min", 0));
                    // A window that crosses midnight ends the next day. For example, 22:00–07:00
                    // becomes today 22:00 to tomorrow 07:00, or yesterday 22:00 to today 07:00
                    // while today's 22:00 is still ahead.
                    if (end.before(begin)) {
                        // end time is tomorrow
                        end.setTime(end.getTime() + 1000 * 60 * 60 * 24);
                        if (begin.after(now)) {
                            begin.setTime(begin.getTime() - 1000 * 60 * 60 * 24);
                            end.setTime(end.getTime() - 1000 * 60 * 60 * 24);
                        }
                    }

                    // Both comparisons are strict; the end time is printed without zero padding,
                    // so 07:05 appears as 7:5.
                    if (begin.before(now) && end.after(now)) {
                        // within silent time interval -> vibration service
                        // won't notify
                        Toast.makeText(context, "App enabled but still in silent interval -> won't notify until "
                                        + end.getHours() + ":" + end.getMinutes(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            for (int id : ids) {
                // state still holds the value from before the toggle, so DISABLED here means the
                // service was just enabled and the enabled texts apply.
                if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    views.setTextColor(R.id.widgetText,
                            prefs.getInt("color_" + id, Color.WHITE));
                    views.setTextViewText(R.id.widgetText,
                            prefs.getString("text_" + id, "Disable Notifier"));
                } else {
                    views.setTextColor(R.id.widgetText,
                            prefs.getInt("color2_" + id, Color.WHITE));
                    views.setTextViewText(R.id.widgetText,
                            prefs.getString("text2_" + id, "Enable Notifier"));
                }
                // The widget id is the request code, so each widget gets its own broadcast for the
                // same toggle action.
                views.setOnClickPendingIntent(R.id.widgetText, PendingIntent
                        .getBroadcast(context, id, new Intent("example.vibrationNotifier.TOGGLE"), 0));
                appWidgetManager.updateAppWidget(id, views);
            }
        }
    }

    /**
     * Static so WidgetConfig can draw a widget right after saving its settings.
     */
    static RemoteViews buildWidgetViews(int appWidgetId, Context context) {

        SharedPreferences prefs =
                context.getSharedPreferences("VibrationNotifierWidgets", Context.MODE_MULTI_PROCESS);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, appWidgetId,
                        new Intent("example.vibrationNotifier.TOGGLE"), 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setOnClickPendingIntent(R.id.widgetText, pendingIntent);

        // Any state other than DISABLED, DEFAULT included, counts as enabled.
        final boolean isEnabled = context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, VibrationService.class)) != PackageManager
                .COMPONENT_ENABLED_STATE_DISABLED;
        if (isEnabled) {
            views.setTextColor(R.id.widgetText, prefs.getInt("color_" + appWidgetId, Color.WHITE));
            views.setTextViewText(R.id.widgetText,
                    prefs.getString("text_" + appWidgetId, "Disable Notifier"));
        } else {
            views.setTextColor(R.id.widgetText, prefs.getInt("color2_" + appWidgetId,
                    Color.WHITE));
            views.setTextViewText(R.id.widgetText,
                    prefs.getString("text2_" + appWidgetId, "Enable Notifier"));
        }
        return views;
    }
}
