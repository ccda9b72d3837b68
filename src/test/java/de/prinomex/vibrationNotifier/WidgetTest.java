/*
 * Robolectric tests for the home-screen widget and its configuration activity. They create widgets
 * through the shadow AppWidgetManager and store each widget's texts and colours in the
 * VibrationNotifierWidgets preferences, under keys ending in the widget id, then check what Widget
 * draws. Taps go through the views' click handlers, and the main looper is idled afterwards so the
 * work they post has run. Silent hours go into the VibrationNotifier preferences, and WidgetConfig
 * is driven through its text fields, a colour picker dialog and its save button.
 */
package de.prinomex.vibrationNotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.prinomex.lib.colorpicker.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * JUnit builds a new instance for every test, so these fields always refer to the current
     * test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences widgets = app.getSharedPreferences("VibrationNotifierWidgets", Context.MODE_PRIVATE);
    private final ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    private TextView text(int id) {
        // The shadow manager keeps a view for each widget, built from the RemoteViews last pushed
        // to it, so this reads the latest drawn state.
        return manager.getViewFor(id).findViewById(R.id.widgetText);
    }

    private void tap(int id) {
        text(id).performClick();
        // Idling runs what the click posted to the main looper before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetsAreDrawnFromTheirStoredTextAndColour() {
        int[] ids = manager.createWidgets(Widget.class, R.layout.widget, 2);
        // Only the first widget gets stored values. The second falls back to the defaults, white
        // "Disable Notifier", which the assertions below pin down.
        widgets.edit().putString("text_" + ids[0], "Stop").putInt("color_" + ids[0], Color.RED).commit();
        new Widget().onUpdate(app, AppWidgetManager.getInstance(app), ids);
        assertEquals("Stop", text(ids[0]).getText().toString());
        assertEquals(Color.RED, text(ids[0]).getCurrentTextColor());
        assertEquals("Disable Notifier", text(ids[1]).getText().toString());
        assertEquals(Color.WHITE, text(ids[1]).getCurrentTextColor());
    }

    @Test
    public void tapTogglesTheServiceAndRedrawsEveryWidget() {
        int[] ids = manager.createWidgets(Widget.class, R.layout.widget, 2);
        // The text2_/color2_ keys hold what is shown while the service is disabled. The first
        // widget has none stored, so it falls back to "Enable Notifier".
        widgets.edit().putString("text2_" + ids[1], "Start").putInt("color2_" + ids[1], Color.GREEN).commit();
        // A tap on one widget flips the service component's enabled state and redraws every
        // widget, not only the one tapped.
        tap(ids[0]);
        ComponentName service = new ComponentName(app, VibrationService.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(service));
        assertEquals("Enable Notifier", text(ids[0]).getText().toString());
        assertEquals("Start", text(ids[1]).getText().toString());
        assertEquals(Color.GREEN, text(ids[1]).getCurrentTextColor());

        // Tapping the other widget flips the state back. With no text_ stored, that widget shows
        // the default enabled label.
        tap(ids[1]);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(service));
        assertEquals("Disable Notifier", text(ids[1]).getText().toString());
    }

    private void silentHours(Calendar start, Calendar end) {
        app.getSharedPreferences("VibrationNotifier", Context.MODE_PRIVATE).edit().putBoolean("silent", true)
                .putInt("silent_start_hour", start.get(Calendar.HOUR_OF_DAY))
                .putInt("silent_start_min", start.get(Calendar.MINUTE))
                .putInt("silent_end_hour", end.get(Calendar.HOUR_OF_DAY))
                .putInt("silent_end_min", end.get(Calendar.MINUTE)).commit();
    }

    @Test
    public void enablingInsideTheSilentWindowWarns() {
        int id = manager.createWidget(Widget.class, R.layout.widget);
        // The service starts enabled, so this tap disables it and the later tap is an enable.
        tap(id);
        // From 2 h ahead round the clock to 1 h ahead: now is inside, mostly after midnight
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        // At 14:30, for example, the window runs from 16:30 round midnight to 15:30 the next day,
        // so now lies inside it and the toast must end with "won't notify until 15:30".
        start.add(Calendar.HOUR_OF_DAY, 2);
        end.add(Calendar.HOUR_OF_DAY, 1);
        silentHours(start, end);
        tap(id);
        // The toast text is passed as the message so a failure shows what was actually displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .endsWith("won't notify until " + end.get(Calendar.HOUR_OF_DAY) + ":" + end.get(Calendar.MINUTE)));

        ShadowToast.reset();
        // This gives a window from one hour ahead to two hours ahead, 15:30 to 16:30 at 14:30, so
        // now lies outside it.
        start.add(Calendar.HOUR_OF_DAY, -1);
        end.add(Calendar.HOUR_OF_DAY, 1);
        silentHours(start, end);
        // The first tap disables the service, which the previous tap had enabled. The second
        // enables it outside the window, and neither may show a toast.
        tap(id);
        tap(id);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void configurationStoresTextsAndColoursForItsWidget() {
        int id = manager.createWidget(Widget.class, R.layout.widget);
        // setup() runs create, start and resume so the views exist. The widget id arrives as the
        // launch intent extra, as a widget host passes it.
        ActivityController<WidgetConfig> controller = Robolectric.buildActivity(WidgetConfig.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        WidgetConfig config = controller.get();
        ((EditText) config.findViewById(R.id.text1)).setText("On");
        ((EditText) config.findViewById(R.id.text2)).setText("Off");
        // The first colour swatch opens the picker dialog. Entering a hex value and pressing Done
        // sets the new colour, and clicking the new-colour panel accepts it.
        config.findViewById(R.id.color1).performClick();
        EditText hex = ShadowDialog.getLatestDialog().findViewById(ResourceIds.ViewIds.hex_val);
        hex.setText("#00FF00");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.ViewIds.new_color_panel).performClick();
        config.findViewById(R.id.save).performClick();

        assertEquals("On", widgets.getString("text_" + id, null));
        assertEquals("Off", widgets.getString("text2_" + id, null));
        assertEquals(Color.GREEN, widgets.getInt("color_" + id, 0));
        // The second colour was never picked, so it is saved as white, the same default the widget
        // draws with.
        assertEquals(Color.WHITE, widgets.getInt("color2_" + id, 0));
        // Saving also redraws the widget straight away.
        assertEquals("On", text(id).getText().toString());
        // The result must be OK and carry the widget id for the host to keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());
    }

    @Test
    public void configurationCancelsUnlessSaved() {
        // Without a widget id extra, the activity finishes as soon as it is created.
        assertTrue(Robolectric.buildActivity(WidgetConfig.class).setup().get().isFinishing());
        WidgetConfig config = Robolectric.buildActivity(WidgetConfig.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3)).setup().get();
        // Leaving by back without saving must report RESULT_CANCELED, which makes a widget host
        // drop the new widget.
        config.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());
    }
}
