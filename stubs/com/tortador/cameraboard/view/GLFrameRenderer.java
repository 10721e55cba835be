// Stand-in for the video library's GL renderer of decoded frames. Nothing in the app starts it; it
// draws nothing and only asks its surface to redraw when a frame comes.
package com.tortador.cameraboard.view;

import java.nio.ByteBuffer;

public class GLFrameRenderer {
    private final GLFrameSurface surface;

    public GLFrameRenderer(GLFrameSurface surface) {
        this.surface = surface;
    }

    /**
     * The size of the frames to come.
     */
    public void update(int width, int height) {
    }

    /**
     * A decoded frame of that size and colour format; the surface is asked to draw again.
     */
    public void update(ByteBuffer data, int width, int height, int format) {
        surface.postInvalidate();
    }
}
