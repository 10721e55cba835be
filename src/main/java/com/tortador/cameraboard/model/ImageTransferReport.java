package com.tortador.cameraboard.model;

/**
 * 图片传输时的一些提示信息。
 *
 */

public enum ImageTransferReport {
    //SDCard未插入或者未识别
    MSG_SDCARE,
    //电量过低
    MSG_ELECTRICITY,
    //当前正在跟踪
    MSG_FOLLOW;
}
