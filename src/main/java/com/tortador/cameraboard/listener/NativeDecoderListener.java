package com.tortador.cameraboard.listener;

import java.nio.ByteBuffer;

/**
 * Receives decoded data as a buffer together with its colour format.
 */
public interface NativeDecoderListener {
    void onDataDecoded(final ByteBuffer byteBuffer, int colorFormat);
}
