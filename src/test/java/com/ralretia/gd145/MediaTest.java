/*
 * Drives the flight screen with Robolectric against the CameraBoard that FlightStart starts, and
 * checks live preview, snapshots, recording, the refusal notices, the gallery and the preview
 * resolution and bit rate screens. setUp empties the static picture and MP4 queues, launches the
 * screen and waits until PreviewController has logged a frame. tearDown winds the activity down
 * and then stops the board. The snapshot and record helpers each take one file through the buttons
 * and return the path the app queued, so their size checks rely on those queues starting empty.
 * Frames are counted from ShadowLog entries, not from the decoder.
 */
package com.ralretia.gd145;

import static com.ralretia.gd145.FlightStart.run;
import static com.ralretia.gd145.FlightStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretia.TachApplication;
import com.ralretia.gd145.fragments.NotificationYesFragment;
import com.ralretia.gd145.gallery.DevMountInfo;
import com.ralretia.gd145.gallery.GalleryActivity;
import com.ralretia.gd145.model.Mp4Queue;
import com.ralretia.gd145.model.PictureQueue;
import com.ralretia.gd145.setting.PreviewBitRateActivity;
import com.ralretia.gd145.setting.PreviewResolutionActivity;
import com.tortador.cameraboard.business.NativeDecoder;
import com.tortador.cameraboard.controller.PreviewController;
import com.tortador.cameraboard.device.CameraBoard;
import com.tortador.cameraboard.listener.NativeDecoderListener;
import com.tortador.cameraboard.model.PreviewBitrateMode;
import com.tortador.cameraboard.model.PreviewResolutionMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Live video, snapshot, recording, their notices and the gallery, through the flight screen as
 * it runs against the board stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    /**
     * The board FlightStart started for this test; tests read its stored values and counters, and
     * some hold its monitor to stall its replies.
     */
    private CameraBoard board;
    /**
     * Kept so tests can pause and resume the screen, and so tearDown can destroy it in lifecycle
     * order.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Both queues are static, so they are emptied here; otherwise paths left by an earlier
        // test would break the size() == 1 waits in snapshot and record.
        PictureQueue.clear();
        Mp4Queue.clear();
        controller = FlightStart.launch();
        board = FlightStart.board();
        activity = controller.get();
        // Launch already leaves preview running; the frame wait below also proves that data
        // reached PreviewController.
        assertTrue(PreviewController.getInstance().isPreviewing());
        assertTrue(waitFor(() -> frames() > 0, 10000));
    }

    @After
    public void tearDown() {
        // The activity is paused, stopped and destroyed before the board stops, so the screen is
        // not left running against a board that has gone.
        controller.pause().stop().destroy();
        board.stop();
    }

    @Test
    public void previewStartsAfterSyncStopsOnPauseAndComesBack() {
        View surface = activity.findViewById(R.id.surfaceview);
        assertTrue(waitFor(() -> surface.getVisibility() == View.VISIBLE, 3000));
        // Pausing turns preview off at once, but the surface is hidden later, so that check waits.
        controller.pause();
        assertFalse(PreviewController.getInstance().isPreviewing());
        assertTrue(waitFor(() -> surface.getVisibility() == View.INVISIBLE, 3000));
        // Frames logged before the pause stay in ShadowLog, so resuming has to add more than five
        // new ones on top of this count.
        int before = frames();
        controller.resume();
        assertTrue(waitFor(() -> PreviewController.getInstance().isPreviewing()
                && surface.getVisibility() == View.VISIBLE && frames() > before + 5, 10000));

        // A codec that fails to start is not left created; without a surface the decoder hands
        // each decoded frame to its listener.
        NativeDecoder decoder = new NativeDecoder();
        AtomicInteger decoded = new AtomicInteger();
        NativeDecoderListener listener = (buffer, format) -> decoded.incrementAndGet();
        // The same fixed parameter arrays go to both createCodec calls, so only the surface
        // argument differs between the failing call and the succeeding one.
        byte[] sps = {0, 0, 1, 0x67, 66, 0, 31, 40, 30};
        byte[] pps = {0, 0, 1, 0x68, (byte) 0xce};
        // The overload that takes a null SurfaceView returns false, and the next check shows no
        // codec is left created, so the surfaceless overload starts from nothing.
        assertFalse(decoder.createCodec(listener, (SurfaceView) null, sps, pps, 640, 480));
        assertFalse(decoder.isCodecCreated());
        assertTrue(decoder.createCodec(listener, sps, pps, 640, 480));
        // One chunk of data yields exactly one listener call; a second call would make the count
        // 2, and the wait would time out.
        decoder.addData(new byte[]{0, 0, 1, 0x65, 1, 2, 3});
        assertTrue(waitFor(() -> decoded.get() == 1, 3000));
        // Releases the codec made here, because tearDown only handles the activity and the board.
        decoder.destroyCodec();
    }

    @Test
    public void snapshotSavesJpegTellsBoardPlaysShutterAndShowsThumbnail() throws Exception {
        String path = snapshot();
        File file = new File(path);
        // The expected folder is external storage plus the directory DevMountInfo reports for this
        // activity.
        File dir = new File(Environment.getExternalStorageDirectory(),
                DevMountInfo.getInstance(activity).getDirFile());
        assertEquals(dir, file.getParentFile());
        assertTrue(path.endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // The first two bytes must be the JPEG start-of-image marker, so the file holds JPEG data
        // and is not just named .jpg.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        // The board counts capture commands; exactly one means the button sent a single capture
        // for a single photo.
        assertTrue(waitFor(() -> board.getCaptures() == 1, 3000));
        // The thumbnail showed the file, then shrank back once the shutter sound ended.
        assertNotNull(((ImageView) activity.findViewById(R.id.thumbnail_iv)).getDrawable());
        // A width of 0 means the thumbnail layout has collapsed again, while the ImageView still
        // holds the drawable.
        assertEquals(0, activity.findViewById(R.id.thumbnail_layout).getLayoutParams().width);
    }

    @Test
    public void recordingWritesMp4WithTimerAndRedDotUntilStopped() throws Exception {
        String path = record();
        assertTrue(path.endsWith(".mp4"));
        assertTrue(new File(path).length() > 0);
        // record() already waited for the board to stop, and the overlay must be hidden by then
        // too.
        assertFalse(board.isRecording());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_root_record).getVisibility());

        // A start that the board does not confirm puts the record button back.
        synchronized (board) { // the board answers commands under its own lock
            // The click happens while this thread holds the board's monitor, so the start is never
            // confirmed; the overlay must still be hidden again within 5 seconds.
            activity.findViewById(R.id.record_layout).performClick();
            assertTrue(waitFor(() -> activity.findViewById(R.id.ll_root_record).getVisibility() == View.INVISIBLE, 5000));
        }
        // getCreatedFromResId tells which resource the drawable came from; rd_record means the
        // button shows its idle image again.
        assertEquals(R.drawable.rd_record, shadowOf(
                ((ImageView) activity.findViewById(R.id.record_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noticesSayWhyNothingIsTaken() {
        // The board answers commands under its own lock: holding it keeps the capture pending.
        synchronized (board) {
            // With the capture pending, a second press is refused with the "capturing" notice
            // rather than a second capture.
            activity.findViewById(R.id.camera_layout).performClick();
            assertNotice(R.id.camera_layout, R.string.no_capture_of_capturing);
        }
        // Once the monitor is released the board answers, and the pending capture queues exactly
        // one path; the test leaves it in the queue.
        assertTrue(waitFor(() -> PictureQueue.size() == 1, 5000));

        // While recording, the camera and record buttons are each refused with their own text; the
        // stop click then ends recording before the next case.
        activity.findViewById(R.id.record_layout).performClick();
        assertNotice(R.id.camera_layout, R.string.no_capture_of_record);
        assertNotice(R.id.record_layout, R.string.no_record_of_recording);
        activity.findViewById(R.id.iv_stop_record).performClick();

        // Hiding the top layout alone makes the record button refuse; it is shown again so the
        // later cases see only their own cause.
        activity.findViewById(R.id.top_layout).setVisibility(View.GONE);
        assertNotice(R.id.record_layout, R.string.no_record_of_top_gone);
        activity.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);

        // With storage permission denied, capture is refused with the save-path notice, and the
        // activity also asks for the permission again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNotice(R.id.camera_layout, R.string.no_capture_of_no_savepath);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Stopping preview directly, without pausing the screen, makes both buttons refuse with
        // the not-previewing texts.
        PreviewController.getInstance().stopPreview();
        assertNotice(R.id.camera_layout, R.string.no_capture_of_not_previewing);
        assertNotice(R.id.record_layout, R.string.no_record_of_not_previewing);
    }

    @Test
    public void galleryListsSavedMediaNewestFirstAndOpensThem() throws Exception {
        // The photo is taken first, so the video is the newer file and must be row 0 in the
        // newest-first list.
        String photo = snapshot();
        String video = record();
        activity.findViewById(R.id.gallery_layout).performClick();
        // The gallery button only starts an intent under Robolectric, so the gallery is built from
        // that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        ListView list = (ListView) gallery.findViewById(R.id.gallery_list);
        // Without a measure and layout pass the ListView creates no child rows, and getChildAt
        // would return null; 960 by 540 gives room for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 960, 540);
        assertEquals(2, list.getCount());
        assertRow(list.getChildAt(0), video, false);
        assertRow(list.getChildAt(1), photo, true);

        // Clicking the photo row at position 1 starts a view intent with the JPEG type and the
        // photo's path.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals(photo, view.getData().getPath());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Row 0 is the video, so its intent carries the MP4 type.
        assertEquals("video/mp4", shadowOf(gallery).getNextStartedActivity().getType());

        gallery.findViewById(R.id.back_layout).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void previewResolutionAndBitRateSwitchAndMarkTheMode() {
        PreviewResolutionActivity resolution = Robolectric.buildActivity(PreviewResolutionActivity.class,
                new Intent(activity, PreviewResolutionActivity.class)).setup().get();
        // The screen opens with the 720p mark showing, which is the mode in use before the switch.
        assertEquals(View.VISIBLE, resolution.findViewById(R.id.r720p_image).getVisibility());
        resolution.findViewById(R.id.rvga_layout).performClick();
        // A second click before the board replies must not start a second switch or leave preview
        // off.
        resolution.findViewById(R.id.rvga_layout).performClick(); // again before the board replies
        // Preview stops as soon as the switch is sent, and it restarts only after the board
        // reports a height of 480.
        assertFalse(PreviewController.getInstance().isPreviewing());
        assertTrue(waitFor(() -> board.getPreviewHeight() == 480
                && PreviewController.getInstance().isPreviewing(), 5000));
        // Gives the main looper time to post the new mark and the stored mode after preview
        // returns.
        run(300);
        assertEquals(PreviewResolutionMode.R_VGA, TachApplication.getInstance().getPreviewResolutionMode());
        assertEquals(View.VISIBLE, resolution.findViewById(R.id.rvga_image).getVisibility());
        assertEquals(View.INVISIBLE, resolution.findViewById(R.id.r720p_image).getVisibility());

        PreviewBitRateActivity bitRate = Robolectric.buildActivity(PreviewBitRateActivity.class,
                new Intent(activity, PreviewBitRateActivity.class)).setup().get();
        // The bit rate screen opens with high definition marked.
        assertEquals(View.VISIBLE, bitRate.findViewById(R.id.high_definition_image).getVisibility());
        bitRate.findViewById(R.id.standard_definition_layout).performClick();
        // Standard definition reaches the board as bit rate 0, and the mark moves only after that.
        assertTrue(waitFor(() -> board.getBitRate() == 0
                && bitRate.findViewById(R.id.standard_definition_image).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.INVISIBLE, bitRate.findViewById(R.id.high_definition_image).getVisibility());
        assertEquals(PreviewBitrateMode.StandardDefinition, TachApplication.getInstance().getPreviewBitrateMode());
    }

    /**
     * Takes a photo with the camera button; returns the path queued once the shutter sound ended.
     */
    private String snapshot() {
        // The click alone does not queue anything; the path appears later, after the shutter sound
        // ends.
        activity.findViewById(R.id.camera_layout).performClick();
        assertTrue(waitFor(() -> PictureQueue.size() == 1, 5000));
        // takeFromPicQueue returns a list, and index 0 is the only path, since setUp emptied the
        // queue.
        return PictureQueue.takeFromPicQueue().get(0);
    }

    /**
     * Records for a little over a second with the record and stop buttons; returns the queued path.
     */
    private String record() {
        activity.findViewById(R.id.record_layout).performClick();
        // The overlay and the animated red dot show right after the click, before the board
        // confirms recording.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_root_record).getVisibility());
        assertNotNull(activity.findViewById(R.id.iv_red_circle).getAnimation());
        assertTrue(waitFor(() -> board.isRecording(), 3000));
        TextView time = (TextView) activity.findViewById(R.id.tv_record_time);
        // The timer text must reach one second, so the recording spans at least that long before
        // it stops.
        assertTrue(waitFor(() -> "00:00:01".equals(time.getText().toString()), 3000));
        activity.findViewById(R.id.iv_stop_record).performClick();
        // Stopping clears the red dot's animation at once, and the path is queued during the
        // click, before the board stops.
        assertNull(activity.findViewById(R.id.iv_red_circle).getAnimation());
        assertEquals(1, Mp4Queue.size());
        assertTrue(waitFor(() -> !board.isRecording(), 3000));
        return Mp4Queue.takeFromMp4Queue();
    }

    /**
     * Precondition: the click must bring up a NotificationYesFragment tagged "fix_type", otherwise
     * notice is null and the lookup fails; run(100) lets the transaction take effect.
     */
    private void assertNotice(int buttonId, int textId) {
        activity.findViewById(buttonId).performClick();
        run(100);
        NotificationYesFragment notice = (NotificationYesFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fix_type");
        TextView text = (TextView) notice.getView().findViewById(R.id.tv_notification_content);
        assertEquals(activity.getString(textId), text.getText().toString());
        // Pressing yes has to remove the fragment, so the next call finds a new notice and not
        // this one.
        notice.getView().findViewById(R.id.btn_notification_yes).performClick();
        run(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fix_type"));
    }

    /**
     * Photo rows show a BitmapDrawable thumbnail and video rows do not; in both, the name is the
     * file name without its folder.
     */
    private static void assertRow(View row, String path, boolean isPhoto) {
        assertEquals(new File(path).getName(),
                ((TextView) row.findViewById(R.id.tv_gallery_name)).getText().toString());
        ImageView image = (ImageView) row.findViewById(R.id.iv_gallery_item);
        assertEquals(isPhoto, image.getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Live frames that reached PreviewController while previewing (it logs each one).
     */
    private static int frames() {
        // Counts every entry ShadowLog holds for the tag, so callers compare against an earlier
        // count instead of expecting zero.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PreviewController")) {
            if (item.msg.startsWith("onFrame, add data frame")) {
                n++;
            }
        }
        return n;
    }
}
