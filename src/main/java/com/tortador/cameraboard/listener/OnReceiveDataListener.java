/*
 * Callback taking received data as a String, registered on TcpService.
 */
package com.tortador.cameraboard.listener;

public interface OnReceiveDataListener {
    void onReceiveData(String data);
}
