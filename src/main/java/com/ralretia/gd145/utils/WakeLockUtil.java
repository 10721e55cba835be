package com.ralretia.gd145.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while a flight or camera screen is in front. One lock is shared by all
 * screens; release() drops it.
 */
public class WakeLockUtil {

	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "gd145:screen");
			wakeLock.acquire();
		}
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
