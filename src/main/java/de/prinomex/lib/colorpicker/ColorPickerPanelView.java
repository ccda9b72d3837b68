/*
 * A view that fills itself with one colour inside a one-pixel grey frame. setColor stores the
 * colour and repaints; getColor returns the last value set, which starts as black.
 */
package de.prinomex.lib.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * A panel that shows one colour, with a grey border
 */
public class ColorPickerPanelView extends View {

	private int color = Color.BLACK;

	public ColorPickerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.GRAY);
		// The clip covers all but the outer pixel ring, so that ring keeps the grey from the first
		// fill and forms the border.
		canvas.clipRect(1, 1, getWidth() - 1, getHeight() - 1);
		canvas.drawColor(color);
	}
}
