package com.ralretia.gd145;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.ralretia.TachApplication;
import com.tortador.cameraboard.business.NativeDecoder;
import com.tortador.cameraboard.controller.PreviewController;
import com.tortador.cameraboard.controller.TcpController;
import com.tortador.cameraboard.device.CameraBoard;
import com.tortador.cameraboard.net.TcpService;
import com.tortador.common.net.NetWorkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app under Robolectric, which stands in for the phone. It does the host's
 * part only: the board stand-in on loopback, an accelerometer, a Wi-Fi gateway of 127.0.0.1 with
 * a good signal, storage mounted and granted, the shutter sound and a video decoder playable,
 * TcpService bound and NetWorkService created. Then it launches MainActivity on a landscape phone
 * screen, lets it run, prints what the screen shows and saves a picture of it under target/.
 * Tests use host(), board(), netWork() and launch() the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlightStart {
    private static CameraBoard board;
    private static ServiceController<NetWorkService> netWork;

    /**
     * Prepares the host and starts a fresh board stand-in, which it returns.
     */
    public static CameraBoard host() throws IOException {
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land");
        if (board != null) {
            board.stop();
        }
        board = new CameraBoard();
        board.start();
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 0x0100007f; // 127.0.0.1, stored little-endian as Android does
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowWifiManager.setSignalLevelInPercent(1f);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaCodec.addDecoder(NativeDecoder.MIME_TYPE,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        TcpService tcpService = Robolectric.setupService(TcpService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TcpService.class),
                tcpService.onBind(null));
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            netWork = Robolectric.buildService(NetWorkService.class, started).create();
        }
        return board;
    }

    /**
     * The board stand-in that the last host() started.
     */
    public static CameraBoard board() {
        return board;
    }

    /**
     * The NetWorkService that the last host() created.
     */
    public static ServiceController<NetWorkService> netWork() {
        return netWork;
    }

    /**
     * Launches the flight screen and waits until it has synced with the board and is previewing.
     */
    public static ActivityController<MainActivity> launch() throws IOException {
        host();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> TachApplication.getInstance().getCameraInfo() != null
                && PreviewController.getInstance().isPreviewing(), 10000);
        return controller;
    }

    /**
     * Runs the main looper in step with real time until the condition holds or the time is up.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(50);
        }
        return true;
    }

    /**
     * Lets the app run for the given time, the main looper following the real clock.
     */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void start() throws IOException {
        MainActivity activity = launch().get();
        run(5000);
        System.out.println("connected:  " + TcpController.getInstance().isConnect());
        System.out.println("previewing: " + PreviewController.getInstance().isPreviewing());
        System.out.println("battery:    " + shown(activity, R.id.iv_battery));
        System.out.println("wifi:       " + shown(activity, R.id.iv_wifi));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/flight-screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:     " + file.getAbsolutePath());
    }

    private static String shown(MainActivity activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        int resId = shadowOf(view.getDrawable()).getCreatedFromResId();
        return resId == -1 ? "none" : activity.getResources().getResourceEntryName(resId);
    }
}
