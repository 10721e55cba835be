/*
 * Tests the app's TCP command link and its UDP control and status packets against the CameraBoard
 * that FlightStart starts alongside the flight screen. setUp launches the screen and requires
 * preview to be running; tearDown resets MainActivity.isLockControl, winds the activity down and
 * stops the board. Some tests hold the board's monitor to stall its replies, or stop it to drop
 * the link, then wait on toasts or controller state. The battery and remote key tests first click
 * the rocker control so the app sends control packets, which draw status packets carrying the
 * values set with setBatteryLevel and setKeys.
 */
package com.tortador.cameraboard;

import static com.ralretia.gd145.FlightStart.run;
import static com.ralretia.gd145.FlightStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.ralretia.TachApplication;
import com.ralretia.gd145.FlightStart;
import com.ralretia.gd145.MainActivity;
import com.ralretia.gd145.R;
import com.ralretia.gd145.utils.SharedPreferencesUtil;
import com.tortador.cameraboard.controller.CmdController;
import com.tortador.cameraboard.controller.PreviewController;
import com.tortador.cameraboard.controller.TcpController;
import com.tortador.cameraboard.device.CameraBoard;
import com.tortador.cameraboard.listener.CmdResultListener;
import com.tortador.cameraboard.net.TcpService;
import com.tortador.cameraboard.net.UdpControlClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The link to the drone, through the app as it runs against the board stand-in: TCP commands and
 * sync, reconnecting, and the UDP control and status packets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkTest {
    private CameraBoard board;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        controller = FlightStart.launch();
        activity = controller.get();
        board = FlightStart.board();
        assertTrue(PreviewController.getInstance().isPreviewing());
    }

    @After
    public void tearDown() {
        // The flag is static, so it is set back to true before the screen is destroyed and does
        // not carry into the next test.
        MainActivity.isLockControl = true;
        controller.pause().stop().destroy();
        board.stop();
    }

    @Test
    public void startConnectsSyncsAndPreviews() {
        // After launch, the saved Wi-Fi name and password and the synced version all match what
        // the board reports.
        assertEquals(CameraBoard.WIFI_NAME, SharedPreferencesUtil.getSSID(activity));
        assertEquals(CameraBoard.WIFI_PASSWORD, SharedPreferencesUtil.getWifiPassword(activity));
        assertEquals(CameraBoard.VERSION, TachApplication.getInstance().getCameraInfo().getVersion());
        assertNotNull(TachApplication.getInstance().getVersionInfo().getFlyControlVersion());
        assertTrue(TcpController.getInstance().isConnect());
        assertTrue(waitFor(() -> activity.findViewById(R.id.surfaceview).getVisibility() == View.VISIBLE, 3000));

        // Stopped, the controller binds and connects again on the next start.
        controller.pause();
        // After stop, start must bind again and call the first callback once connected;
        // CmdController is passed in as the command side.
        TcpController tcp = TcpController.getInstance();
        tcp.stop(activity);
        AtomicBoolean connected = new AtomicBoolean();
        tcp.start(activity, () -> connected.set(true), () -> { }, CmdController.getInstance());
        assertTrue(waitFor(connected::get, 5000));
        controller.resume();
    }

    @Test
    public void reconnectsAndSyncsAfterLostLink() throws IOException {
        // CameraInfo is cleared so that a non-null value later proves the sync after reconnecting
        // ran.
        TachApplication.getInstance().setCameraInfo(null);
        board.stop();
        assertTrue(waitFor(() -> !PreviewController.getInstance().isPreviewing(), 3000));
        // A new board is started after the old one stops, and the app has to find it again by
        // itself.
        CameraBoard again = new CameraBoard();
        try {
            // The board answers commands under its own lock: the first syncs go unanswered, which
            // the screen tells and tries again.
            synchronized (again) {
                // Started while this thread holds its monitor, the board accepts the link but
                // cannot answer, so the sync fails with a toast and the app retries.
                again.start();
                assertTrue(waitFor(() -> "Sync with device :fail".equals(ShadowToast.getTextOfLatestToast()), 10000));
            }
            // After the monitor is released, a retried sync succeeds and preview comes back.
            assertTrue(waitFor(() -> PreviewController.getInstance().isPreviewing()
                    && TachApplication.getInstance().getCameraInfo() != null, 10000));
            assertTrue(TcpController.getInstance().isConnect());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the second board running.
            again.stop();
        }
    }

    @Test
    public void batteryIconAndLowBatteryBlinkFollowStatusPackets() {
        final ImageView battery = (ImageView) activity.findViewById(R.id.iv_battery);
        final View lowBat = activity.findViewById(R.id.tv_lowbat);
        activity.findViewById(R.id.iv_rocker_ctrl).performClick(); // control packets draw status answers
        // Level 0 shows the first battery icon with the low battery text, and the icon blinks;
        // level 3 shows the fourth icon and hides the text.
        board.setBatteryLevel(0);
        assertTrue(waitFor(() -> shown(battery) == R.drawable.rd_battery_1 && lowBat.getVisibility() == View.VISIBLE, 3000));
        assertFalse(shadowOf(battery).getAnimations().isEmpty()); // blinking
        board.setBatteryLevel(3);
        assertTrue(waitFor(() -> shown(battery) == R.drawable.rd_battery_4 && lowBat.getVisibility() != View.VISIBLE, 3000));

        // A receive that fails hands nothing on.
        UdpControlClient.datagramSocket.close();
        run(200);
        int logged = ShadowLog.getLogsForTag("MainActivity").size(); // it logs each status packet
        run(500);
        // An unchanged log count over 500 ms shows that no status packet was handled after the
        // failure.
        assertEquals(logged, ShadowLog.getLogsForTag("MainActivity").size());
    }

    @Test
    public void remoteKeysTakeSnapshotAndRecord() {
        final File folder = new File(Environment.getExternalStorageDirectory(), "GD145");
        // Counts are taken first, so the test works with files already in the folder.
        final int photos = count(folder, ".jpg");
        final int videos = count(folder, ".mp4");
        activity.findViewById(R.id.iv_rocker_ctrl).performClick();
        // Key 0x02 leads to a photo, and key 0x04 starts a recording that lasts while the key is
        // held; setting 0 releases it.
        board.setKeys(0x02);
        assertTrue(waitFor(() -> count(folder, ".jpg") > photos, 5000));
        board.setKeys(0);
        run(1200);
        board.setKeys(0x04);
        assertTrue(waitFor(() -> board.isRecording(), 3000));
        board.setKeys(0);
        assertTrue(waitFor(() -> !board.isRecording(), 3000));
        // Holding and releasing the record key adds exactly one MP4.
        assertEquals(videos + 1, count(folder, ".mp4"));
    }

    @Test
    public void refusedValueFailsAndKeepsSetting() {
        Result result = new Result();
        // The board refuses 7, so the listener gets one failure, no success, and the board keeps
        // 0.
        CmdController.getInstance().setBrightness(7, result);
        assertTrue(waitFor(() -> result.failed.get() == 1, 3000));
        assertEquals(0, result.succeeded.get());
        assertEquals(0, board.getBrightness());
    }

    @Test
    public void failedSendAndMissingReplyFail() throws Exception {
        board.stop();
        long end = System.currentTimeMillis() + 3000;
        // Polls with Thread.sleep and not FlightStart.run or waitFor, and gives up after 3
        // seconds.
        while (TcpController.getInstance().isConnect() && System.currentTimeMillis() < end) {
            Thread.sleep(20); // the main looper stays still, so the app does not reconnect by itself
        }
        ServerSocket silent = new ServerSocket();
        // Reusing the address lets this socket bind the port the board has just closed.
        silent.setReuseAddress(true);
        silent.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), TcpService.PORT));
        try {
            Result notSent = new Result();
            CmdController.getInstance().setContrast(1, notSent); // link down: only reconnects
            // The failure is reported before setContrast returns, since nothing was sent.
            assertEquals(1, notSent.failed.get());
            // Accepts the connection that the previous call started.
            Socket peer = silent.accept(); // a board that never answers
            Result unanswered = new Result();
            CmdController.getInstance().setContrast(1, unanswered);
            Thread.sleep(1000);
            // No failure after 1 second, but one after 4 seconds, so the reply timeout falls
            // between the two.
            assertEquals(0, unanswered.failed.get());
            Thread.sleep(3000);
            assertEquals(1, unanswered.failed.get());
            peer.close();
        } finally {
            silent.close();
        }
    }

    private static int shown(ImageView view) {
        // The resource id of the shown drawable, so tests can compare it with the R.drawable
        // constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int count(File folder, String suffix) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(suffix));
        // listFiles returns null when the folder does not exist, which counts as 0.
        return files == null ? 0 : files.length;
    }

    /**
     * Atomic counters let the test thread read counts that callbacks may set on another thread.
     */
    private static class Result implements CmdResultListener {
        final AtomicInteger succeeded = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();

        @Override
        public void onSuccess(JSONObject response) {
            succeeded.incrementAndGet();
        }

        @Override
        public void onFailed() {
            failed.incrementAndGet();
        }
    }
}
