/*
 * Keeps one shared connection to a TcpService, which it binds and feeds with commands. start()
 * stores the three listeners, binds the service and registers a Wi-Fi state receiver. When the
 * binding completes, the service gets the disconnect and data listeners, and a background thread
 * retries the connection until it succeeds. sendCmd() writes through the service and reconnects
 * when a write fails. stop() closes, unbinds and drops the service.
 */
package com.tortador.cameraboard.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.tortador.cameraboard.listener.OnConnectedListener;
import com.tortador.cameraboard.listener.OnDisconnectedListener;
import com.tortador.cameraboard.listener.OnReceiveDataListener;
import com.tortador.cameraboard.net.TcpService;

public class TcpController {
    /**
     * Created eagerly, so every caller shares the same service reference and listeners.
     */
    private static final TcpController instance = new TcpController();
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected or stop(); null means no
     * bound service, and each public method checks it first.
     */
    public TcpService tcpService;
    private static final String TAG = "TcpController";
    private OnConnectedListener onConnectedListener;
    private OnDisconnectedListener onDisconnectedListener;
    private OnReceiveDataListener onReceiveDataListener;

    private TcpController() {
    }

    public static TcpController getInstance() {
        return instance;
    }

    private void connect() {
        // Calls tcpService.connect() once per second on a new thread until it returns true or
        // tcpService becomes null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (tcpService != null && !tcpService.connect()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // If the loop ended because the service was dropped, onConnected is not called.
                if (tcpService != null && tcpService.isConnect() && onConnectedListener != null)
                    onConnectedListener.onConnected();
            }
        }).start();
    }

    /**
     * The listeners are replaced on every call, but they reach the service only in
     * onServiceConnected, so new disconnect and data listeners take effect only after the next
     * bind.
     */
    public void start(Context context, OnConnectedListener connectedListener, OnDisconnectedListener disconnectedListener, OnReceiveDataListener receiveDataListener) {
        onConnectedListener = connectedListener;
        onDisconnectedListener = disconnectedListener;
        onReceiveDataListener = receiveDataListener;

        if (tcpService == null) {
            Intent intent = new Intent(context, TcpService.class);
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
            // onServiceConnected.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            // 注册wifi变化广播接收器
            IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Registered on the same context that stop() later uses to unregister it.
            context.registerReceiver(wiFiConnectBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Does nothing unless a service is bound. An exception from unbindService is only logged.
     * unbindService does not call onServiceDisconnected, so the service is dropped here: the retry
     * loop ends and the next start() binds again.
     */
    public void stop(Context context) {
        if (tcpService != null) {
            tcpService.close();
            try {
                context.unbindService(serviceConnection);
                context.unregisterReceiver(wiFiConnectBroadcastReceiver);
            } catch (Exception e) {
                Log.d(TAG, "An error occurred when unbindService ");
            }
            tcpService = null;
        }
    }

    /**
     * Returns false while no service is bound.
     */
    public boolean isConnect() {
        boolean isConnect = false;
        Log.d(TAG, "isConnect ");
        if (tcpService != null) {
            Log.d(TAG, "startTcpConnect () ");
            isConnect = tcpService.isConnect();
        }
        return isConnect;
    }

    // 发送命令
    public boolean sendCmd(String cmd) {
        Log.d(TAG, "sendCmd-->" + cmd);
        boolean isSended = false;
        if (tcpService == null) {
            return false;
        }

        // When not connected, one synchronous connect attempt is made on the caller's thread and
        // false is returned; cmd is not sent and the caller must send it again.
        if (!isConnect()) {
            tcpService.connect();
        } else {
            isSended = tcpService.sendData(cmd);
            if (!isSended) {
                Log.d(TAG, "sendCmd failed, reconnectTcp!" + cmd);
                // After a failed write, the connection is marked down and closed before one
                // reconnect; the result stays false and cmd is not resent.
                tcpService.setConnect(false);
                tcpService.close();
                //重连tcp
                tcpService.connect();
            }
        }
        return isSended;
    }


    /**
     * The listeners are set on the service before connect() starts the retry thread.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            tcpService = ((TcpService.TcpServiceBinder) service).getService();
            tcpService.setOnDisconnectedListener(onDisconnectedListener);
            tcpService.setOnReceiveDataListener(onReceiveDataListener);
            connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference also ends the retry loop in connect().
            tcpService = null;
        }
    };

    //wifi的是否连接的监听
    private BroadcastReceiver wiFiConnectBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only logs when Wi-Fi reports CONNECTED while TCP is not connected; it starts no
            // reconnect.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    if (!isConnect()) {
                        Log.e(TAG, "wifi 已连接");
                    }
                }
            }

        }
    };
}
