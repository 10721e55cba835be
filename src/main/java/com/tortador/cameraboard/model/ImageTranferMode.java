package com.tortador.cameraboard.model;

/**
 * value is the integer code of the mode.
 */
public enum ImageTranferMode {
    ACS(0);

    private int value;

    private ImageTranferMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Unknown codes fall back to ACS.
     */
    public static ImageTranferMode fromValue(int value) {
        ImageTranferMode mode = ACS;
        for (ImageTranferMode m : values()) {
            if (m.value == value) {
                mode = m;
            }
        }
        return mode;
    }
}
