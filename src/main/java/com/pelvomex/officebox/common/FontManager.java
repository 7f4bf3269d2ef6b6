/*
 * Static helpers that give a TextView one of three typefaces bundled as OpenType files under the
 * assets "fonts" folder.
 */
package com.pelvomex.officebox.common;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * For setting of font type
 */
public class FontManager {

	/**
	 * Each call loads the font from assets again through Typeface.createFromAsset; nothing is
	 * cached between calls.
	 */
	public static void setTextFontThin(Context context, TextView tv) {
		String path = "fonts/Th.otf";
		Typeface font = Typeface.createFromAsset(context.getAssets(), path);
		tv.setTypeface(font);
	}

	public static void setTextFontLite(Context context, TextView tv) {
		String path = "fonts/Lt.otf";
		Typeface font = Typeface.createFromAsset(context.getAssets(), path);
		tv.setTypeface(font);
	}

	public static void setTextFontRoman(Context context, TextView tv) {
		String path = "fonts/Roman.otf";
		Typeface font = Typeface.createFromAsset(context.getAssets(), path);
		tv.setTypeface(font);
	}

}
