/*
 * Exchanges control datagrams with the device at the Wi-Fi router's address on port 9696.
 * startClient resolves that address, opens one shared socket and starts three pool tasks.
 * FlyControlThread queues the current flight-control bytes about every 200 ms while control is
 * unlocked. UdpControlThread drains outBytesQueue and sends each array as one datagram, and
 * UdpReceiveThread hands each received buffer to the registered ReceiveHandle. All state is
 * static, so startClient must run before anything touches the socket or packets.
 */
package com.tortador.cameraboard.net;

import android.content.Context;

import com.tortador.common.utils.ConverterUtil;
import com.tortador.common.utils.LogUtil;
import com.tortador.common.utils.WiFiUtil;
import com.ralretia.gd145.MainActivity;
import com.ralretia.gd145.model.FlyData;
import com.ralretia.gd145.utils.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * udp 控制命令下发和接收。。
 */
public class UdpControlClient {
    private static final String TAG = "UdpControlClient";

    private static final int PORT = 9696;

    /**
     * udp数据发送接收对象。。
     */
    public static DatagramSocket datagramSocket;

    private static InetAddress addr;

    /**
     * Initial buffer for the send packet only; the send thread swaps in each queued array, so this
     * size does not limit message length.
     */
    private static byte[] data1024 = new byte[1024];

    /**
     * A received datagram longer than 13 bytes is cut to its first 13 bytes, and the socket
     * discards the rest.
     */
    private static byte[] receiveData = new byte[13];

    private static DatagramPacket sendDatagramPacket;

    private static DatagramPacket receiveDatagramPacket;

    private static UdpControlThread udpControlThread; //发送线程。。

    private static UdpReceiveThread udpReceiveThread; //接收线程。。

    private static FlyControlThread flyControlThread;

    /**
     * Unbounded, so put does not block for capacity; messages leave in insertion order, one
     * datagram each.
     */
    public static LinkedBlockingQueue<byte[]> outBytesQueue = new LinkedBlockingQueue<>(); //udp数据发送队列。

    public static ExecutorService threadPool; //线程池。。

    private static ReceiveHandle receviceHandle;

    /**
     * Sends on a new thread, not a pool task, and needs startClient to have set datagramSocket and
     * addr first.
     */
    public static void udpControlTriggerResponse() {
        new UdpTriggerResponseThread().start();
    }

    public static void startClient(Context context, ReceiveHandle handle) {
        receviceHandle = handle;
        try {
            addr = InetAddress.getByName(WiFiUtil.getRouterIP(context));
        } catch (Exception e) {
            Log.i(TAG, "###Exception");
        }
        try {
            datagramSocket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Both packets exist before any thread is submitted, because the threads use them from
        // their first iteration.
        sendDatagramPacket = new DatagramPacket(data1024, data1024.length, addr, PORT);
        receiveDatagramPacket = new DatagramPacket(receiveData, receiveData.length, addr, PORT);
        // A cached pool gives each of the three endless loops its own thread.
        threadPool = Executors.newCachedThreadPool();
        flyControlThread = new FlyControlThread();
        udpControlThread = new UdpControlThread();
        udpReceiveThread = new UdpReceiveThread();
        threadPool.submit(flyControlThread);
        threadPool.submit(udpControlThread);
        threadPool.submit(udpReceiveThread);
    }

    /**
     * The receive thread reads this handler anew for each datagram; null means received data goes
     * nowhere.
     */
    public static void setReceviceHandle(ReceiveHandle handle) {
        receviceHandle = handle;
    }

    /**
     * The receive thread here calls only the byte-array overload, with offset 0.
     */
    public interface ReceiveHandle {
        void process(byte[] buffer, int offset);

        void process(Object data);
    }


    /**
     * 发送数据到飞机端。。
     *
     * @param msg 数据bytes数组。。
     */
    public static void putControlQueue(byte[] msg) throws InterruptedException {
        Log.d("TcpControlClient", "setControlMsg:  " + ConverterUtil.bytes2Hex(msg));
        outBytesQueue.put(msg);
    }

    /**
     * 发送校准命令数据。。
     */
    public static void putCalibrationQueue(byte[] msg) throws InterruptedException {
        Log.d("TcpControlClient", "setControlMsg:  " + ConverterUtil.bytes2Hex(msg));
        outBytesQueue.put(msg);
    }

    /**
     * udp数据发送线程，。。
     */
    public static class UdpControlThread extends Thread {
        private final static int PORT = 9696;
        private boolean isStop = false;

        public boolean isStop() {
            return isStop;
        }

        public void setStop(boolean stop) {
            isStop = stop;
        }

        public void run() {
            // setStop(true) ends the loop only after the current take returns and that message is
            // sent.
            while (!isStop) {
                try {
                    final byte[] data = outBytesQueue.take();
                    // setData also resets offset to 0 and length to data.length, so the datagram
                    // carries exactly the queued bytes.
                    sendDatagramPacket.setData(data);
                    datagramSocket.send(sendDatagramPacket);
                    Log.i(TAG, " udp 发送数据：  16进制:" + ConverterUtil.bytes2Hex(data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static class FlyControlThread extends Thread {
        private static byte[] ControlMsg = null;
        private boolean isStop = false;

        public static void setControlMsg(byte[] msg) {
            ControlMsg = msg;
        }

        public void setStop(boolean stop) {
            isStop = stop;
        }

        public static void client(byte[] msg) {
            try {
                // An interrupt while queuing drops msg after printing the trace.
                putCalibrationQueue(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            while (!isStop) {
                // While the lock flag is set nothing is queued, and the flag is checked again
                // every 100 ms.
                if (!MainActivity.isLockControl) {
                    synchronized (FlyControlThread.class) {
                        try {
                            Log.d(TAG, "setControlMsg:  ");
                            putControlQueue(FlyData.getFlyCtrlData());
                            // wait releases the class monitor for up to 200 ms; a notify on
                            // FlyControlThread.class or an interrupt ends it early, so this sets
                            // the rate of control messages.
                            FlyControlThread.class.wait(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    static byte[] startBytes = new byte[]{0, 0};

    public static class UdpTriggerResponseThread extends Thread {
        @Override
        public void run() {
            try {
                // A packet of its own: the send thread may be using sendDatagramPacket meanwhile.
                datagramSocket.send(new DatagramPacket(startBytes, startBytes.length, addr, PORT));
                LogUtil.LogI(TAG + "udp send data trigger response:  16进制:" + ConverterUtil.bytes2Hex(startBytes));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * udp数据接收线程。。
     */
    public static class UdpReceiveThread extends Thread {
        private static final String TAG = "UdpReceiveThread";
        private boolean isStop = false;

        public boolean isStop() {
            return isStop;
        }

        public void setStop(boolean stop) {
            isStop = stop;
        }

        @Override
        public void run() {
            while (!isStop) {
                Log.d(TAG, "UdpReceiveThread");
                byte[] data;
                try {
                    // Blocks until a datagram arrives; the same packet and buffer are reused on
                    // every pass.
                    datagramSocket.receive(receiveDatagramPacket);
                    // getData returns the shared receiveData buffer, which the next receive
                    // overwrites. The handler always gets all 13 bytes from offset 0, not just
                    // getLength of them. A failed receive hands nothing on.
                    data = receiveDatagramPacket.getData();
                    Log.i(TAG, " udp 接收到：" + receiveDatagramPacket.getLength() + "  16进制:" + ConverterUtil.bytes2Hex(data, receiveDatagramPacket.getLength()));
                    if (receviceHandle != null)
                        receviceHandle.process(data, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Pauses 20 ms after every receive attempt, whether it succeeded or failed,
                    // before blocking again.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
