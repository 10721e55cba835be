package com.tortador.cameraboard.model;

/**
 * value is the integer code of the preview size: 0 for 1280x720, 1 for 640x480.
 */
public enum PreviewResolutionMode {
    R_720P(0),
    R_VGA(1);

    private int value;

    private PreviewResolutionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
