package com.tortador.common.utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network availability check.
 */
public class NetUtil {
    private static final String TAG = "NetUtil";

    public interface PingResult {
        void process(boolean result);
    }

    /**
     * Looks on a new thread for a network interface that is up and not the loopback one, and
     * hands the answer to result on that thread. Nothing is sent to any address.
     */
    public static void netWorkEnable(final PingResult result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean enable = false;
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    while (interfaces != null && interfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = interfaces.nextElement();
                        if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                            enable = true;
                            break;
                        }
                    }
                } catch (SocketException e) {
                    Log.e(TAG, "netWorkEnable: " + e.getMessage());
                }
                result.process(enable);
            }
        }).start();
    }
}
