/*
 * Callback with success and failure outcomes, neither carrying any data.
 */
package com.tortador.cameraboard.listener;

public interface TakePictureListener {
    void onSuccess();

    void onFailed();
}
