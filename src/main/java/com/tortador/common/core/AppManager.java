package com.tortador.common.core;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.tortador.common.utils.Log;

import java.io.File;

public class AppManager {

	private static final String TAG = "AppManager";

	// 应用程序包名称
	public static String packageName = null;
	// cache 目录
	public static String cacheDir = null;
	// apk存储路径
	public static String apkPath = null;
	// 通知
	public static String notification = null;
	//设置缓存信息
	/** 设置信息地址 */
	public static String settingInfoPath = null;
	/** 版本信息地址 */
	public static String appInfoPath = null;

	/**
	 * Call once before reading any of the static paths; until then they are all null.
	 */
	public static void initializeApp(Activity context) {
		packageName = context.getPackageName();
		initCacheDir(context);
		Log.i(TAG, "缓存目录为:" + cacheDir);
	}

	private static void initCacheDir(Context context) {
		String cachePath = "";

		// The external cache is used when storage is mounted or built in, and available; otherwise
		// every derived path sits under the internal cache.
		if ((Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) && context.getExternalCacheDir() != null) {
			Log.i(TAG, "context.getExternalCacheDir():"
					+ context.getExternalCacheDir());
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		cacheDir = cachePath;
		apkPath = cacheDir + "/temp";
		settingInfoPath = cachePath + File.separator + "setting";
		appInfoPath = cachePath + File.separator + "appInfo";

	}

}
