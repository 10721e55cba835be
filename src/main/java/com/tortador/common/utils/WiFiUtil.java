package com.tortador.common.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi helpers.
 */
public class WiFiUtil {

    /**
     * The Wi-Fi gateway (the board), dotted. DhcpInfo keeps it as an int with the first octet in
     * the low byte, so 0x0101A8C0 gives "192.168.1.1".
     */
    public static String getRouterIP(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getDhcpInfo().gateway;
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 24) & 0xFF);
    }
}
