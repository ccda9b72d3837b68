/*
 * Converts between hex colour text and packed ARGB ints. Input may have a leading '#' or not.
 * Output is upper-case hex, either six RGB digits or eight ARGB digits.
 */
package de.prinomex.lib.colorpicker;

import android.graphics.Color;

import java.util.Locale;

/**
 * Converts colours to and from their hex text
 */
public final class ColorConverter {

	private ColorConverter() {
	}

	/**
	 * Parses RRGGBB or AARRGGBB, with or without a leading '#'
	 *
	 * @throws IllegalArgumentException if the text is no such colour
	 */
	public static int parse(String s) {
		return Color.parseColor(s.startsWith("#") ? s : "#" + s);
	}

	public static String toRgbHex(int color) {
		// The mask drops the alpha byte, so 0x80123456 prints as #123456. Locale.US keeps the
		// digits in ASCII.
		return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
	}

	public static String toArgbHex(int color) {
		return String.format(Locale.US, "#%08X", color);
	}
}
