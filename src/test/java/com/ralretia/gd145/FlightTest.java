/*
 * Drives MainActivity under Robolectric against the CameraBoard that FlightStart.launch starts.
 * Each test clicks views or dispatches touch, sensor and connectivity events, then checks three
 * things: view visibility and icons, the static FlyData fields, and the board's last control
 * packet or recording state. Conditions that depend on other threads are polled with
 * FlightStart.waitFor, which runs the main looper in step with real time. setUp fails at once if
 * preview never started, and tearDown destroys the activity and stops the board.
 */
package com.ralretia.gd145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralretia.TachApplication;
import com.ralretia.gd145.gallery.GalleryActivity;
import com.ralretia.gd145.model.FlyData;
import com.ralretia.gd145.setting.SettingActivity;
import com.ralretia.gd145.views.Rudder;
import com.tortador.cameraboard.controller.PreviewController;
import com.tortador.cameraboard.controller.TcpController;
import com.tortador.cameraboard.device.CameraBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The flight screen (jobs 5-12) on a 960x540 landscape screen, connected to the board stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightTest {
    /**
     * All four fields are replaced in every setUp from a new launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraBoard board;
    private Sensor accelerometer;

    @Before
    public void setUp() throws IOException {
        // The host() call inside launch stops any board left from an earlier test and starts a new
        // one, which board() then returns.
        controller = FlightStart.launch();
        board = FlightStart.board();
        activity = controller.get();
        // The accelerometer that FlightStart.host registered; tilt() addresses its readings to
        // this sensor so that the listener the activity registers receives them.
        accelerometer = ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // launch() ignores waitFor's result, so a sync or preview that never comes within 10 s is
        // caught only by this assertion.
        assertTrue(PreviewController.getInstance().isPreviewing());
    }

    @After
    public void tearDown() {
        // The lifecycle runs in reverse of setup before the board stops; the next host() would
        // also stop this board through FlightStart's static reference.
        controller.pause().stop().destroy();
        board.stop();
        // Static: as a new process starts.
        MainActivity.isLockControl = true;
    }

    @Test
    public void stickControlUnlocksSendsPacketsAndLandsWhenTurnedOff() {
        // With the sticks still locked, no control packet has reached the board yet.
        assertNull(board.lastControlPacket());
        click(R.id.iv_rocker_ctrl);
        assertEquals(View.VISIBLE, view(R.id.rocker).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_center_layout).getVisibility());
        assertEquals(R.drawable.rd_rocker_ctrl_sel, icon(R.id.iv_rocker_ctrl));
        assertFalse(MainActivity.isLockControl);
        // sent() builds a condition that waitFor re-checks between short runs of the main looper,
        // so packets sent from other threads are seen as they reach the board.
        assertTrue(FlightStart.waitFor(sent(2, 0x80), 2000));

        click(R.id.iv_rocker_ctrl);
        // Locking again must yield a packet with bit 0x08 of byte 8 set; the mask form of sent()
        // ignores the byte's other bits.
        assertTrue(FlightStart.waitFor(sent(8, 0x08, 0x08), 1000));
        FlightStart.run(500);
        // Half a second later the same bit is clear in rudderData[0], so the test expects it to be
        // set only briefly.
        assertEquals(0, FlyData.rudderData[0] & 0x08);
        assertTrue(MainActivity.isLockControl);
        assertEquals(View.INVISIBLE, view(R.id.rocker).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.ll_center_layout).getVisibility());
        assertEquals(R.drawable.rd_rocker_ctrl, icon(R.id.iv_rocker_ctrl));
    }

    @Test
    public void sticksSetThrottleYawRollAndPitch() {
        click(R.id.iv_rocker_ctrl);
        Rudder rocker = view(R.id.rocker);
        // Scales 100 px of a 960-px-wide screen to the real width: 960 px gives 100, and 1920 px
        // would give 200.
        int range = activity.getResources().getDisplayMetrics().widthPixels * 100 / 960;
        Point left = new Point(Rudder.sLeftCenterPosition);
        // The touch starts exactly at the left stick's centre; the copy keeps later changes to
        // Rudder's static Point from moving it.
        touch(rocker, MotionEvent.ACTION_DOWN, left.x, left.y);
        touch(rocker, MotionEvent.ACTION_MOVE, left.x + range, left.y - range);
        // Moving right and up by range takes both left-stick channels from the rest value 128 to
        // the top value 255.
        assertEquals(255, FlyData.rudderData[3]);
        assertEquals(255, FlyData.rudderData[4]);
        assertTrue(FlightStart.waitFor(sent(1, 0xff), 2000));
        touch(rocker, MotionEvent.ACTION_UP, left.x + range, left.y - range);
        // Lifting the finger returns both channels to 128.
        assertEquals(128, FlyData.rudderData[3]);
        assertEquals(128, FlyData.rudderData[4]);

        Point right = new Point(Rudder.sRightCenterPosition);
        touch(rocker, MotionEvent.ACTION_DOWN, right.x, right.y);
        touch(rocker, MotionEvent.ACTION_MOVE, right.x - range, right.y + range);
        // Moving left and down by range drives the right stick's channels to 0, the other end of
        // the 0-255 range.
        assertEquals(0, FlyData.rudderData[1]);
        assertEquals(0, FlyData.rudderData[2]);
        assertTrue(FlightStart.waitFor(sent(5, 0), 2000));
        touch(rocker, MotionEvent.ACTION_UP, right.x - range, right.y + range);
        assertEquals(128, FlyData.rudderData[1]);
        assertEquals(128, FlyData.rudderData[2]);

        // Both sticks held, the left finger lifts: the right one still steers its stick.
        int[] both = {0, 1};
        touch(rocker, MotionEvent.ACTION_DOWN, new int[]{0}, left.x, left.y);
        // Pointer index 1, shifted into the action, marks the second finger (id 1) as the one
        // going down.
        touch(rocker, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, both,
                left.x, left.y, right.x, right.y);
        // With no index bits in the action, pointer index 0 (the left finger) is the one lifting.
        touch(rocker, MotionEvent.ACTION_POINTER_UP, both, left.x, left.y, right.x, right.y);
        // Only pointer id 1 remains in this event.
        touch(rocker, MotionEvent.ACTION_MOVE, new int[]{1}, right.x + range, right.y);
        assertEquals(255, FlyData.rudderData[1]);
        // A cancelled gesture lets go of the stick.
        touch(rocker, MotionEvent.ACTION_CANCEL, new int[]{1}, right.x + range, right.y);
        assertEquals(128, FlyData.rudderData[1]);
        assertFalse(rocker.isTouchedDown);
    }

    @Test
    public void tiltMovesRollPitchAndRightStickOnlyWithSticksOn() {
        // While the sticks are locked, the tilt button turns nothing on and registers no sensor
        // listener.
        TachApplication app = TachApplication.getInstance();
        click(R.id.iv_gsensor);
        assertFalse(app.isGSensorOn);
        assertTrue(sensors().getListeners().isEmpty());

        click(R.id.iv_rocker_ctrl);
        // With the sticks unlocked, the same click turns tilt on.
        click(R.id.iv_gsensor);
        assertEquals(R.drawable.rd_g_sensor_sel, icon(R.id.iv_gsensor));
        Point center = Rudder.sRightCenterPosition;
        // Right edge and top edge down by about 30 degrees: roll right, pitch forward.
        tilt(5f, -5f, 7f);
        // 192 is 64 above the rest value 128 on both roll and pitch, and the stick sits 62 px
        // right of and above its centre.
        assertEquals(192, FlyData.rudderData[1]);
        assertEquals(192, FlyData.rudderData[2]);
        assertEquals(new Point(center.x + 62, center.y - 62), Rudder.sRightRockerPosition);
        // On its right side: full roll, the stick stops on its circle.
        tilt(0f, -9.81f, 0f);
        // Full roll gives 255 while pitch returns to 128; the 115-px offset is the radius of the
        // stick's circle on this screen.
        assertEquals(255, FlyData.rudderData[1]);
        assertEquals(128, FlyData.rudderData[2]);
        assertEquals(new Point(center.x + 115, center.y), Rudder.sRightRockerPosition);

        // Locking the sticks also switches tilt off, unregisters the listener and recentres the
        // right stick, with roll back at 128.
        click(R.id.iv_rocker_ctrl);
        assertFalse(app.isGSensorOn);
        assertEquals(R.drawable.rd_g_sensor, icon(R.id.iv_gsensor));
        assertTrue(sensors().getListeners().isEmpty());
        assertEquals(center, Rudder.sRightRockerPosition);
        assertEquals(128, FlyData.rudderData[1]);
    }

    @Test
    public void trimsStepByTwoWithinLimitsOnlyWhileUnlocked() {
        // While locked, the click leaves the starting trim of 64 unchanged.
        click(R.id.zero_top_img);
        assertEquals(64, FlyData.pitchTrim_Portrait);

        click(R.id.iv_rocker_ctrl);
        // Once unlocked, each click adds 2, so 64 becomes 66.
        click(R.id.zero_top_img);
        assertEquals(66, FlyData.pitchTrim_Portrait);
        for (int i = 0; i < 30; i++) {
            click(R.id.zero_top_img);
        }
        // Thirty more clicks would reach 126, but the value stops at 114, which is 64 + 50.
        assertEquals(114, FlyData.pitchTrim_Portrait);
        for (int i = 0; i < 60; i++) {
            click(R.id.zero_bottom_img);
        }
        // Sixty steps down from 114 would give -6; the value stops at 14, which is 64 - 50.
        assertEquals(14, FlyData.pitchTrim_Portrait);
        // Roll trim moves the same way: one step right gives 66, then two steps left give 62.
        click(R.id.zero_right_img);
        assertEquals(66, FlyData.rollTrim_Landscape);
        click(R.id.zero_left_img);
        click(R.id.zero_left_img);
        assertEquals(62, FlyData.rollTrim_Landscape);
    }

    @Test
    public void flightButtonsSetFlagBitsAndSwapIcons() {
        // The two clicks set bits 0x08 and 0x10 of rudderData[0] and swap the takeoff icon for the
        // landing one.
        click(R.id.iv_landing_takeoff);
        click(R.id.iv_turn_back);
        assertEquals(R.drawable.rd_landing, icon(R.id.iv_landing_takeoff));
        assertEquals(0x18, FlyData.rudderData[0] & 0x18);
        // After 600 ms both bits are clear again; a second click on the button shows the takeoff
        // icon.
        FlightStart.run(600);
        assertEquals(0, FlyData.rudderData[0] & 0x18);
        click(R.id.iv_landing_takeoff);
        assertEquals(R.drawable.rd_take_off, icon(R.id.iv_landing_takeoff));

        click(R.id.iv_headless);
        assertEquals(R.drawable.rd_headless_sel, icon(R.id.iv_headless));
        assertEquals(0x20, FlyData.rudderData[0] & 0x20);
        // Altitude hold (bit 2 clear) leaves headless set.
        FlyData flyData = new FlyData();
        // rudderData is static, so a new FlyData instance acts on the state the buttons set:
        // cancel sets bit 0x04 and set clears it again.
        flyData.cancelFixedHeightMode();
        assertEquals(0x24, FlyData.rudderData[0] & 0x24);
        flyData.setFixedHeightMode();
        assertEquals(0x20, FlyData.rudderData[0] & 0x24);
        click(R.id.iv_headless);
        assertEquals(R.drawable.rd_headless, icon(R.id.iv_headless));
        assertEquals(0, FlyData.rudderData[0] & 0x20);

        // Three clicks cycle the speed through medium, high and low, each stored in the top two
        // bits (mask 0xc0) of rudderData[0].
        int[] icons = {R.drawable.rd_speed_m, R.drawable.rd_speed_h, R.drawable.rd_speed_l};
        int[] bits = {0x40, 0x80, 0};
        for (int i = 0; i < 3; i++) {
            click(R.id.iv_speed);
            assertEquals(icons[i], icon(R.id.iv_speed));
            assertEquals(bits[i], FlyData.rudderData[0] & 0xc0);
        }
    }

    @Test
    public void vrHidesControlsUntilHoldLayoutIsTouched() {
        int[] controls = {R.id.iv_rocker_ctrl, R.id.iv_gsensor, R.id.iv_vr, R.id.iv_landing_takeoff,
                R.id.iv_headless, R.id.iv_turn_back, R.id.iv_speed, R.id.gallery_layout, R.id.setting_layout};
        // VR mode hides all nine listed controls.
        click(R.id.iv_vr);
        for (int id : controls) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        // The event goes straight to hold_layout, so no other view's hit-testing is involved; one
        // touch down brings every control back.
        touch(view(R.id.hold_layout), MotionEvent.ACTION_DOWN, 480, 300);
        for (int id : controls) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        // Not with the sticks on.
        click(R.id.iv_rocker_ctrl);
        // With the sticks unlocked, the VR click leaves the VR button visible.
        click(R.id.iv_vr);
        assertEquals(View.VISIBLE, view(R.id.iv_vr).getVisibility());
    }

    @Test
    public void wifiIconFollowsSignalLevelZeroStopsRecordingAndReconnectRestoresTcp() {
        int[] icons = {R.drawable.rd_wifi_status_1, R.drawable.rd_wifi_status_2,
                R.drawable.rd_wifi_status_3, R.drawable.rd_wifi_status_4};
        // signal() sets the shadow's percentage to level / 4, so level 1 is 0.25 and level 4 is
        // 1.0, and each maps to the icon of the same number.
        for (int level = 1; level <= 4; level++) {
            signal(level);
            assertEquals(icons[level - 1], icon(R.id.iv_wifi));
        }
        click(R.id.record_layout);
        assertTrue(FlightStart.waitFor(board::isRecording, 3000));
        // Level 0 shows the empty icon, hides the recording layout, resets the record icon and
        // makes the board stop recording.
        signal(0);
        assertEquals(R.drawable.rd_wifi_status_0, icon(R.id.iv_wifi));
        assertEquals(View.INVISIBLE, view(R.id.ll_root_record).getVisibility());
        assertEquals(R.drawable.rd_record, icon(R.id.record_img));
        assertTrue(FlightStart.waitFor(() -> !board.isRecording(), 3000));
        // That recording is over: with the signal back, a new one starts.
        signal(4);
        click(R.id.record_layout);
        assertTrue(FlightStart.waitFor(board::isRecording, 3000));
        // The stop button ends the second recording.
        click(R.id.iv_stop_record);
        assertTrue(FlightStart.waitFor(() -> !board.isRecording(), 3000));

        // The link drops unnoticed; Wi-Fi coming back (code 117) connects again.
        TcpController.getInstance().tcpService.close();
        // close() reports no disconnect, so only isConnect changes; the 300 ms run lets pending
        // main-looper work run first.
        FlightStart.run(300);
        assertFalse(TcpController.getInstance().isConnect());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is marked connected and the mobile entry removed before the connectivity broadcast
        // reaches the app.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only phone
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Up to 5 s are allowed for reconnecting to the same board on loopback.
        assertTrue(FlightStart.waitFor(() -> TcpController.getInstance().isConnect(), 5000));

        // Destroyed, the service no longer polls the signal.
        FlightStart.netWork().destroy();
        // Level 2 would show rd_wifi_status_2, but the icon keeps level 4, the last level shown
        // before the service was destroyed.
        signal(2);
        assertEquals(R.drawable.rd_wifi_status_4, icon(R.id.iv_wifi));
    }

    @Test
    public void galleryAndSettingsOpenUnlessAStickIsHeld() {
        click(R.id.iv_rocker_ctrl);
        Rudder rocker = view(R.id.rocker);
        Point left = Rudder.sLeftCenterPosition;
        // While the left stick is held down, neither the gallery click nor the settings click
        // starts an activity.
        touch(rocker, MotionEvent.ACTION_DOWN, left.x, left.y);
        click(R.id.gallery_layout);
        click(R.id.setting_layout);
        assertNull(shadowOf(activity).getNextStartedActivity());

        touch(rocker, MotionEvent.ACTION_UP, left.x, left.y);
        // After release, each click starts its activity; getNextStartedActivity consumes each
        // intent, so the two checks see them in order.
        click(R.id.gallery_layout);
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.setting_layout);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The cast is unchecked and goes to the caller's type, so a wrong type fails with
     * ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * performClick returns true only when a click listener ran, so a view without one fails the
     * test here.
     */
    private void click(int id) {
        assertTrue(view(id).performClick());
    }

    /**
     * Returns the resource id the shadow recorded for the drawable, or -1 when the drawable did
     * not come from a resource.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds a single-pointer event with equal down and event times and no meta state; it is
     * recycled after dispatch because obtain() takes it from a pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** One event of the fingers with these pointer ids, at x, y pairs in their order. */
    private static void touch(View view, int action, int[] ids, float... xy) {
        // xy needs two values per id; fewer values throw ArrayIndexOutOfBoundsException.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The remaining arguments give no meta or button state, precision 1 on both axes, device
        // 0, no edge flags, source 0 and no flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The board's last control packet has value in byte index (under mask). */
    private BooleanSupplier sent(int index, int value, int mask) {
        return () -> {
            byte[] packet = board.lastControlPacket();
            // Packet bytes are signed, so the mask turns each into 0-255 and value must be given
            // unsigned: 0xff matches the byte -1.
            return packet != null && (packet[index] & mask) == value;
        };
    }

    private BooleanSupplier sent(int index, int value) {
        // The full mask compares the whole byte.
        return sent(index, value, 0xff);
    }

    private static ShadowSensorManager sensors() {
        // The application's sensor manager, where host() added the accelerometer; its listener
        // list shows what the app has registered.
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    /** One accelerometer reading in m/s2, axes of the portrait phone. */
    private void tilt(float x, float y, float z) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
    }

    /** The phone sees a Wi-Fi signal of this level (0-4); NetWorkService polls it every 50 ms. */
    private static void signal(int level) {
        // 200 ms of looper time covers about four of the service's polls.
        ShadowWifiManager.setSignalLevelInPercent(level / 4f);
        FlightStart.run(200);
    }
}
