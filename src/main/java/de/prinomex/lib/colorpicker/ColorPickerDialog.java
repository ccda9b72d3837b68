package de.prinomex.lib.colorpicker;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class ColorPickerDialog extends Dialog implements View.OnClickListener, ColorPickerView.OnColorChangedListener {
	
	public static OnColorSelectedListener colorSelectedListener;

	private final Context context;
	private ColorPickerView colorPicker;
	private ColorPickerPanelView oldColorPanel, newColorPanel;
	private EditText hexEditText;
	private boolean hexVisible = true;
	private ColorStateList hexTextColors;
	
	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	public ColorPickerDialog(Context context, int initialColor) {
		super(context, ResourceIds.StyleIds.LibTheme_Dialog);

		this.context = context;

		init(initialColor);
	}

	private void init(int color) {
		getWindow().setFormat(PixelFormat.RGBA_8888);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setUp(color);

	}

	private void setUp(int color) {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(ResourceIds.LayoutIds.dialog_color_picker, null);

		setContentView(layout);

		colorPicker = (ColorPickerView) layout.findViewById(ResourceIds.ViewIds.color_picker_view);
		oldColorPanel = (ColorPickerPanelView) layout.findViewById(ResourceIds.ViewIds.old_color_panel);
		newColorPanel = (ColorPickerPanelView) layout.findViewById(ResourceIds.ViewIds.new_color_panel);

		hexEditText = (EditText) layout.findViewById(ResourceIds.ViewIds.hex_val);
		hexEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		hexTextColors = hexEditText.getTextColors();

		hexEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					String s = hexEditText.getText().toString();
					if (s.length() > 5 && s.length() < 10) {
						try {
							int c = ColorConverter.parse(s);
							colorPicker.setColor(c, true);
							hexEditText.setTextColor(hexTextColors);
						} catch (IllegalArgumentException e) {
							hexEditText.setTextColor(Color.RED);
						}
					} else {
						hexEditText.setTextColor(Color.RED);
					}

					return true;
				}
				return false;
			}
		});

		((LinearLayout) oldColorPanel.getParent()).setPadding(
				Math.round(colorPicker.getDrawingOffset()), 0,
				Math.round(colorPicker.getDrawingOffset()), 0);

		oldColorPanel.setOnClickListener(this);
		newColorPanel.setOnClickListener(this);
		colorPicker.setOnColorChangedListener(this);
		oldColorPanel.setColor(color);
		colorPicker.setColor(color, true);
		
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {		
			layout.findViewById(ResourceIds.ViewIds.fromphoto).setOnClickListener(this);
		} else {
			layout.findViewById(ResourceIds.ViewIds.fromphoto).setVisibility(View.GONE);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			findViewById(ResourceIds.ViewIds.copy).setOnClickListener(this);
			findViewById(ResourceIds.ViewIds.paste).setOnClickListener(this);
		}

	}

	@Override
	public void onColorChanged(int color) {

		newColorPanel.setColor(color);

		if (hexVisible) {
			updateHexText(color);
		}
		// on TV devices the color is applied immediately
		if (((UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			if (colorSelectedListener != null) {
				colorSelectedListener.onColorSelected(newColorPanel.getColor());
			}
			dismiss();
		}
	}

	/**
	 * Set if the user is allowed to enter the hex color
	 * 
	 * @param visible
	 *            True if the user can enter the hex color
	 */
	public void setHexVisible(boolean visible) {
		hexVisible = visible;
		if (hexVisible) {
			hexEditText.setVisibility(View.VISIBLE);
			updateHexFilter();
			updateHexText(getColor());
		} else {
			hexEditText.setVisibility(View.GONE);
		}
		findViewById(ResourceIds.ViewIds.copy).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB & visible ? View.VISIBLE : View.GONE);
		findViewById(ResourceIds.ViewIds.paste).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB & visible ? View.VISIBLE : View.GONE);
	}

	private void updateHexFilter() {
		if (isAlphaSliderVisible()) {
			hexEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
		} else {
			hexEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });
		}
	}

	private void updateHexText(int color) {
		if (isAlphaSliderVisible()) {
			hexEditText.setText(ColorConverter.toArgbHex(color).toUpperCase(Locale.getDefault()));
		} else {
			hexEditText.setText(ColorConverter.toRgbHex(color).toUpperCase(Locale.getDefault()));
		}
		hexEditText.setTextColor(hexTextColors);
	}

	/**
	 * Returns whether the alpha slider is visible
	 * 
	 * @return True if the user can set the alpha value
	 */
	public boolean isAlphaSliderVisible() {
		return colorPicker.getAlphaSliderVisible();
	}

	public void setColorSelectedListener(OnColorSelectedListener listener) {
		colorSelectedListener = listener;
	}

	/**
	 * Get the currently selected color.
	 */
	public int getColor() {
		return colorPicker.getColor();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == ResourceIds.ViewIds.new_color_panel) {
			if (colorSelectedListener != null) {
				colorSelectedListener.onColorSelected(newColorPanel.getColor());
			}
			dismiss();
		} else if(v.getId() == ResourceIds.ViewIds.fromphoto) {
			context.startActivity(new Intent(context, ExtractFromPhoto.class));
			dismiss();
		} else if(v.getId() == ResourceIds.ViewIds.copy) {
			ClipboardHelper.copy(context, hexEditText.getText().toString());
			Toast.makeText(context, ResourceIds.StringIds.copied, Toast.LENGTH_SHORT).show();
		} else if(v.getId() == ResourceIds.ViewIds.paste) {
			String c = ClipboardHelper.paste(context);
			if(c != null) {
				try {
					int color = ColorConverter.parse(c);
					colorPicker.setColor(color, true);
					hexEditText.setTextColor(hexTextColors);
				} catch (IllegalArgumentException e) {
					hexEditText.setTextColor(Color.RED);
				}
			}
		}

	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("old_color", oldColorPanel.getColor());
		state.putInt("new_color", newColorPanel.getColor());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		oldColorPanel.setColor(savedInstanceState.getInt("old_color"));
		colorPicker.setColor(savedInstanceState.getInt("new_color"), true);
	}

}
