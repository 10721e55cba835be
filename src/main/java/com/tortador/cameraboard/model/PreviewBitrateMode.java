/*
 * Bitrate modes for preview, mapped to and from the integers 0 and 1.
 */
package com.tortador.cameraboard.model;

public enum PreviewBitrateMode {
    StandardDefinition(0),
    HighDefinition(1);

    private int value;

    private PreviewBitrateMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Unknown values fall back to StandardDefinition; for example, fromValue(5) returns
     * StandardDefinition.
     */
    public static PreviewBitrateMode fromValue(int value) {
        PreviewBitrateMode bitrateMode = StandardDefinition;
        switch (value) {
            case 0:
                bitrateMode = StandardDefinition;
                break;
            case 1:
                bitrateMode = HighDefinition;
                break;
            default:
                break;
        }
        return bitrateMode;
    }
}
