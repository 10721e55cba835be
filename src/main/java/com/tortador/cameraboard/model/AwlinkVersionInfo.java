/*
 * Plain holder for three version strings, each set and read through its own getter and setter, and
 * joined into one line by toString for logging.
 */
package com.tortador.cameraboard.model;

public class AwlinkVersionInfo {

    private String flyControlVersion;
    private String flyControlProtocalVersion;
    private String opticalFlowVersion;

    public String getFlyControlVersion() {
        return flyControlVersion;
    }

    public void setFlyControlVersion(String flyControlVersion) {
        this.flyControlVersion = flyControlVersion;
    }

    public String getFlyControlProtocalVersion() {
        return flyControlProtocalVersion;
    }

    public void setFlyControlProtocalVersion(String flyControlProtocalVersion) {
        this.flyControlProtocalVersion = flyControlProtocalVersion;
    }

    public String getOpticalFlowVersion() {
        return opticalFlowVersion;
    }

    public void setOpticalFlowVersion(String opticalFlowVersion) {
        this.opticalFlowVersion = opticalFlowVersion;
    }

    @Override
    public String toString() {
        // Unset fields print as "null".
        return "AwlinkVersionInfo{" +
                ", flyControlVersion=" + flyControlVersion +
                ", flyControlProtocalVersion=" + flyControlProtocalVersion +
                ", opticalFlowVersion=" + opticalFlowVersion +
                "}";
    }
}
