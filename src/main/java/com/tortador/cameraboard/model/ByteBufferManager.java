/*
 * Pool of ten 1024-byte heap buffers filled once in the static initializer. getByteBufferOneK
 * takes a buffer and clears it, and releaseByteBufferOneK clears it and puts it back. Each get
 * must be matched by one release, or the pool shrinks until get blocks.
 */
package com.tortador.cameraboard.model;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 管理buffer的队列，避免频繁的gc
 *
 */

public class ByteBufferManager {
    /**
     * 用来管理数据读取的bytebuffer.
     */
    public static int oneK = 1024;
    public static int bufferCount = 10;
    public static LinkedBlockingQueue<ByteBuffer> byteBufferQueue_oneK = new LinkedBlockingQueue<>();

    static {
        for (int i = 0; i < bufferCount; i++) {
            //添加可接受1K长度的bytebuffer
            try {
                byteBufferQueue_oneK.put(ByteBuffer.allocate(oneK));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static ByteBuffer getByteBufferOneK() {
        ByteBuffer temp = null;
        try {
            // Blocks while all ten buffers are checked out.
            temp = byteBufferQueue_oneK.take();
            ((Buffer) temp).clear();

        } catch (InterruptedException e) {
            //等待空闲buffer时被中断
            System.err.println("获取byteBuffer失败");
            e.printStackTrace();
        }
        // Null if the thread was interrupted while waiting.
        return temp;
    }


    /**
     * 用完bytebuffer，归还buffer
     */
    public static void releaseByteBufferOneK(ByteBuffer temp) {
        try {
            ((Buffer) temp).clear();
            ((Buffer) temp).limit(oneK);
            // The queue is unbounded, so put never waits; releasing one buffer twice queues it
            // twice.
            byteBufferQueue_oneK.put(temp);
        } catch (InterruptedException e) {
            //归还buffer时被中断
            System.err.println("释放byteBuffer失败");
            e.printStackTrace();
        }
    }

}
