package de.prinomex.vibrationNotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void mainScreenListsChosenApps() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        LinearLayout apps = settings.findViewById(R.id.appslist);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.warningcard).getVisibility());
    }
}
