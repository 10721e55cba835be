// Stand-in for the video library's GL renderer of decoded frames. Nothing in the app starts it; it
// keeps the frame size and the latest decoded frame it is given.
package com.tortador.cameraboard.view;

import java.nio.ByteBuffer;

public class GLFrameRenderer {
    private final GLFrameSurface surface;
    private int width;
    private int height;
    private ByteBuffer frame;
    private int format;

    public GLFrameRenderer(GLFrameSurface surface) {
        this.surface = surface;
    }

    /**
     * The size of the frames to come.
     */
    public void update(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A decoded frame of that size and colour format; the surface is asked to draw again.
     */
    public void update(ByteBuffer data, int width, int height, int format) {
        this.frame = data;
        this.width = width;
        this.height = height;
        this.format = format;
        surface.postInvalidate();
    }
}
