/*
 * Holds the process-wide state. onCreate publishes the instance through getInstance and starts
 * NetWorkService. Screens and CmdController then read and write the shared fields through plain
 * getters and setters. CmdController's sync reply sets the camera and version info from the TCP
 * reader thread, and screens read them with no locking.
 */
package com.ralretia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tortador.cameraboard.model.AwlinkVersionInfo;
import com.tortador.cameraboard.model.CameraInfo;
import com.tortador.cameraboard.model.PreviewBitrateMode;
import com.tortador.cameraboard.model.PreviewResolutionMode;
import com.tortador.common.net.NetWorkService;

import java.util.ArrayList;
import java.util.List;

/**
 * Application object. It holds the state the screens share: the synced camera and version info,
 * the preview modes and the flight switches, and starts NetWorkService.
 */
public class TachApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the platform has created the application.
     */
    private static TachApplication instance;

    /**
     * True while tilt control drives the right stick.
     */
    public boolean isGSensorOn = false;
    /**
     * 0 low, 1 middle, 2 high.
     */
    public int speed_level = 0;

    /**
     * Screens such as GalleryActivity add themselves from their onCreate; nothing shown here
     * removes entries.
     */
    private List<Activity> activities = new ArrayList<>();
    /**
     * Null until the first sync with the device succeeds.
     */
    private CameraInfo cameraInfo;
    /**
     * Set by CmdController.syncWithDevice together with cameraInfo, so it is null before the first
     * successful sync.
     */
    private AwlinkVersionInfo versionInfo;
    /**
     * These three hold their defaults until a screen changes them: 720p preview, high definition
     * bit rate and low bit rate off.
     */
    private PreviewResolutionMode previewResolutionMode = PreviewResolutionMode.R_720P;
    private PreviewBitrateMode previewBitrateMode = PreviewBitrateMode.HighDefinition;
    private boolean lowBitRate = false;

    public static TachApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the service starts, so code that runs afterwards can reach the application
        // through getInstance.
        instance = this;
        startService(new Intent(this, NetWorkService.class));
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public void setCameraInfo(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    public AwlinkVersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(AwlinkVersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    public PreviewResolutionMode getPreviewResolutionMode() {
        return previewResolutionMode;
    }

    public void setPreviewResolutionMode(PreviewResolutionMode previewResolutionMode) {
        this.previewResolutionMode = previewResolutionMode;
    }

    public PreviewBitrateMode getPreviewBitrateMode() {
        return previewBitrateMode;
    }

    public void setPreviewBitrateMode(PreviewBitrateMode previewBitrateMode) {
        this.previewBitrateMode = previewBitrateMode;
    }

    public boolean getLowBitRate() {
        return lowBitRate;
    }

    public void setLowBitRate(boolean lowBitRate) {
        this.lowBitRate = lowBitRate;
    }
}
