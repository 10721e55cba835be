package com.ralretia.gd145.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * Where snapshots and recordings go: the external storage root and the app's media folder in it.
 */
public class DevMountInfo {
    /**
     * Free bytes a photo or a recording needs before storage is offered.
     */
    private static final long PHOTO_MIN_FREE = 5L * 1024 * 1024;
    private static final long VIDEO_MIN_FREE = 50L * 1024 * 1024;
    private static final String DIR_FILE = "GD145";
    private static DevMountInfo instance;
    private Context context;

    /**
     * The permission is checked through the application of the activity given last.
     */
    public static synchronized DevMountInfo getInstance(Activity activity) {
        if (instance == null) {
            instance = new DevMountInfo();
        }
        instance.context = activity.getApplicationContext();
        return instance;
    }

    /**
     * The storage root path, or null when external storage is not mounted, the write permission
     * is not granted, or less than the photo or video minimum is free.
     */
    public String getMemoryAvailable(boolean isPhoto) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        File root = Environment.getExternalStorageDirectory();
        if (root.getUsableSpace() < (isPhoto ? PHOTO_MIN_FREE : VIDEO_MIN_FREE)) {
            return null;
        }
        return root.getAbsolutePath();
    }

    /**
     * The media folder's name under the storage root.
     */
    public String getDirFile() {
        return DIR_FILE;
    }
}
