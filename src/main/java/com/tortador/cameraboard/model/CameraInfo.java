/*
 * Value holder for the board's reported state. CmdController builds it in one go after a sync. The
 * Wi-Fi name, password and version are fixed at construction. The four picture settings have
 * setters for updating the stored copy.
 */
package com.tortador.cameraboard.model;

/**
 * The camera board's state as the last sync reported it. Brightness, contrast and exposure run
 * from -4 to 4; white balance is a mode index from 0 to 5.
 */
public class CameraInfo {

    private String wifiName;
    private String wifiPassword;
    private String version;
    private int brightness;
    private int contrast;
    private int exposure;
    private int whiteBalance;

    /**
     * Keys missing from the sync reply arrive as empty strings and 0, because CmdController reads
     * them with optString and optInt.
     */
    public CameraInfo(String wifiName, String wifiPassword, String version, int brightness,
                      int contrast, int exposure, int whiteBalance) {
        this.wifiName = wifiName;
        this.wifiPassword = wifiPassword;
        this.version = version;
        this.brightness = brightness;
        this.contrast = contrast;
        this.exposure = exposure;
        this.whiteBalance = whiteBalance;
    }

    public String getWifiName() {
        return wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public String getVersion() {
        return version;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getWhiteBalance() {
        return whiteBalance;
    }

    public void setWhiteBalance(int whiteBalance) {
        this.whiteBalance = whiteBalance;
    }
}
