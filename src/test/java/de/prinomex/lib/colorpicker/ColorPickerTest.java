/*
 * Robolectric tests for the colour picker. setUp opens a ColorPickerDialog on blue with the hex
 * field shown; each test then drives its views through touches on the picker, typed and pasted
 * hex, copy, applying via the new-colour panel, and the from-photo path into ExtractFromPhoto.
 * ColorConverter's parsing and printing are also checked directly. The applied colour is caught in
 * a one-element array that both the dialog and ExtractFromPhoto report to.
 */
package de.prinomex.lib.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    private Activity activity;
    private ColorPickerDialog dialog;
    /**
     * A one-element array so the listener lambda can write into it. It stays 0 until a colour is
     * applied.
     */
    private final int[] selected = {0};

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new ColorPickerDialog(activity, Color.BLUE);
        // The hex field is turned on before show(), because most tests read or type into it.
        dialog.setHexVisible(true);
        dialog.setColorSelectedListener(color -> selected[0] = color);
        dialog.show();
    }

    /**
     * Generic, so callers get the view type they assign to without a cast.
     */
    private <T extends View> T view(int id) {
        return dialog.findViewById(id);
    }

    private String hexText() {
        return ((EditText) view(ResourceIds.ViewIds.hex_val)).getText().toString();
    }

    private int newColor() {
        return ((ColorPickerPanelView) view(ResourceIds.ViewIds.new_color_panel)).getColor();
    }

    /**
     * Only a down event is sent; the picker changes colour on down, so no move or up event is
     * needed.
     */
    private void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void touchingThePickerChangesTheNewPanelAndHex() {
        assertEquals(Color.BLUE, ((ColorPickerPanelView) view(ResourceIds.ViewIds.old_color_panel)).getColor());
        assertEquals("#0000FF", hexText());
        ColorPickerSquareView picker = view(ResourceIds.ViewIds.color_picker_view);
        float density = activity.getResources().getDisplayMetrics().density;
        // Rebuilds the picker's geometry: the square starts at the drawing offset and is 200 dp
        // wide.
        float offset = picker.getDrawingOffset(), square = 200 * density;
        // top right of the square: full saturation and value, hue kept
        touch(picker, offset + square, offset);
        // At the top-right corner, saturation and value are both 1 and the hue is still blue's
        // 240, so the colour stays blue.
        assertEquals(Color.BLUE, newColor());
        // bottom left: black
        touch(picker, offset, offset + square);
        // At the bottom-left corner the value is 0, so the colour is black whatever the hue.
        assertEquals(Color.BLACK, newColor());
        assertEquals("#000000", hexText());
        // half way down the hue bar: cyan, at full saturation and value again
        touch(picker, offset + square, offset);
        // The x position is 20 dp past the square, inside the bar that starts 10 dp after it. Half
        // way down gives hue 360 - 0.5*360 = 180, cyan.
        touch(picker, offset + square + 20 * density, offset + square / 2);
        assertEquals(Color.CYAN, newColor());
        assertEquals("#00FFFF", hexText());
    }

    @Test
    public void typedHexMovesThePickerAndABadOneTurnsRed() {
        EditText hex = view(ResourceIds.ViewIds.hex_val);
        int normal = hex.getCurrentTextColor();
        // The editor action is what applies the typed text.
        hex.setText("FFFF00");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Color.YELLOW, newColor());
        assertEquals(Color.YELLOW, dialog.getColor());
        // G is not a hex digit, so parsing fails. The field turns red and the colour stays yellow.
        hex.setText("#12345G");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Color.RED, hex.getCurrentTextColor());
        assertEquals(Color.YELLOW, newColor());
        // A valid value restores the text colour recorded before any error.
        hex.setText("#FF0000");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(normal, hex.getCurrentTextColor());
    }

    @Test
    public void copyAndPasteGoThroughTheClipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        view(ResourceIds.ViewIds.copy).performClick();
        // Copy writes the RGB form of the current blue and confirms with a toast.
        assertEquals("#0000FF", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(ResourceIds.StringIds.copied), ShadowToast.getTextOfLatestToast());

        // Pasted text without a '#' is accepted.
        clipboard.setPrimaryClip(ClipData.newPlainText("c", "00FF00"));
        view(ResourceIds.ViewIds.paste).performClick();
        assertEquals(Color.GREEN, newColor());
        // Text that cannot be parsed marks the field red, just like a bad typed value.
        clipboard.setPrimaryClip(ClipData.newPlainText("c", "green-ish"));
        view(ResourceIds.ViewIds.paste).performClick();
        assertEquals(Color.RED, ((EditText) view(ResourceIds.ViewIds.hex_val)).getCurrentTextColor());
    }

    @Test
    public void tappingTheNewPanelAppliesTheColour() {
        // A click on the new panel reports its colour to the listener and dismisses the dialog.
        view(ResourceIds.ViewIds.new_color_panel).performClick();
        assertEquals(Color.BLUE, selected[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void hexTextIsParsedBothWays() {
        assertEquals(0xFF123456, ColorConverter.parse("#123456"));
        assertEquals(0xFF123456, ColorConverter.parse("123456"));
        // Eight digits keep the given alpha; six digits get full alpha. Printing RGB drops alpha,
        // and printing ARGB keeps it.
        assertEquals(0x80123456, ColorConverter.parse("#80123456"));
        assertEquals("#123456", ColorConverter.toRgbHex(0x80123456));
        assertEquals("#80123456", ColorConverter.toArgbHex(0x80123456));
        // An empty string, five digits, seven digits, and text with a non-hex character are all
        // rejected.
        for (String bad : new String[]{"", "#12345", "12345678G", "#1234567"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> ColorConverter.parse(bad));
        }
    }

    @Test
    public void fromPhotoIsOfferedOnlyWithACamera() {
        // Robolectric reports no camera by default, so the from-photo button is hidden.
        assertEquals(View.GONE, view(ResourceIds.ViewIds.fromphoto).getVisibility());
        // The feature is set before a second dialog is built, because the first one was built
        // without it.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ColorPickerDialog withCamera = new ColorPickerDialog(activity, Color.BLUE);
        withCamera.show();
        withCamera.findViewById(ResourceIds.ViewIds.fromphoto).performClick();
        // The click starts the extract activity and dismisses the dialog.
        assertEquals(ExtractFromPhoto.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(withCamera.isShowing());
    }

    @Test
    public void photoColoursAreOfferedAndATappedOneApplied() {
        ExtractFromPhoto extract = Robolectric.buildActivity(ExtractFromPhoto.class).setup().get();
        // The capture request is recorded, not run. Its intent is sent back below together with a
        // result.
        Intent camera = shadowOf(extract).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 60x60 picture with a yellow left half and a magenta right half. Three sample columns
        // land in each half, so exactly two distinct colours come out, yellow first.
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.YELLOW);
        for (int y = 0; y < 60; y++) for (int x = 30; x < 60; x++) picture.setPixel(x, y, Color.MAGENTA);
        shadowOf(extract).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));

        GridView grid = extract.findViewById(ResourceIds.ViewIds.grid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(activity.getString(ResourceIds.StringIds.press_color_to_apply), ShadowToast.getTextOfLatestToast());
        // Position 1 is magenta, the second colour met in row-by-row sampling.
        grid.performItemClick(null, 1, 1);
        // The listener set in setUp also receives the colour chosen from the photo, so it lands in
        // selected.
        assertEquals(Color.MAGENTA, selected[0]);
        assertTrue(extract.isFinishing());
    }

    @Test
    public void withoutACameraAppTheExtractionEnds() {
        // With activity checking on, starting an intent that no app resolves throws
        // ActivityNotFoundException. The extract activity answers that with a toast and then
        // finishes.
        shadowOf(activity.getApplication()).checkActivities(true);
        ExtractFromPhoto extract = Robolectric.buildActivity(ExtractFromPhoto.class).setup().get();
        assertEquals(activity.getString(ResourceIds.StringIds.camera_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(extract.isFinishing());
    }
}
