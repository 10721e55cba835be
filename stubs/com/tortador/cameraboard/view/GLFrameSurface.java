// Stand-in for the video library's GL drawing surface. Nothing in the app attaches it; it only
// holds the renderer that PreviewController hands it.
package com.tortador.cameraboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class GLFrameSurface extends SurfaceView {
    private GLFrameRenderer renderer;

    public GLFrameSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean hasRenderer() {
        return renderer != null;
    }

    public GLFrameRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(GLFrameRenderer renderer) {
        this.renderer = renderer;
    }
}
