package com.tortador.cameraboard.listener;

/**
 * 预览相关的CallBack接口
 *
 */

public interface PreviewListener {

    //SPS帧 - 回调方法
    void onSPSFrame(byte[] buffer, int width, int height);

    //ppS帧 - 回调方法
    void onPPSFrame(byte[] buffer);

    //视频帧回调方法
    void onFrame(byte[] buffer);

    //播放结果
    void playResult(int result);
}
