package de.prinomex.lib.colorpicker;

public interface ColorPickerView {

	/**
	 * <p>
	 * Set a OnColorChangedListener to get notified when the color selected by
	 * the user has changed.
	 * </p>
	 */
	void setOnColorChangedListener(ColorPickerView.OnColorChangedListener listener);

	/**
	 * <p>
	 * Set the color of the dialog.
	 * </p>
	 * 
	 * @param callback
	 *            Set it to true if you want the OnColorChangedListener to be
	 *            notified of the color change.
	 */
	void setColor(int color, boolean callback);

	/**
	 * <p>
	 * Get the current color of the dialog.
	 * </p>
	 */
	int getColor();

	/**
	 * <p>
	 * Return the visibility status of the alpha slider.
	 * </p>
	 */
	boolean getAlphaSliderVisible();

    float getDrawingOffset();

    interface OnColorChangedListener {
        void onColorChanged(int color);
    }
}
