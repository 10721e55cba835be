/*
 * Helpers for media files: deleting a file by path, asking the system media scanner to index a
 * file, and building a timestamped .jpg or .mp4 path. The path goes under the storage location
 * chosen by DevMountInfo, and its folder is created if needed.
 */
package com.ralretia.gd145.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralretia.gd145.gallery.DevMountInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MediaUtil {

	/**
	 * Delete file
	 */
	public static void deleteFile(String name) {
		File mp4File = new File(name);
		// A path that does not exist is left alone.
		if (mp4File.exists()) {
			mp4File.delete();
		}
	}

	/**
	 * Add file to system media library
	 */
	public static void mediaScanner(String absoluteFilePath, Context context) {
		// A null or empty path sends no broadcast.
		if (absoluteFilePath != null && absoluteFilePath.length() > 0) {
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scanIntent.setData(Uri.fromFile(new File(absoluteFilePath)));
			context.sendBroadcast(scanIntent);
		}
	}

	/**
	 * Get the current storage directory according to the file type
	 */
	public static String getCurrentPath(boolean isPhoto, Activity activity) {
		Calendar calendar = Calendar.getInstance();
		Date now = new Date(calendar.getTimeInMillis());

		// The name carries milliseconds, in the form yyyyMMdd_HHmmss_SSS followed by .jpg or .mp4.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
		String timestamp = sdf.format(now);
		String fileName=timestamp + (isPhoto ? ".jpg" : ".mp4");
		String paths = null;
		DevMountInfo devMountInfo = DevMountInfo.getInstance(activity);
		paths = devMountInfo.getMemoryAvailable(isPhoto);
		// When no storage location is available, storage permission is requested and null is
		// returned, so callers must handle null.
		if (paths == null) {
			PermissionUtil.verifyStoragePermissions(activity);
			return null;
		}
		File file = new File(paths + File.separator + devMountInfo.getDirFile());
		if (!file.exists()) {
			Log.d("paths", "paths:exists");
			file.mkdirs();
		}

		paths = paths + File.separator + devMountInfo.getDirFile() + File.separator + fileName;
		Log.d("paths", "paths:" + paths);
		return paths;
	}

	private static String addZero(String day) {
		// Pads a one-character string with a leading zero, so "7" becomes "07"; longer strings
		// come back unchanged.
		if (day.length() == 1) {
			day = "0" + day;
		}
		return day;
	}
}
