package com.tortador.cameraboard.listener;

/**
 * TF卡插拔时的回调
 *
 */

public interface TFCardListener {

    //挂载成功
    void onMountSuccess(int totalSize, int freeSize, int usedSize);

    //挂载失败
    void onMountFailed(boolean shouldReport);

    //SDCard无法识别
    void onUnspport();

    //TF卡已拔出
    void onUnplugged();
}
