/*
 * Callback with a follow result flag plus source and destination points.
 */
package com.tortador.cameraboard.listener;

import android.graphics.Point;

public interface FollowListener {
    void onFollow(boolean ret, Point src, Point dst);
}
