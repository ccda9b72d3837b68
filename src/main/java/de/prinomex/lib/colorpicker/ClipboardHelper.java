/*
 * Static helpers for the system clipboard. copy stores the text as a plain-text clip with the
 * label "color". paste reads back only the first item of the current clip and turns it into text.
 */
package de.prinomex.lib.colorpicker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts text on the clipboard and reads it back
 */
public final class ClipboardHelper {

	private ClipboardHelper() {
	}

	public static void copy(Context context, String text) {
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("color", text));
	}

	/**
	 * @return the clipboard's text, or <code>null</code> when it holds none
	 */
	public static String paste(Context context) {
		ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip();
		// An empty clipboard, or a clip with no items, gives null instead of an exception. Callers
		// must check for null before parsing.
		if (clip == null || clip.getItemCount() == 0) return null;
		CharSequence text = clip.getItemAt(0).coerceToText(context);
		return text == null ? null : text.toString();
	}
}
