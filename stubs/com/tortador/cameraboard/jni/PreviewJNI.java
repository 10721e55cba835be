// Stand-in for the native video library (stream client, decoder and MP4 writer) and its JNI face.
// It reads the board stand-in's video stream from port 8554 over a plain socket and hands the
// parameter sets and frames to the listener; snapshots and recordings are written from the
// frames it receives.
package com.tortador.cameraboard.jni;

import android.util.Log;

import com.tortador.cameraboard.listener.PreviewListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stream records, big-endian: int width, int height, then repeated {byte type, int length,
 * byte[length] payload}; type 1 is the SPS, 2 the PPS, 3 a frame (one JPEG picture). Callbacks
 * run on the reading thread.
 */
public class PreviewJNI {
    private static final String TAG = "PreviewJNI";
    public static final int VIDEO_PORT = 8554;
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int TYPE_SPS = 1;
    private static final int TYPE_PPS = 2;
    private static final int TYPE_FRAME = 3;

    private static PreviewListener listener;
    private static Socket socket;
    private static volatile byte[] lastFrame;
    private static volatile boolean takingPicture;
    private static final Object recordLock = new Object();
    private static OutputStream recordOut;

    public static void setPreviewListener(PreviewListener previewListener) {
        listener = previewListener;
    }

    /**
     * Connects on a new thread. playResult(0) once connected, -1 when the port cannot be reached;
     * the thread then reads until either side closes.
     */
    public static void init(final String host) {
        final Socket s = new Socket();
        synchronized (PreviewJNI.class) {
            socket = s;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    s.connect(new InetSocketAddress(host, VIDEO_PORT), CONNECT_TIMEOUT);
                } catch (Exception e) {
                    Log.e(TAG, "connect " + host + ":" + VIDEO_PORT + " failed: " + e);
                    closeQuietly(s);
                    listener.playResult(-1);
                    return;
                }
                listener.playResult(0);
                try {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                    int width = in.readInt();
                    int height = in.readInt();
                    while (true) {
                        int type = in.readByte();
                        byte[] payload = new byte[in.readInt()];
                        in.readFully(payload);
                        if (type == TYPE_SPS) {
                            listener.onSPSFrame(payload, width, height);
                        } else if (type == TYPE_PPS) {
                            listener.onPPSFrame(payload);
                        } else if (type == TYPE_FRAME) {
                            lastFrame = payload;
                            writeRecord(payload);
                            listener.onFrame(payload);
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "stream ended: " + e);
                } finally {
                    closeQuietly(s);
                }
            }
        }, TAG).start();
    }

    /**
     * Closes the stream; the reading thread ends and no frame is kept for a snapshot.
     */
    public static void shutDown() {
        synchronized (PreviewJNI.class) {
            if (socket != null) {
                closeQuietly(socket);
                socket = null;
            }
        }
        lastFrame = null;
    }

    /**
     * True asks for decoded pictures instead of coded frames. The frames here are already
     * pictures, so they are handed on as they come.
     */
    public static void setDecodeFrame(boolean decode) {
    }

    public static boolean isTakingPicture() {
        return takingPicture;
    }

    /**
     * Writes the latest frame (a JPEG) to path. False when no frame has arrived or the write fails.
     */
    public static boolean takePicture(String path) {
        byte[] frame = lastFrame;
        if (frame == null) {
            return false;
        }
        takingPicture = true;
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(frame);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "takePicture failed: " + e);
            return false;
        } finally {
            takingPicture = false;
        }
    }

    /**
     * Every frame received from now on is appended to path (a motion-JPEG sequence), until
     * recordStop.
     */
    public static void recordStart(String path) {
        synchronized (recordLock) {
            closeRecord();
            try {
                recordOut = new FileOutputStream(path);
            } catch (IOException e) {
                Log.e(TAG, "recordStart failed: " + e);
            }
        }
    }

    public static void recordStop() {
        synchronized (recordLock) {
            closeRecord();
        }
    }

    private static void writeRecord(byte[] frame) {
        synchronized (recordLock) {
            if (recordOut != null) {
                try {
                    recordOut.write(frame);
                } catch (IOException e) {
                    Log.e(TAG, "record write failed: " + e);
                    closeRecord();
                }
            }
        }
    }

    private static void closeRecord() {
        if (recordOut != null) {
            try {
                recordOut.close();
            } catch (IOException e) {
                Log.e(TAG, "record close failed: " + e);
            }
            recordOut = null;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
