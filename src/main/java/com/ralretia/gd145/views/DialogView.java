package com.ralretia.gd145.views;

import android.content.Context;
import android.widget.Toast;

/**
 * Short notices shown to the user.
 */
public class DialogView {

	/**
	 * Shows text as a toast for the given Toast length.
	 */
	public static void showToast(Context context, CharSequence text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
