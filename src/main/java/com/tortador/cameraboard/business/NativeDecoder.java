/*
 * Decodes H.264 frames on a background thread with an Android MediaCodec. Callers push encoded
 * frames through addData into a concurrent queue capped at ten. The inner DecoderThread takes one
 * frame per pass, queues it as codec input with a counter-based timestamp, then drains every ready
 * output buffer. Each output buffer is either rendered to the configured surface or handed to the
 * listener. One of the createCodec overloads must run first to build the codec and start the
 * thread. destroyCodec stops and joins that thread before releasing the codec, since both touch
 * mCodec, mCount and the queue.
 */
package com.tortador.cameraboard.business;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceView;

import com.tortador.cameraboard.listener.NativeDecoderListener;
import com.tortador.common.utils.Log;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NativeDecoder{
    private static final String TAG = "NativeDecoder";
    public static final String MIME_TYPE = "video/avc";
    public boolean isDecodeOpen;
    public static final String CSD0 = "csd-0";
    public static final String CSD1 = "csd-1";

    private MediaCodec mCodec;
    private DecoderThread decoderThread;
    private int mCount = 0;
    /**
     * Used both as the queue cap in addData and as the decoder thread's sleep in milliseconds.
     */
    private static final int DECODER_TIME_INTERNAL = 10;
    /**
     * Step between input timestamps: frame n since codec creation is queued with n × 30.
     */
    private static final int TIME_INTERNAL = 30;
    /**
     * Shared between callers of addData and the decoder thread, hence a concurrent queue; each
     * entry is one whole encoded frame.
     */
    private Queue<byte[]> data = null;
    private NativeDecoderListener listener;
    /**
     * Whether the codec renders to a surface; without one, decoded output goes to the listener.
     */
    private boolean isRenderToSurface;

    public NativeDecoder() {
        this.data = new ConcurrentLinkedQueue<>();
    }

    public boolean isCodecCreated() {
        return mCodec != null;
    }

    /**
     * Without an output surface. Any exception from create, configure or start is logged and
     * reported as false, never rethrown, and leaves no codec behind. A codec created before is
     * destroyed first.
     */
    public boolean createCodec(NativeDecoderListener lis,
                               byte[] sps,
                               byte[] pps,
                               int width,
                               int height) {
        boolean createSuccess = false;
        if (isCodecCreated()) {
            destroyCodec();
        }
        // Listener and render mode are set before the try, so they change even when creation
        // fails.
        listener = lis;
        isRenderToSurface = false;
        try {
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            MediaFormat mediaFormat = createVideoFormat(sps, pps, width, height);
            mCodec.configure(mediaFormat, null, null, 0);
            mCodec.start();
            Log.d(TAG, "decoderThread mediaFormat in:" + mediaFormat);
            // The thread starts only after configure and start succeed, so it never touches an
            // unstarted codec.
            decoderThread = new DecoderThread();
            decoderThread.start();
            createSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "MediaCodec create error:" + e.getMessage());
            destroyCodec();
        }
        return createSuccess;
    }

    /**
     * Renders decoded frames into the view's surface. A null surfaceView throws inside the try and
     * yields false, as the other createCodec does on a failure.
     */
    public boolean createCodec(NativeDecoderListener lis,
                               SurfaceView surfaceView,
                               byte[] sps,
                               byte[] pps,
                               int width,
                               int height) {
        boolean createSuccess = false;
        if (isCodecCreated()) {
            destroyCodec();
        }
        listener = lis;
        isRenderToSurface = true;
        try {
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            MediaFormat mediaFormat = createVideoFormat(sps, pps, width, height);
            mCodec.configure(mediaFormat, surfaceView.getHolder().getSurface(), null, 0);
            mCodec.start();
            Log.d(TAG, "decoderThread mediaFormat in:" + mediaFormat);
            decoderThread = new DecoderThread();
            decoderThread.start();
            createSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "MediaCodec create error:" + e.getMessage());
            destroyCodec();
        }
        return createSuccess;
    }

    private MediaFormat createVideoFormat(byte[] sps, byte[] pps,  int width, int height) {
	    // The parameter sets go into csd-0 and csd-1 so the decoder is configured before the first
	    // frame; flexible YUV420 is requested, and the listener later reads the actual format back
	    // from the output format.
	    MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
	    mediaFormat.setByteBuffer(CSD0, ByteBuffer.wrap(sps));
	    mediaFormat.setByteBuffer(CSD1, ByteBuffer.wrap(pps));
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        return mediaFormat;
    }

    public void addData(byte[] frameData) {
	    this.data.add(frameData);
	    // Keeps the newest frames: an add that pushes the size to 11 drops the oldest, leaving 10,
	    // so a slow decoder skips frames instead of falling further behind.
	    if(this.data.size() > DECODER_TIME_INTERNAL){
	        this.data.poll();
        }
    }

    /**
     * Resets the timestamp counter and empties the queue, so a later codec starts again at 0. The
     * decoder thread finishes its pass before the codec is released.
     */
    public void destroyCodec() {
        this.isDecodeOpen = false;
	    if (this.mCodec != null) {
	        try {
                this.mCount = 0;
                if (this.data != null) {
                    // Emptied before the thread stops, so its current pass finds nothing left to
                    // queue.
                    this.data.clear();
                }
                if(decoderThread != null){
                    decoderThread.stopThread();
                    // Waits for the running pass, including its sleep of up to 10 ms, so the codec
                    // is not released while the thread still calls it.
                    decoderThread.join();
                    decoderThread = null;
                }
                this.mCodec.release();
                this.mCodec = null;
            }

            catch(Exception e)
            {
                e.printStackTrace();
                Log.d(TAG, "destroyCodec exception:" + e.toString());
            }

        }

    }

    /**
     * Polls the queue, feeds at most one frame per pass and drains all ready output, looping until
     * stopThread clears the flag.
     */
    private class DecoderThread extends Thread {
        /**
         * Volatile so the write from stopThread on another thread is seen by the loop.
         */
        public volatile boolean isRunning;

        public DecoderThread() {
            // Set before start, so a stopThread that comes before run is not undone by it.
            this.isRunning = true;
        }

        public void stopThread() {
            this.isRunning = false;
        }

        @Override
        public void run() {
            while (isRunning) {
                try {
                    if (NativeDecoder.this.data != null && NativeDecoder.this.data.size() > 0) {
                        Log.e(TAG, "data.size():" + NativeDecoder.this.data.size());
                        // A zero timeout returns at once; with no free input buffer the frame
                        // stays queued for a later pass.
                        int inputBufferIndex = NativeDecoder.this.mCodec.dequeueInputBuffer(0L);
                        Log.d(TAG, "decoderThread inputBufferIndex:" + inputBufferIndex);
                        if (inputBufferIndex >= 0) {
                            byte[] buf = NativeDecoder.this.data.poll();
                            ByteBuffer byteBuffer = NativeDecoder.this.mCodec.getInputBuffers()[inputBufferIndex];
                            byteBuffer.clear();
                            byteBuffer.put(buf, 0, buf.length);
                            // Timestamps count up from 0 for each codec: the third frame since
                            // creation gets 2 × 30 = 60.
                            NativeDecoder.this.mCodec.queueInputBuffer(inputBufferIndex, 0, buf.length, NativeDecoder.this.mCount*TIME_INTERNAL, 0);
                            NativeDecoder.this.mCount++;
                        }
                        else {
                            Log.e(TAG, "decoderThread inputBuffer full...");
                        }
                    }
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int outputBufferIndex = NativeDecoder.this.mCodec.dequeueOutputBuffer(bufferInfo, 0L);
                    Log.d(TAG, "decoderThread outputBufferIndex:" + outputBufferIndex);
                    // Any negative index, including try-again and format or buffer changes, ends
                    // the drain. Each buffer is rendered to the surface as it is released, or
                    // without a surface handed to the listener.
                    while (outputBufferIndex >= 0) {
                        if (isRenderToSurface) {
                            NativeDecoder.this.mCodec.releaseOutputBuffer(outputBufferIndex, true);// 渲染到surface
                        } else {
                            releaseOutputBuffer(outputBufferIndex);
                        }
                        outputBufferIndex = NativeDecoder.this.mCodec.dequeueOutputBuffer(bufferInfo, 0L);
                        Log.d(TAG, "decoderThread outputBufferIndex:" + outputBufferIndex);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "decoderThread exception:" + e.getMessage());
                }
                try {
                    // Paces the loop at about one pass every 10 ms; an interrupt is only logged
                    // and does not end it.
                    Thread.sleep(DECODER_TIME_INTERNAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Hands the raw output buffer and its color format to the listener, then returns the
         * buffer to the codec without rendering, so the listener must finish with it before
         * onDataDecoded returns.
         */
        private void releaseOutputBuffer(int index) {
            Log.d("get_outputBuffer", "connect");
            ByteBuffer byteBuffer = NativeDecoder.this.mCodec.getOutputBuffers()[index];
            NativeDecoder.this.listener.onDataDecoded(byteBuffer, NativeDecoder.this.mCodec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT));
            Log.d("get_outputBuffer", "end");
            try {
                // An IllegalStateException here, as when the codec was stopped or released
                // meanwhile, is ignored.
                NativeDecoder.this.mCodec.releaseOutputBuffer(index, false);
            } catch (IllegalStateException e) {

            }
            Log.d("get_outputBuffer", "release");
        }
    }
}
