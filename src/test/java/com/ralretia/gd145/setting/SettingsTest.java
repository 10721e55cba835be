/*
 * Tests the settings screens, each built on its own with Robolectric; the ones that need the board
 * call connect(), which launches the flight screen and keeps the board so tearDown can stop it.
 * Tests click rows, then read the started intent, the latest toast or the notice fragment tagged
 * "fix_type", and wait for the board's values or the app's CameraInfo to match. disconnect() stops
 * the board and waits until TcpController reports the link down, so a test can check its refusal
 * path right after its success path. tearDown also stops LogToFile, which the about dialog's test
 * mode starts.
 */
package com.ralretia.gd145.setting;

import static com.ralretia.gd145.FlightStart.run;
import static com.ralretia.gd145.FlightStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.ralretia.TachApplication;
import com.ralretia.gd145.FlightStart;
import com.ralretia.gd145.R;
import com.ralretia.gd145.setting.camerasetting.BrightnessActivity;
import com.ralretia.gd145.setting.camerasetting.CameraActivity;
import com.ralretia.gd145.setting.camerasetting.ContrastActivity;
import com.ralretia.gd145.setting.camerasetting.ExposureActivity;
import com.ralretia.gd145.setting.camerasetting.WhiteBalanceActivity;
import com.ralretia.gd145.utils.LogToFile;
import com.ralretia.gd145.utils.SharedPreferencesUtil;
import com.tortador.cameraboard.controller.CmdController;
import com.tortador.cameraboard.controller.TcpController;
import com.tortador.cameraboard.device.CameraBoard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.IntSupplier;

/**
 * The settings menu, the Wi-Fi, help and PDF screens and the camera settings screens, each run
 * against the connected app and the board stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Stays null in tests that never call connect(), which is why tearDown checks it before
     * stopping.
     */
    private CameraBoard board;

    @After
    public void tearDown() {
        LogToFile.getInstance().stop();
        if (board != null) {
            board.stop();
        }
    }

    private static <T extends Activity> T open(Class<T> cls) {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready to click.
        return Robolectric.buildActivity(cls).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The activity that a click on the row started, or null. */
    private static Class<?> started(Activity a, int id) throws ClassNotFoundException {
        click(a, id);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The component's class name is turned into a Class so results compare against class
        // literals; null means the click started nothing.
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    private static String toast() {
        // Returns the latest toast since the last reset, or null if none was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    private String str(int id) {
        // Reads through the application, so the expected text matches what the app shows whichever
        // activity is open.
        return TachApplication.getInstance().getString(id);
    }

    /** The flight screen on a fresh board, connected and synced. */
    private void connect() throws Exception {
        // FlightStart starts the board and brings the app to a connected, synced state; the board
        // is kept for value checks and tearDown.
        FlightStart.launch();
        board = FlightStart.board();
    }

    /** Stops the board and waits until the app sees the link down. */
    private void disconnect() {
        board.stop();
        // Clicks after this see the link down, not a connection still closing.
        assertTrue(waitFor(() -> !TcpController.getInstance().isConnect(), 5000));
    }

    @Test
    public void settingsMenuOpensItsScreensAndBackCloses() throws Exception {
        SettingActivity a = open(SettingActivity.class);
        // Each row only starts its screen, and started() reads the intent back from the shadow.
        assertEquals(WifiActivity.class, started(a, R.id.wifi_layout));
        assertEquals(HelpActivity.class, started(a, R.id.help_layout));
        assertEquals(CameraActivity.class, started(a, R.id.camera_layout));
        click(a, R.id.back_layout);
        assertTrue(a.isFinishing());
    }

    @Test
    public void wifiChannelListTogglesOnlyWhileConnectedAndRowSendsChannel() throws Exception {
        // The channel list toggles only while connected, so the board comes up first.
        connect();
        WifiActivity a = open(WifiActivity.class);
        ListView list = (ListView) a.findViewById(R.id.wifi_list3);
        assertEquals(View.INVISIBLE, list.getVisibility());
        click(a, R.id.change_wifi_channel_layout);
        assertEquals(View.VISIBLE, list.getVisibility());
        // getView builds the row for position 2 to pass as the clicked view; that row sends
        // channel 3 to the board.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // The toast appears at once, before the board has stored the channel, hence the wait after
        // it.
        assertEquals(str(R.string.channel_changed), toast());
        assertTrue(waitFor(() -> board.getWifiChannel() == 3, 5000));
        click(a, R.id.change_wifi_channel_layout);
        assertEquals(View.INVISIBLE, list.getVisibility());

        disconnect();
        // With the link down the toggle is refused with no_device, and the list stays hidden.
        click(a, R.id.change_wifi_channel_layout);
        assertEquals(str(R.string.no_device), toast());
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void helpRowsOpenEachPdfAndTheWebAddress() {
        HelpActivity a = open(HelpActivity.class);
        // Each row pairs the asset name with the title that PdfActivity should receive in its
        // extras.
        String[][] rows = {{"guide.pdf", str(R.string.quick_start_guide)},
                {"introduction.pdf", str(R.string.product_manual)}};
        int[] ids = {R.id.quick_use_layout, R.id.product_manual_layout};
        for (int i = 0; i < ids.length; i++) {
            click(a, ids[i]);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(PdfActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(rows[i][0], next.getStringExtra(PdfActivity.PDF_FILE_NAME));
            assertEquals(rows[i][1], next.getStringExtra(PdfActivity.TITLE_NAME));
        }
        // The web row opens its fixed address with a view intent and not with PdfActivity.
        click(a, R.id.html_layout);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.example.com"), web.getData());
    }

    private static PdfActivity pdf(String name) {
        // setClassName with the app package aims the intent at PdfActivity; the title is always
        // "T", so tests can check the title view.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setClassName("com.ralretia.gd145", PdfActivity.class.getName())
                .putExtra(PdfActivity.PDF_FILE_NAME, name).putExtra(PdfActivity.TITLE_NAME, "T");
        return Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
    }

    @Test
    public void pdfScreenDrawsTheAssetAndClosesOnAMissingFile() {
        PdfActivity a = pdf("introduction.pdf");
        PDFView view = (PDFView) a.findViewById(R.id.pdfView);
        assertEquals("T", ((TextView) a.findViewById(R.id.titleView)).getText().toString());
        // Rendering runs off the main thread, so the first page can take up to 20 seconds to
        // appear.
        assertTrue(waitFor(() -> view.getPage() != null, 20000));
        assertTrue(view.getPage().getWidth() > 0);
        assertFalse(a.isFinishing());

        PdfActivity missing = pdf("missing.pdf");
        // A missing asset closes the screen and shows pdf_open_failed, rather than leaving a blank
        // view.
        assertTrue(waitFor(missing::isFinishing, 5000));
        assertEquals(str(R.string.pdf_open_failed), toast());
    }

    private static String aboutText(HelpActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("fix_type");
        // Null when no dialog is added or its view does not exist yet, so tests can check that no
        // dialog is showing.
        return f == null || f.getView() == null ? null
                : ((TextView) f.getView().findViewById(R.id.tv_notification_content)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the main looper clock and runs tasks that fall due, which lets the tests time
        // taps exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aboutDialogFollowsATapAndFiveQuickTapsToggleTestMode() throws Exception {
        connect();
        HelpActivity a = open(HelpActivity.class);
        click(a, R.id.about_me_layout);
        // The about dialog is delayed: after one tap it is absent at 900 ms and present by 1100
        // ms, which leaves room to count more taps.
        idle(900);
        assertNull(aboutText(a));
        idle(200);
        String text = aboutText(a);
        assertTrue(text, text.contains("V" + CameraBoard.VERSION));
        // Outside test mode the dialog shows the board version but not the extra version strings
        // seen at 486.
        assertFalse(text, text.contains("V1.3.2"));
        // commitNow removes the dialog at once, so aboutText sees none before the tap series.
        a.getSupportFragmentManager().beginTransaction()
                .remove(a.getSupportFragmentManager().findFragmentByTag("fix_type")).commitNow();

        // Five taps 300 ms apart turn test mode on: a toast, a saved flag and LogToFile running.
        for (int i = 0; i < 5; i++) {
            click(a, R.id.about_me_layout);
            idle(300);
        }
        assertEquals(str(R.string.test_start), toast());
        assertTrue(SharedPreferencesUtil.isTest(a));
        assertTrue(LogToFile.getInstance().isRunning());
        idle(1500);
        // The quick taps leave no dialog due, even after 1500 ms.
        assertNull(aboutText(a));
        click(a, R.id.about_me_layout);
        idle(1100);
        text = aboutText(a);
        // In test mode a single tap shows both extra version strings.
        assertTrue(text, text.contains("V1.3.2") && text.contains("V0.9.1"));
        a.getSupportFragmentManager().beginTransaction()
                .remove(a.getSupportFragmentManager().findFragmentByTag("fix_type")).commitNow();

        // Five taps with no idle between them turn test mode off again, stopping LogToFile.
        for (int i = 0; i < 5; i++) {
            click(a, R.id.about_me_layout);
        }
        assertEquals(str(R.string.test_close), toast());
        assertFalse(SharedPreferencesUtil.isTest(a));
        assertFalse(LogToFile.getInstance().isRunning());

        // A tap, then the screen is left at once: no dialog comes up on the finished screen.
        ActivityController<HelpActivity> left = Robolectric.buildActivity(HelpActivity.class).setup();
        click(left.get(), R.id.about_me_layout);
        // The screen is destroyed within the dialog's delay, and the due task must not add a
        // dialog to it.
        left.pause().stop().destroy();
        idle(1100);
        assertNull(aboutText(left.get()));
    }

    @Test
    public void cameraMenuOpensScreensOnlyWhileConnectedAndResetsTheBoard() throws Exception {
        connect();
        CameraActivity a = open(CameraActivity.class);
        int[] ids = {R.id.white_balance_layout, R.id.exposure_layout, R.id.contrast_layout,
                R.id.brightness_layout};
        Class<?>[] screens = {WhiteBalanceActivity.class, ExposureActivity.class,
                ContrastActivity.class, BrightnessActivity.class};
        for (int i = 0; i < ids.length; i++) {
            // While connected, each of the four rows starts its own screen.
            assertEquals(screens[i], started(a, ids[i]));
        }

        // A null listener sends the values without a callback; the wait checks that the board
        // stored them.
        CmdController.getInstance().setBrightness(3, null);
        CmdController.getInstance().setWhiteBalance(4, null);
        assertTrue(waitFor(() -> board.getBrightness() == 3 && board.getWhiteBalance() == 4, 5000));
        // Syncing pulls the board's values into CameraInfo, so the reset below has to change a
        // nonzero value there.
        CmdController.getInstance().syncWithDevice(null);
        assertTrue(waitFor(() -> TachApplication.getInstance().getCameraInfo().getBrightness() == 3, 5000));
        click(a, R.id.factory_reset_layout);
        assertTrue(waitFor(() -> str(R.string.factory_reset_success).equals(toast()), 5000));
        // The success toast comes after the board has reset, so these are read without a wait.
        assertEquals(0, board.getBrightness());
        assertEquals(0, board.getWhiteBalance());
        assertTrue(waitFor(() -> TachApplication.getInstance().getCameraInfo().getBrightness() == 0
                && TachApplication.getInstance().getCameraInfo().getWhiteBalance() == 0, 5000));

        disconnect();
        for (int id : ids) {
            // Toasts are cleared before each click, so each no_device check sees that row's toast
            // and not an earlier one.
            ShadowToast.reset();
            assertNull(started(a, id));
            assertEquals(str(R.string.no_device), toast());
        }
    }

    @Test
    public void adjustmentScreensStepFromMinusFourToFourAndGoBackOnARefusal() throws Exception {
        connect();
        // Each entry pairs a screen with the board getter for the value that screen sets.
        Object[][] screens = {{BrightnessActivity.class, (IntSupplier) board::getBrightness},
                {ContrastActivity.class, (IntSupplier) board::getContrast},
                {ExposureActivity.class, (IntSupplier) board::getExposure}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity a = open((Class<? extends Activity>) s[0]);
            IntSupplier value = (IntSupplier) s[1];
            View main = a.findViewById(R.id.main_layout);
            // Height is width times 9 over 16, so a width of 960 gives 540.
            assertEquals(main.getLayoutParams().width * 9 / 16, main.getLayoutParams().height);
            SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar);
            // Progress runs 0 to 8 and the board value is progress minus 4: 8 gives 4, 1 gives -3
            // and 0 gives -4, with 4 in the middle for 0.
            assertEquals(8, bar.getMax());
            assertEquals(4, bar.getProgress());
            bar.setProgress(8);
            // setProgress does not send anything by itself; the value goes out when tracking
            // stops, so the listener is called through the shadow.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            assertTrue(waitFor(() -> value.getAsInt() == 4, 5000));
            // At the top, add sends nothing new, and progress stays at 8.
            click(a, R.id.add_layout);
            run(500);
            assertEquals(8, bar.getProgress());
            bar.setProgress(1);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            assertTrue(waitFor(() -> value.getAsInt() == -3, 5000));
            // From 1, the first subtract reaches 0; the second finds it already at 0 and leaves it
            // there, so the board ends at -4.
            click(a, R.id.subtract_layout);
            click(a, R.id.subtract_layout);
            assertEquals(0, bar.getProgress());
            assertTrue(waitFor(() -> value.getAsInt() == -4, 5000));
            click(a, R.id.add_layout);
            assertTrue(waitFor(() -> value.getAsInt() == -3, 5000));
            run(300);
            assertEquals(1, bar.getProgress());
        }
        // Exposure is the last screen in the loop, so CameraInfo holds its last value, -3.
        assertEquals(-3, TachApplication.getInstance().getCameraInfo().getExposure());

        ExposureActivity a = open(ExposureActivity.class);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar);
        disconnect();
        // With the link down, the add is refused: progress returns to 1, a "Set fail" toast shows
        // and CameraInfo keeps -3.
        click(a, R.id.add_layout);
        assertTrue(waitFor(() -> bar.getProgress() == 1, 5000));
        assertTrue(toast().startsWith("Set fail"));
        assertEquals(-3, TachApplication.getInstance().getCameraInfo().getExposure());
    }

    @Test
    public void whiteBalanceHighlightsTheModeOnceTheBoardAcceptsIt() throws Exception {
        connect();
        WhiteBalanceActivity a = open(WhiteBalanceActivity.class);
        // The index in this array matches the board value, so cloudy at index 2 is white balance
        // 2.
        int[] imgs = {R.id.awb_img, R.id.sunshine_img, R.id.cloudy_img, R.id.night_img,
                R.id.light_img, R.id.candle_img};
        assertTrue(a.findViewById(R.id.awb_img).isSelected());
        click(a, R.id.cloudy_layout);
        // The highlight moves only after the board accepts, so right after the click cloudy is not
        // yet selected.
        assertFalse(a.findViewById(R.id.cloudy_img).isSelected());
        assertTrue(waitFor(() -> a.findViewById(R.id.cloudy_img).isSelected(), 5000));
        assertEquals(2, board.getWhiteBalance());
        for (int i = 0; i < imgs.length; i++) {
            // Exactly one image is selected, the one at index 2.
            assertEquals(i == 2, ((ImageView) a.findViewById(imgs[i])).isSelected());
        }
        assertEquals(2, TachApplication.getInstance().getCameraInfo().getWhiteBalance());

        disconnect();
        click(a, R.id.night_layout);
        assertTrue(waitFor(() -> toast() != null && toast().startsWith("Set fail"), 5000));
        // A refused choice leaves the earlier highlight in place.
        assertTrue(a.findViewById(R.id.cloudy_img).isSelected());
        assertFalse(a.findViewById(R.id.night_img).isSelected());
    }
}
