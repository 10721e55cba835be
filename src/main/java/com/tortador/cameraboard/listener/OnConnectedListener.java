/*
 * No-argument callback that TcpController fires once the TCP connection is up.
 */
package com.tortador.cameraboard.listener;

public interface OnConnectedListener {
    void onConnected();
}
