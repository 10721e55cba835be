/*
 * Reads and writes app settings in the private preferences file named "cachevalue". These are a
 * generic boolean under a caller key, the Wi-Fi SSID and password, the full-screen,
 * altitude-height and test flags, and the image transfer mode. Every method opens the file through
 * the given context, so any context of the app sees the same values. Writes use commit, which
 * saves synchronously before returning.
 */
package com.ralretia.gd145.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortador.cameraboard.model.ImageTranferMode;

public class SharedPreferencesUtil {
	private static final String WIFI_TYPE="wifi_type";
	private static final String FULL_SCREEN = "full_screen";
	private static final String SHARE_PATH = "share_path";
	private static final String WIFI_SSID = "wifi_ssid";
	private static final String WIFI_PASSWORD = "wifi_password";
	private static final String LIFTING = "lifting";
	private static final String AILERON = "aileron";

	/**
	 * The caller's key shares the file with the fixed keys below, so a key such as "isTest" would
	 * read and overwrite that flag.
	 */
	public static void setBoolean(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);
		sp.edit().putBoolean(key, value).commit();

	}

	public static boolean getBoolean(Context context, String key) {

		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);

		// Returns false when the key has never been written.
		return sp.getBoolean(key, false);

	}

	public static void setSSID(Context context, String ssid) {
		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);
		sp.edit().putString(WIFI_SSID, ssid).commit();

	}

	public static String getSSID(Context context) {

		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);

		// Returns an empty string when no SSID has been saved.
		return sp.getString(WIFI_SSID, "");

	}

	public static void setWifiPassword(Context context, String wifipassword) {
		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);
		// The password is stored as given under its key in the same file.
		sp.edit().putString(WIFI_PASSWORD, wifipassword).commit();

	}

	public static String getWifiPassword(Context context) {

		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);

		return sp.getString(WIFI_PASSWORD, "");

	}

	public static void setFullScreen(Context context, boolean isFullScreen) {
		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);
		// The key is the literal "isFullScreen", and isFullScreen must read that same literal.
		sp.edit().putBoolean("isFullScreen", isFullScreen).commit();
	}

	public static boolean isFullScreen(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);
		return sp.getBoolean("isFullScreen", false);
	}

	public static void setAltitudeHeightMode(Context context, boolean isAltitudeHeightMode) {
		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);
		sp.edit().putBoolean("isAltitudeHeightMode", isAltitudeHeightMode).commit();
	}

	public static boolean isAltitudeHeightMode(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);
		return sp.getBoolean("isAltitudeHeightMode", false);
	}

	public static void setTest(Context context, boolean isTest) {
		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);
		sp.edit().putBoolean("isTest", isTest).commit();
	}

	public static boolean isTest(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);
		return sp.getBoolean("isTest", false);
	}

	public static ImageTranferMode getImageTranferMode(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);
		// With nothing stored, the default is the int value of ACS, which fromValue converts back.
		return ImageTranferMode.fromValue(sp.getInt("imageTranferMode", ImageTranferMode.ACS.getValue()));
	}

	public static void setImageTranferMode(Context context, ImageTranferMode imageTranferMode) {
		SharedPreferences sp = context.getSharedPreferences("cachevalue", context.MODE_PRIVATE);
		// Stores the enum as its int from getValue, so fromValue in the getter must accept every
		// value stored here.
		sp.edit().putInt("imageTranferMode", imageTranferMode.getValue()).commit();
	}
	 
}
