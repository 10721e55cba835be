/*
 * No-argument callback that TcpController hands to TcpService for disconnects.
 */
package com.tortador.cameraboard.listener;

public interface OnDisconnectedListener {
    void onDisconnected();
}
