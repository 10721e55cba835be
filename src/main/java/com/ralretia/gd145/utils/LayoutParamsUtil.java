package com.ralretia.gd145.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes the live preview window.
 */
public class LayoutParamsUtil {

	/**
	 * The view's own layout params (so they keep the parent's type), sized to the largest 16:9
	 * window that fits the screen.
	 */
	public static ViewGroup.LayoutParams setSDLWindowSize(Context context, View view) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = width * 9 / 16;
		if (height > dm.heightPixels) {
			height = dm.heightPixels;
			width = height * 16 / 9;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		return params;
	}
}
