package com.tortador.cameraboard.model;

/**
 * Commands sent to the camera board. The ordinal is the code on the wire ("cmd"), so new
 * commands go at the end.
 */
public enum ImageTransferCmd {
    //同步相机信息和版本
    CMD_REQ_SYNC_WITH_DEVICE,
    //开始录像
    CMD_REQ_VID_ENC_START,
    //停止录像
    CMD_REQ_VID_ENC_STOP,
    //拍照
    CMD_REQ_VID_ENC_CAPTURE,
    //预览分辨率
    CMD_REQ_CHANGE_PREVIEW_RESOLUTION,
    //预览码率
    CMD_REQ_CHANGE_PREVIEW_BIT_RATE,
    //恢复出厂设置
    CMD_REQ_FACTORY_RESTORE_SET,
    //亮度
    CMD_REQ_SET_BRIGHTNESS,
    //对比度
    CMD_REQ_SET_CONTRAST,
    //曝光
    CMD_REQ_SET_EXPOSURE,
    //白平衡
    CMD_REQ_SET_WHITE_BALANCE,
    //wifi信道
    CMD_REQ_CHANGE_WIFI_CHANNEL;
}
