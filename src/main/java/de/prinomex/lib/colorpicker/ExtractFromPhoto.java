/*
 * An activity that asks a camera app for a picture, samples a 6 by 6 grid of points from the
 * returned bitmap, and shows each distinct colour as a swatch in a grid. Tapping a swatch passes
 * its colour to the static listener on ColorPickerDialog and closes the activity. It also finishes
 * without offering anything when no camera app exists, when the capture is cancelled, or when no
 * bitmap comes back.
 */
package de.prinomex.lib.colorpicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a picture with the camera and offers its colours; a tapped one goes to
 * {@link ColorPickerDialog#colorSelectedListener}
 */
public class ExtractFromPhoto extends Activity {

	/** Samples taken along each side of the picture */
	private static final int SAMPLES = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutIds.extract);
		// The capture is requested only on first creation, so recreating the activity does not
		// start a second one.
		if (savedInstanceState == null) {
			try {
				// The request code 1 is not checked when the result arrives.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, ResourceIds.StringIds.camera_not_found, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera returns the picture as the "data" extra. Anything other than a Bitmap there
		// ends the activity.
		if (resultCode != RESULT_OK || data == null || !(data.getParcelableExtra("data") instanceof Bitmap)) {
			finish();
			return;
		}
		final List<Integer> colors = colorsOf((Bitmap) data.getParcelableExtra("data"));
		GridView grid = (GridView) findViewById(ResourceIds.ViewIds.grid);
		grid.setAdapter(new ArrayAdapter<Integer>(this, 0, colors) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell is reused when the grid offers one. Each cell is a plain View
				// painted with its swatch and at least 48 dp tall.
				View v = convertView != null ? convertView : new View(ExtractFromPhoto.this);
				v.setMinimumHeight(Math.round(48 * getResources().getDisplayMetrics().density));
				v.setBackgroundColor(colors.get(position));
				return v;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener is static and may be unset. The activity closes either way.
				if (ColorPickerDialog.colorSelectedListener != null) {
					ColorPickerDialog.colorSelectedListener.onColorSelected(colors.get(position));
				}
				finish();
			}
		});
		Toast.makeText(this, ResourceIds.StringIds.press_color_to_apply, Toast.LENGTH_LONG).show();
	}

	/**
	 * The distinct colours at a grid of points spread over the picture
	 */
	static List<Integer> colorsOf(Bitmap picture) {
		List<Integer> colors = new ArrayList<>();
		for (int y = 0; y < SAMPLES; y++) {
			for (int x = 0; x < SAMPLES; x++) {
				// The points sit at the centres of equal cells. For a width of 60, x is
				// (2x+1)*60/12, giving 5, 15, 25, 35, 45 and 55.
				int c = picture.getPixel((2 * x + 1) * picture.getWidth() / (2 * SAMPLES),
						(2 * y + 1) * picture.getHeight() / (2 * SAMPLES));
				// contains keeps the order in which colours are first met and drops repeats. A
				// picture with a yellow left half and a magenta right half gives [yellow,
				// magenta].
				if (!colors.contains(c)) colors.add(c);
			}
		}
		return colors;
	}
}
