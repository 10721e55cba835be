/*
 * A started Android service that watches connectivity and reports network state to one static
 * handler set through setNetWorkChangeHandler. On creation it registers a receiver for
 * connectivity and RSSI broadcasts, starts polling Wi-Fi signal strength through its own handler,
 * starts a one-second timer that turns the app's received-byte counter into a speed, and starts a
 * five-second timer that pings the router. The outside handler receives codes 100 to 104 for
 * signal level, 115 with a "netspeed" Bundle, and 117 when Wi-Fi is connected. onDestroy stops
 * both timers, the polling and the receiver.
 */
package com.tortador.common.net;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tortador.common.utils.Log;
import com.tortador.common.utils.NetUtil;
import com.tortador.common.utils.WiFiUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Timer;
import java.util.TimerTask;

public class NetWorkService extends Service {
	public static final String TAG = "NetWorkService";

	private static final int MSG_NET_AVAILABLE = 0;
	private static final int MSG_NET_DISABLED = 1;
	private static final int MSG_WIFI_LEVEL = 2;

	private ConnectivityManager connectMgr = null;
	private WifiManager wifiManager = null;
	/**
	 * 当前是否连接到了wified
	 */
	public static boolean isconnectWifi = false;
	private WifiInfo wifiInfo = null;
	private int level;
	/**
	 * Static, so the last signal code is shared by every instance; it keeps its value when the
	 * level falls outside 0 to 4.
	 */
	private static int wifiLevelCode = 16;
	private static Handler netWorkChangeHandler;

	private Handler netHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WIFI_LEVEL:
				wifiInfo = wifiManager.getConnectionInfo();
				// The RSSI is mapped to five buckets, 0 to 4, and the switch inverts them, so the
				// strongest level 4 sends 100 and level 3 sends 101.
				int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
				switch(level)// 根据获得的信号强度发送信息
				{
				case 0:
					wifiLevelCode=104;
					break;
				case 1:
					wifiLevelCode=103;
					break;
				case 2:
					wifiLevelCode=102;
					break;
				case 3:
					wifiLevelCode=101;
					break;
				case 4:
					wifiLevelCode=100;
					break;
				}
				if (netWorkChangeHandler != null) {
					netWorkChangeHandler.sendEmptyMessage(wifiLevelCode);
				}
				// Re-posts itself every 50 ms, so polling continues until onDestroy removes it.
				sendEmptyMessageDelayed(MSG_WIFI_LEVEL, 50);
				break;
				// Posted by the receiver when Wi-Fi is connected and relayed outward as 117.
				case 116:
					if (netWorkChangeHandler != null) {
						netWorkChangeHandler.sendEmptyMessage(117);
					}
					break;
			default:
				break;
			}
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == ConnectivityManager.CONNECTIVITY_ACTION) {
				connectMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				NetworkInfo wifiNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Kept final so the reachability callback can attach it to the MSG_NET_AVAILABLE
				// message.
				final NetworkInfo networkInfo = connectMgr
						.getActiveNetworkInfo();
				// A Wi-Fi-only device has no mobile network info.
				boolean isMobConnected = mobNetInfo != null && mobNetInfo.isConnected();

				Log.i(TAG, " wifiNetInfo.isConnected():"+ wifiNetInfo.isConnected());
				Log.i(TAG, " mobNetInfo.isConnected():" + isMobConnected);
				Log.e(TAG, "mReceiver");

				// When neither network is connected, the change is only logged and nothing is
				// sent.
				if (!isMobConnected && !wifiNetInfo.isConnected()) {
					Log.i(TAG, "unconnect");
					// unconnect network
				} else {
					Log.i(TAG, "network");

					// The reachability result is posted to netHandler as MSG_NET_AVAILABLE,
					// carrying the active NetworkInfo, or as MSG_NET_DISABLED.
					NetUtil.netWorkEnable(new NetUtil.PingResult() {
						@Override
						public void process(boolean result) {
							if (result) {
								// 网络可用
								Message msg = netHandler.obtainMessage();
								msg.what = MSG_NET_AVAILABLE;
								msg.obj = networkInfo;
								netHandler.sendMessage(msg);
								Log.i(TAG, "网络可用");
							} else {
								// 网络不可用
								netHandler.sendEmptyMessage(MSG_NET_DISABLED);
								Log.e(TAG, "网络不可用");
							}
						}
					});
					if (wifiNetInfo.isConnected()) {
						netHandler.sendEmptyMessage(116);
					}
				}
			} else if (intent.getAction() == WifiManager.RSSI_CHANGED_ACTION) {
			}
		}
	};

	@Override
	public void onCreate() {

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		registerReceiver(mReceiver, mFilter);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		// Starts the self-repeating signal poll.
		netHandler.sendEmptyMessage(MSG_WIFI_LEVEL);

		startCheckNetSpeed();
		startGetNetPacketLossRate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 网速的实时相关
	Timer checkNetSpeedTimer;
	Timer netPacketLossRateTimer;

	/**
	 * Only one handler is held; a new call replaces the old one, and null silences every send,
	 * since each send checks for null.
	 */
	public static void setNetWorkChangeHandler(Handler handler) {
		netWorkChangeHandler = handler;
	}

	public void startCheckNetSpeed() {
		if (checkNetSpeedTimer == null) {
			checkNetSpeedTimer = new Timer();
		}
		// Runs on the timer thread, first after one second and then every second.
		checkNetSpeedTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.e(TAG, "CheckNetSpeed...");
				long nowTotalRxBytes = getTotalRxBytes();
				long nowTimeStamp = System.currentTimeMillis();
				// KB received since the last run times 1000, divided by the elapsed milliseconds,
				// gives KB per second: 300 KB over 1000 ms gives 300. Equal timestamps divide by
				// the current time instead of zero. On the first run both previous values are 0,
				// so the result is total KB times 1000 over the epoch milliseconds.
				long speed = ((nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp == lastTimeStamp ? nowTimeStamp
						: (nowTimeStamp - lastTimeStamp)));//毫秒转换
				lastTimeStamp = nowTimeStamp;
				lastTotalRxBytes = nowTotalRxBytes;
				if (netWorkChangeHandler != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("netspeed", (int) speed);
					Message message = new Message();
					message.setData(bundle);
					message.what = 115;
					netWorkChangeHandler.sendMessage(message);
				}
			}
		}, 1000, 1000);
	}

	/**
	 * 获取下载的总流量
	 */
	private long getTotalRxBytes() {
		// An UNSUPPORTED counter reads as 0; otherwise bytes are divided by 1024, so 2048 bytes
		// becomes 2 KB.
		return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0
				: (TrafficStats.getUidRxBytes(getApplicationInfo().uid) / 1024);// 转为KB
	}

	private void stopCheckNetSpeed() {
		if (checkNetSpeedTimer != null) {
			checkNetSpeedTimer.cancel();
			checkNetSpeedTimer = null;
		}
	}

	private long lastTotalRxBytes = 0;
	private long lastTimeStamp = 0;

	private void startGetNetPacketLossRate() {
		if (netPacketLossRateTimer == null) {
			netPacketLossRateTimer = new Timer();
		}
		// The router address is read once, so later rounds keep pinging it even after the network
		// changes.
		final String ipStr = WiFiUtil.getRouterIP(NetWorkService.this);
		netPacketLossRateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				String pingString = "";
				Log.e(TAG, "ping");
				Process process = null;
				try {
					// Sends five packets 0.2 s apart, with a 2 s overall deadline and 0.3 s to
					// wait for each reply; the output is only logged.
					process = Runtime.getRuntime().exec(
							"ping -c 5 -i 0.2 -w 2 -W 0.3 " + ipStr);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// exec failed: skip this round instead of killing the timer thread
				if (process != null) {
					LineNumberReader returnData = new LineNumberReader(new InputStreamReader(process.getInputStream()));
					String line = "";
					try {
						// Reads until ping exits, so each round holds the timer thread for up to
						// the deadline.
						while ((line = returnData.readLine()) != null) {
							System.out.println(line);
							pingString += "\n" + line;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					Log.e(TAG, "PingReturn:" + pingString);
					// Ends the ping and closes its streams.
					process.destroy();
				}
			}
		}, 1000, 5000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Also clears the timer field, so startCheckNetSpeed would create a new one.
		stopCheckNetSpeed();
		// The ping rounds and the 50 ms signal polling end with the service.
		netPacketLossRateTimer.cancel();
		netHandler.removeMessages(MSG_WIFI_LEVEL);
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
}
