/*
 * Keeps the picked colour as an HSV triple. Touches write into the triple and then redraw and
 * notify the listener. setColor loads the triple from an ARGB int and getColor converts it back,
 * so alpha is lost and the result is always opaque. The square and the bar share one margin, the
 * drawing offset, and every size is a dp value scaled by the screen density. onMeasure,
 * onTouchEvent and onDraw all use the same geometry.
 */
package de.prinomex.lib.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The dialog's picker: a saturation/value square and a hue bar to its right. It has no alpha
 * slider.
 */
public class ColorPickerSquareView extends View implements ColorPickerView {

	/**
	 * Sizes in dp: the square's side, the bar's width, the gap between them, and the margin on
	 * every side.
	 */
	private static final int SQUARE_DP = 200, BAR_DP = 30, SPACING_DP = 10, OFFSET_DP = 5;

	private final float density;
	/**
	 * Hue is in degrees; saturation and value run from 0 to 1. The start is white: hue 0, no
	 * saturation, full value.
	 */
	private final float[] hsv = {0f, 0f, 1f};
	private final Paint paint = new Paint();
	private OnColorChangedListener listener;

	public ColorPickerSquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void setColor(int color, boolean callback) {
		Color.colorToHSV(color, hsv);
		invalidate();
		// When callback is false the colour is set quietly, so a caller can update the picker
		// without its own listener firing back.
		if (callback && listener != null) listener.onColorChanged(getColor());
	}

	@Override
	public int getColor() {
		return Color.HSVToColor(hsv);
	}

	@Override
	public boolean getAlphaSliderVisible() {
		return false;
	}

	@Override
	public float getDrawingOffset() {
		return OFFSET_DP * density;
	}

	private float square() {
		return SQUARE_DP * density;
	}

	private float barLeft() {
		return getDrawingOffset() + square() + SPACING_DP * density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored. Width is margin + square + gap + bar + margin and height
		// is margin + square + margin. At density 1 that is 5+200+10+30+5 = 250 by 5+200+5 = 210.
		setMeasuredDimension(Math.round(barLeft() + (BAR_DP + OFFSET_DP) * density),
				Math.round(square() + 2 * getDrawingOffset()));
	}

	private static float fraction(float position, float start, float length) {
		// The fraction is clamped to 0..1, so a touch or drag past an edge still picks the edge
		// value.
		return Math.max(0f, Math.min(1f, (position - start) / length));
	}

	/**
	 * Left of the bar: x picks the saturation, y the value. On the bar: y picks the hue.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only down and move events change the colour; every other action goes to View.
		if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
			return super.onTouchEvent(event);
		float offset = getDrawingOffset();
		// One y fraction serves both regions. In the square it is inverted into value (top 1,
		// bottom 0). On the bar it sets the hue.
		float y = fraction(event.getY(), offset, square());
		if (event.getX() < barLeft()) {
			hsv[1] = fraction(event.getX(), offset, square());
			hsv[2] = 1f - y;
		} else {
			// Hue runs from 360 at the top to 0 at the bottom, the same as the bar drawn in
			// onDraw. Half way down gives 360 - 180 = 180, which is cyan.
			hsv[0] = 360f - y * 360f;
		}
		invalidate();
		if (listener != null) listener.onColorChanged(getColor());
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float offset = getDrawingOffset();
		// The shaders are rebuilt on every draw because the right-hand end of the saturation
		// gradient depends on the current hue.
		Shader value = new LinearGradient(offset, offset, offset, offset + square(),
				Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		Shader saturation = new LinearGradient(offset, offset, offset + square(), offset,
				Color.WHITE, Color.HSVToColor(new float[]{hsv[0], 1f, 1f}), Shader.TileMode.CLAMP);
		// Multiplying the vertical white-to-black gradient by the horizontal white-to-pure-hue
		// gradient gives each point its saturation, scaled by its value.
		paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(offset, offset, offset + square(), offset + square(), paint);
		int[] hues = new int[7];
		// Seven stops from 360 down to 0 in steps of 60. Top to bottom the bar runs red, magenta,
		// blue, cyan, green, yellow, red.
		for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
		paint.setShader(new LinearGradient(0, offset, 0, offset + square(), hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(barLeft(), offset, barLeft() + BAR_DP * density, offset + square(), paint);
	}
}
