package com.velvino.lgugigibandoffln;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

	// True for a screen of size LARGE or more.
	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// The display width in pixels.
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
