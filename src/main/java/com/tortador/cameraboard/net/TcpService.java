package com.tortador.cameraboard.net;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.tortador.cameraboard.listener.OnDisconnectedListener;
import com.tortador.cameraboard.listener.OnReceiveDataListener;
import com.tortador.common.utils.Log;
import com.tortador.common.utils.WiFiUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Bound service that holds the TCP command link to the camera board on the Wi-Fi gateway. One
 * JSON object per line each way; every received line goes to the OnReceiveDataListener.
 */
public class TcpService extends Service {
    private static final String TAG = "TcpService";

    /**
     * The board's command port.
     */
    public static final int PORT = 8888;

    private static final int CONNECT_TIMEOUT = 3000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final TcpServiceBinder binder = new TcpServiceBinder();
    private Socket socket;
    private volatile boolean isConnect = false;
    private OnDisconnectedListener onDisconnectedListener;
    private OnReceiveDataListener onReceiveDataListener;

    public class TcpServiceBinder extends Binder {
        public TcpService getService() {
            return TcpService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Blocks until the link is up or the attempt fails. Returns true at once while already
     * connected. A reader thread then hands each received line to the OnReceiveDataListener.
     */
    public synchronized boolean connect() {
        if (isConnect) {
            return true;
        }
        String host = WiFiUtil.getRouterIP(this);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, PORT), CONNECT_TIMEOUT);
        } catch (IOException e) {
            Log.e(TAG, "connect " + host + ":" + PORT + " failed: " + e.getMessage());
            closeSocket(s);
            return false;
        }
        socket = s;
        isConnect = true;
        new ReadThread(s).start();
        Log.d(TAG, "connected to " + host + ":" + PORT);
        return true;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    /**
     * Closes the link on the app's own request, so no disconnect is reported.
     */
    public synchronized void close() {
        isConnect = false;
        if (socket != null) {
            closeSocket(socket);
            socket = null;
        }
    }

    /**
     * Writes data as one line. Returns false when there is no link or the write fails.
     */
    public synchronized boolean sendData(String data) {
        if (socket == null) {
            return false;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write((data + "\n").getBytes(UTF8));
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "sendData failed: " + e.getMessage());
            return false;
        }
    }

    public void setOnDisconnectedListener(OnDisconnectedListener onDisconnectedListener) {
        this.onDisconnectedListener = onDisconnectedListener;
    }

    public void setOnReceiveDataListener(OnReceiveDataListener onReceiveDataListener) {
        this.onReceiveDataListener = onReceiveDataListener;
    }

    private static void closeSocket(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed: " + e.getMessage());
        }
    }

    /**
     * Reads lines until the link ends. If its socket is still the current one then, the link was
     * lost rather than closed by the app: it is marked down and OnDisconnectedListener is told.
     */
    private class ReadThread extends Thread {
        private final Socket s;

        ReadThread(Socket s) {
            this.s = s;
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF8));
                String line;
                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, "receive: " + line);
                    if (onReceiveDataListener != null) {
                        onReceiveDataListener.onReceiveData(line);
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "read ended: " + e.getMessage());
            }
            boolean lost;
            synchronized (TcpService.this) {
                lost = socket == s;
                if (lost) {
                    isConnect = false;
                    socket = null;
                }
            }
            closeSocket(s);
            if (lost && onDisconnectedListener != null) {
                Log.e(TAG, "link lost");
                onDisconnectedListener.onDisconnected();
            }
        }
    }
}
