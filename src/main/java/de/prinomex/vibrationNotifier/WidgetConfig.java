/*
 * Configures a widget when it is placed: the user sets two texts and two colors, which are saved
 * under keys carrying the widget id, the widget is drawn at once, and OK is returned with that id.
 * The chosen colors live in the tags of the two color buttons until saving.
 */
package de.prinomex.vibrationNotifier;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.prinomex.lib.colorpicker.ColorPickerDialog;

public class WidgetConfig extends Activity implements View.OnClickListener {
	private int appWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts as cancelled so leaving the screen without saving cancels the placement.
		setResult(RESULT_CANCELED);
		Bundle extras = getIntent().getExtras();
		// Without extras there is no widget to configure, so the activity ends.
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			setContentView(R.layout.widgetconfig);
			findViewById(R.id.color1).setOnClickListener(this);
			findViewById(R.id.color2).setOnClickListener(this);
			findViewById(R.id.save).setOnClickListener(this);
			// Both tags start as white so saving always finds an Integer even if no color was
			// picked.
			findViewById(R.id.color1).setTag(Color.WHITE);
			findViewById(R.id.color2).setTag(Color.WHITE);
		} else {
			finish();
		}
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.color1:
			case R.id.color2:
				// The picker opens on the color currently stored in the clicked button's tag.
				ColorPickerDialog cp =
						new ColorPickerDialog(WidgetConfig.this, (findViewById(view.getId()).getTag() != null) ? (Integer) findViewById(
								view.getId()).getTag() : Color
								.WHITE);
				cp.setHexVisible(true);
				cp.setColorSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {
					@Override
					public void onColorSelected(int color) {
						// Only the tag changes here; nothing is saved until the save button is
						// tapped.
						WidgetConfig.this.findViewById(view.getId()).setTag(color);
					}
				});
				cp.show();
				break;
			case R.id.save:
				SharedPreferences.Editor editor =
						getSharedPreferences("VibrationNotifierWidgets", Context.MODE_MULTI_PROCESS)
								.edit();
				// An empty field is stored as an empty string, which then replaces the default
				// label in Widget.
				editor.putString("text_" + appWidgetId, ((EditText) findViewById(R.id.text1)).getText()
						.toString());
				editor.putString("text2_" + appWidgetId, ((EditText) findViewById(R.id.text2)).getText()
						.toString());
				editor.putInt("color_" + appWidgetId, (Integer) findViewById(R.id.color1).getTag());
				editor.putInt("color2_" + appWidgetId, (Integer) findViewById(R.id.color2).getTag());
				editor.commit();

				// Draws the widget now with the values just committed.
				AppWidgetManager.getInstance(WidgetConfig.this).updateAppWidget(appWidgetId,
						Widget.buildWidgetViews(appWidgetId, WidgetConfig.this));

				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
				break;
		}
	}
}
