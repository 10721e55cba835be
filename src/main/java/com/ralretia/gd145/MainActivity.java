/*
 * Runs the drone control screen: it opens a TCP link to the camera board, syncs with it and then
 * starts the video preview, while a UDP client exchanges control data and delivers 13-byte status
 * packets. Button taps and the on-screen stick or tilt sensor change static FlyData fields and the
 * trim values here, many of them as flags held for a few hundred milliseconds and then cleared on
 * delayHandler. Callbacks from network, preview and timer threads post message codes to the static
 * tachHandler, whose handleMessage runs on the main thread and does the view work. Photo and video
 * each pair a command to the board with local capture from the preview stream, and the UI is
 * reverted or the file dropped when a callback reports failure. Several fields are static, so
 * other classes and the nested timer reach this instance through them.
 */
package com.ralretia.gd145;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.tortador.cameraboard.controller.CmdController;
import com.tortador.cameraboard.controller.PreviewController;
import com.tortador.cameraboard.controller.TcpController;
import com.tortador.cameraboard.listener.CmdResultListener;
import com.tortador.cameraboard.listener.OnConnectedListener;
import com.tortador.cameraboard.listener.OnDisconnectedListener;
import com.tortador.cameraboard.listener.TakePictureListener;
import com.tortador.cameraboard.net.UdpControlClient;
import com.tortador.common.net.NetWorkService;
import com.tortador.common.utils.ConverterUtil;
import com.tortador.common.utils.DensityUtil;
import com.ralretia.TachApplication;
import com.ralretia.gd145.common.GravitySensor;
import com.ralretia.gd145.fragments.NotificationYesFragment;
import com.ralretia.gd145.gallery.GalleryActivity;
import com.ralretia.gd145.listeners.GravitySensorListenerImp;
import com.ralretia.gd145.listeners.RudderListenerImp;
import com.ralretia.gd145.model.FlyData;
import com.ralretia.gd145.model.Mp4Queue;
import com.ralretia.gd145.model.PictureQueue;
import com.ralretia.gd145.setting.SettingActivity;
import com.ralretia.gd145.utils.AnimUtil;
import com.ralretia.gd145.utils.Log;
import com.ralretia.gd145.utils.MediaUtil;
import com.ralretia.gd145.utils.PermissionUtil;
import com.ralretia.gd145.utils.SharedPreferencesUtil;
import com.ralretia.gd145.utils.TimeUtil;
import com.ralretia.gd145.utils.ViewUtil;
import com.ralretia.gd145.utils.WakeLockUtil;
import com.ralretia.gd145.views.DelayBgView;
import com.ralretia.gd145.views.Rudder;

import java.io.File;

import org.json.JSONObject;

/**
 * One onClick serves every registered button and branches on the view id, so a new button needs
 * both a listener registration in setListener and a case in onClick.
 */
public class MainActivity extends AppCompatActivity implements OnClickListener {
    private static final String TAG = "MainActivity";

    /**
     * Roll trim sent through FlyData.rollTrim_Landscape; it starts at 64 and moves in steps of 2,
     * clamped to INCHING_MIN..INCHING_MAX (14..114), so 64 is the midpoint.
     */
    public static int flapsInching = 64;// 襟翼微调
    /**
     * Pitch trim with the same range and step as flapsInching, written to
     * FlyData.pitchTrim_Portrait.
     */
    public static int elevatorInching = 64;
    /**
     * While true, the trim setters do nothing. Turning on stick control or tilt control clears it,
     * and turning stick control off sets it again 400 ms later.
     */
    public static boolean isLockControl = true;// 是否锁定控制
    /**
     * Static reference set in onCreate; the record timer thread calls updateTextView through it,
     * and AnimUtil is given it for the record animation.
     */
    public static MainActivity mainActivity;
    private TachApplication tachApp;

    private LinearLayout galleryLayout, settingLayout;
    private RelativeLayout holdLayout;
    private RelativeLayout top_layout; // 上view
    private RelativeLayout bottom_layout;
    private RelativeLayout ll_center_layout;
    private LinearLayout ll_root_record;
    private LinearLayout ll_left_root;// 左边父容器
    private SurfaceView mSurfaceView;
    private ImageView iv_landing_takeoff, iv_headless, iv_turnback, iv_speed, iv_vr;
    private ImageView iv_left_rudder, iv_right_rudder;
    private GravitySensor gravitySensor;
    private Rudder rocker;
    private ImageView iv_red_circle;
    private ImageView iv_stop_record;
    private ImageView iv_rocker_ctrl, iv_gsensor, iv_track_line;
    private LinearLayout cameraLayout;
    private LinearLayout recordLayout;
    private ImageView record_img;
    private TextView tv_record_time;
    private DelayBgView record_delay_bg_view;
    /**
     * A new timer is made for each recording in onRecordClick; stopRecord and a failed board start
     * both call stop on it.
     */
    private RecordThread recordThreadRed;
    private ImageView iv_battery;// 电池图标
    private TextView tv_lowbat;
    private ImageView iv_wifi;
    /**
     * Path for the current video; when MediaUtil returns null, onRecordClick starts nothing and
     * shows no dialog.
     */
    private String recordFilePath = null;
    /**
     * Shared by the snapshot click, the async picture result and the burst code, so each new shot
     * overwrites it before the previous result has been fully handled only if shots overlap.
     */
    private String picturePath;
    private LinearLayout thumbnail_layout; // 缩略图
    private ImageView thumbnail_iv;
    private ImageView zero_top_img, zero_bottom_img, zero_left_img, zero_right_img;

    /**
     * Set just before the board capture command is sent and cleared by that command's result or by
     * a failed local capture; while true, further snapshot taps only show a dialog.
     */
    private boolean isTakingPictrue = false;

    /**
     * The surface is handed to the preview controller before the TCP link is rebuilt, because a
     * successful sync after connecting calls startPreview. On first launch the link is built in
     * onCreate and then rebuilt here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "lifecycle onResume...");
        activityState = ACTIVITY_ONRESUME;
        WakeLockUtil.acquire(this);
        PreviewController.getInstance().setSurfaceView(this, mSurfaceView);
        connectTcp();
        UdpControlClient.setReceviceHandle(receiveHandle);
        // Tilt control listens again if it was on when the screen paused.
        if (isRockerCtrlOn && tachApp.isGSensorOn) {
            gravitySensor.register();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "lifecycle onPause...");
        activityState = ACTIVITY_PAUSE;
        // The preview and the tilt sensor stop when the screen leaves the foreground; only the TCP
        // link is torn down in onDestroy.
        PreviewController.getInstance().stopPreview();
        WakeLockUtil.release();
        gravitySensor.unregister();
    }

    /**
     * Only here is the TCP link stopped; pausing leaves it open so a return to the foreground can
     * reconnect from onResume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "lifecycle onDestroy...");
        TcpController.getInstance().stop(this);
        PreviewController.getInstance().stopPreview();
    }

    /**
     * Needs screenWidth and screenHeight already set, since both rudder images are sized from
     * them. They are laid out against a 960-pixel-wide reference: each is 280/960 of the width
     * square, placed 72/960 and 610/960 from the left.
     */
    private void initViews() {
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        holdLayout = (RelativeLayout) findViewById(R.id.hold_layout);
        top_layout = (RelativeLayout) findViewById(R.id.top_layout);
        ll_left_root = (LinearLayout) findViewById(R.id.ll_left_root);
        bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
        ll_center_layout = (RelativeLayout) findViewById(R.id.ll_center_layout);
        ll_root_record = (LinearLayout) findViewById(R.id.ll_root_record);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        cameraLayout = (LinearLayout) findViewById(R.id.camera_layout);
        recordLayout = (LinearLayout) findViewById(R.id.record_layout);
        galleryLayout = (LinearLayout) findViewById(R.id.gallery_layout);
        settingLayout = (LinearLayout) findViewById(R.id.setting_layout);

        record_img = (ImageView) findViewById(R.id.record_img);
        iv_stop_record = (ImageView) findViewById(R.id.iv_stop_record);
        tv_record_time = (TextView) findViewById(R.id.tv_record_time);
        iv_red_circle = (ImageView) findViewById(R.id.iv_red_circle);
        iv_left_rudder = (ImageView) findViewById(R.id.iv_left_rudder);
        iv_right_rudder = (ImageView) findViewById(R.id.iv_right_rudder);

        LayoutParams leftRudderParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Example for a 1920x1080 screen: width and height are 1920*280/960 = 560 px, and the left
        // rudder's margin is 1920*72/960 = 144 px.
        leftRudderParams.width = (screenWidth * 280 / 960);
        leftRudderParams.height = (screenWidth * 280 / 960);
        leftRudderParams.leftMargin = (screenWidth * 72 / 960);
        // Centers the image vertically, shifted 25 px down by the +50 inside the halving; with a
        // 1080 px screen and 560 px image the top margin is (1080-560+50)/2 = 285.
        leftRudderParams.topMargin = ((this.screenHeight - leftRudderParams.height + 50) / 2);
        iv_left_rudder.setLayoutParams(leftRudderParams);
        LayoutParams rightRudderParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightRudderParams.width = (screenWidth * 280 / 960);
        rightRudderParams.height = (screenWidth * 280 / 960);
        // The right rudder keeps the same size and vertical rule and only moves its left edge, to
        // 1220 px on a 1920 px screen.
        rightRudderParams.leftMargin = (screenWidth * 610 / 960);
        rightRudderParams.topMargin = ((this.screenHeight - rightRudderParams.height + 50) / 2);
        iv_right_rudder.setLayoutParams(rightRudderParams);

        iv_rocker_ctrl = (ImageView) findViewById(R.id.iv_rocker_ctrl);
        iv_gsensor = (ImageView) findViewById(R.id.iv_gsensor);
        iv_track_line = (ImageView) findViewById(R.id.iv_track_line);
        iv_vr = (ImageView) findViewById(R.id.iv_vr);
        iv_landing_takeoff = (ImageView) findViewById(R.id.iv_landing_takeoff);
        iv_headless = (ImageView) findViewById(R.id.iv_headless);
        iv_turnback = (ImageView) findViewById(R.id.iv_turn_back);
        iv_speed = (ImageView) findViewById(R.id.iv_speed);
        iv_battery = (ImageView) findViewById(R.id.iv_battery);
        tv_lowbat = (TextView) findViewById(R.id.tv_lowbat);
        iv_wifi = (ImageView) findViewById(R.id.iv_wifi);
        rocker = (Rudder) findViewById(R.id.rocker);
        zero_top_img = (ImageView) findViewById(R.id.zero_top_img);
        zero_bottom_img = (ImageView) findViewById(R.id.zero_bottom_img);
        zero_left_img = (ImageView) findViewById(R.id.zero_left_img);
        zero_right_img = (ImageView) findViewById(R.id.zero_right_img);

        thumbnail_layout = (LinearLayout) findViewById(R.id.thumbnail_layout);
        thumbnail_iv = (ImageView) findViewById(R.id.thumbnail_iv);
    }

    private void setListener() {
        recordLayout.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        galleryLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);

        iv_rocker_ctrl.setOnClickListener(this);
        iv_gsensor.setOnClickListener(this);
        iv_vr.setOnClickListener(this);
        iv_landing_takeoff.setOnClickListener(this);
        iv_headless.setOnClickListener(this);
        iv_turnback.setOnClickListener(this);
        iv_speed.setOnClickListener(this);
        iv_stop_record.setOnClickListener(this);
        // Touches on the hold layout only matter in VR mode, where they are the way back out.
        holdLayout.setOnTouchListener(holdLayoutTouchListener);
    }

    /**
     * Frames the photo with white and a 3 px padding, then places it under the top bar at a
     * quarter of the left column's width. Its width is the record button's width times 1.5 plus 30
     * with a 16:9 height: a button from x=100 to x=200 gives 100+50+30 = 180 by 180*9/16 = 101 px.
     */
    public void showThumbnail(String thumbnailpath) {
        thumbnail_iv.setBackgroundColor(getResources().getColor(R.color.white));
        thumbnail_iv.setPadding(3, 3, 3, 3);
        thumbnail_iv.setImageURI(Uri.fromFile(new File(thumbnailpath)));
        int left = recordLayout.getLeft();
        int x = ll_left_root.getWidth() / 4;
        int y = top_layout.getBottom();
        int right = recordLayout.getRight();

        int width = right - left + (right - left) / 2 + 30;
        int height = width * 9 / 16;
        ViewUtil.setViewSizeAndPosition(thumbnail_layout, x, y, width, height);
    }

    /**
     * Static so TachHandler can skip reconnect attempts while the screen is paused; onResume and
     * onPause switch it.
     */
    public static final int ACTIVITY_ONRESUME = 0;
    public static final int ACTIVITY_PAUSE = 1;
    public static int activityState = ACTIVITY_ONRESUME;

    private static final int CAMERA_TOUCH_TIME = 1500;
    /**
     * Message codes for tachHandler; its switch needs them distinct, since a duplicate case label
     * would not compile. The MSG_WIFI_LEVEL_* codes go to netWorkChangeHandler instead.
     */
    public static final int CHANGE_IMAGE = 0x0008;
    public static final int SET_VIEW_VISIBLE = 0x0009;
    public static final int MSG_TAKE_PICTURE_RESULT = 0x0011;
    public static final int MSG_SHOW_PICTURE_RESULT = 0x0012;
    public static final int MSG_IMAGE_ENABLE = 0x0058;

    private static AudioManager audioManager;
    /**
     * Shutter sound player, created lazily in takePicturesShow and released and set to null when
     * its playback completes, so every photo builds a new one.
     */
    public static MediaPlayer mediaPlayer = null;

    private static final int UPDATE_BATTERY_POWER = 0x0013;
    private static final int MSG_STOP_RECORD = 0x0030;
    private static final int UPDATE_TEXT_VIEW = 0x0014;
    public static final int UPDATE_RECORD_TIME = 0x0010;
    public static final int CALL_WEB_VIEW = 0x0041;

    protected static final int MSG_CMD_REQ_SYS_PARAM_GET_FAIL = 0x0016;
    protected static final int MSG_CMD_REQ_LED_IND_SET = 0x0017;
    protected static final int MSG_CMD_REQ_LED_IND_SET_FAIL = 0x0018;
    protected static final int MSG_CMD_REQ_VID_ENC_PREVIEW_ON = 0x0004;
    protected static final int MSG_CMD_REQ_VID_ENC_PREVIEW_ON_FAIL = 0x0005;
    protected static final int MSG_CMD_REQ_VID_ENC_PREVIEW_OFF = 0x0006;
    protected static final int MSG_CMD_REQ_VID_ENC_PREVIEW_OFF_FAIL = 0x0007;
    protected static final int MSG_CMD_REQ_VID_ENC_CAPTURE = 0x0021;
    protected static final int MSG_CMD_REQ_VID_ENC_START = 0x0024;
    protected static final int MSG_CMD_REQ_VID_ENC_START_FAIL = 0x0025;
    protected static final int MSG_CMD_REQ_VID_ENC_STOP = 0x0026;
    protected static final int MSG_CMD_REQ_VID_ENC_STOP_FAIL = 0x0027;
    private static final int SHOW_TOAST = 0x0028;
    protected static final int MSG_TCP_FAIL_RECEIVE = 0x0019;
    protected static final int MSG_GOOGLEPLUS_MAY_SHARE = 0x0059;
    protected static final int MSG_POWER_DRIVEN_STOP = 0x0062;
    protected static final int MSG_WIFI_LEVEL_4 = 0x0064;
    protected static final int MSG_WIFI_LEVEL_3 = 0x0065;
    protected static final int MSG_WIFI_LEVEL_2 = 0x0066;
    protected static final int MSG_WIFI_LEVEL_1 = 0x0067;
    protected static final int MSG_WIFI_LEVEL_0 = 0x0068;
    protected static final int MSG_SERIAL_DATA_RES = 0x0069;
    private static final int MSG_CMD_REQ_ENC_CAPTURE_SET_NUM = 0x0049;
    private static final int MSG_CMD_REQ_ENC_CAPTURE_SET_NUM_FAIL = 0x0050;

    public static final int MSG_UPDATE_BIT_RATE_VIEW = 0x0070;
    public static final int MSG_UPDATE_FRAME_RATE_VIEW = 0x0071;
    private static final int MSG_CONNECT_SUCCESS = 0x0000;
    private static final int MSG_CONNECT_FAIL = 0x0001;
    private static final int MSG_NET_AVAILABLE = 0x0053;
    private static final int MSG_NET_DISABLED = 0x0054;
    private static final int MSG_RECEIVE_INFO_E = 0x0055;
    private static final int MSG_RECEIVE_INFO_U = 0x0056;
    private static final int MSG_RECEIVE_INFO_W = 0x0057;
    private static final int MSG_CMD_CFM_X_Y_UPDATE = 0x0031;
    private static final int MSG_CMD_CFM_X_Y_UPDATE_FAIL = 0x0032;
    private static final int MSG_CMD_SYNC_WITH_DEVICE = 0x0033;
    private static final int MSG_CMD_SYNC_WITH_DEVICE_FAILED = 0x0034;
    private static final int MSG_LAYOUT_TOUCH = 0x0047;
    public static final int SET_BACKGROUND_BLACK = 0x0022;
    public static final int BACKGROUND_RESTORE = 0x0023;
    private static final int MSG_CMD_IND_SD_STS_UPDATE = 0x0036;//sd卡存储中
    private static final int SET_IMAGE_CHANGE = 0x0045;
    private static final int MSG_CAMERA_TOUCH = 0x0046;
    public static final int SET_VIEW_GONE = 0x0035;//不占位
    private static final int DELAY_UPDATE_UI = 0x0044;
    private static final int LAYOUT_TOUCH_TIME = 5000;
    private static final int MSG_BACEPRESSED = 0x0063;
    public static final int CHANGE_CHARGING = 0x0040;
    public static final int FACEBOOK_LOGIN = 0x0042;
    private static final int NEED_TO_CHECK = 0x0038;
    private static final int SHOW_LOSE_DIALOG = 0x0037;

    private static final int LOCK_CONTROL = 0x0039;

    private boolean isRecording = false;
    /**
     * Bounds for both trim values; 64, the reset value, is their midpoint.
     */
    private int INCHING_MAX = 114;
    private int INCHING_MIN = 14;
    /**
     * Created in onCreate on the main thread, so a Handler built without a Looper runs its
     * handleMessage there; every cross-thread result reaches the UI through it.
     */
    public static TachHandler tachHandler;
    private int screenWidth;
    private int screenHeight;
    protected RelativeLayout mainLayout;

    long currentTime;
    long lastTime;

    /**
     * Bound to the main thread; used to clear pulsed FlyData flags after 400 or 500 ms, to re-arm
     * the snapshot button after 1 s and to refresh the battery icon after connecting.
     */
    private Handler delayHandler = new Handler();


    public static TachHandler getTachHandler() {
        return tachHandler;
    }

    static {
        System.loadLibrary("avutil-55");
        System.loadLibrary("swscale-4");
        System.loadLibrary("swresample-2");
        System.loadLibrary("avcodec-57");
        System.loadLibrary("avformat-57");
        System.loadLibrary("avfilter-6");
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("live555");
        System.loadLibrary("Mp4v2");
        System.loadLibrary("main");
    }

    /**
     * Remaining shots in a burst; MSG_SHOW_PICTURE_RESULT decrements it and takes another photo
     * only while it stays above zero and the preview runs.
     */
    private int capture_pic_size = 0;

    /**
     * Full-screen black overlay that gives the photo flash; added by SET_BACKGROUND_BLACK and
     * removed by BACKGROUND_RESTORE 150 ms later.
     */
    private View blackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate():");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Screen size is read before initViews, which sizes the rudders from it, and before the
        // tilt listener, which is given it.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        PermissionUtil.verifyStoragePermissions(this);
        // Must be set before any recording starts, because the timer thread reaches updateTextView
        // only through this static field.
        mainActivity = this;
        connectTcp();
        tachApp = TachApplication.getInstance();
        tachApp.addActivity(this);
        tachHandler = new TachHandler();
        initViews();
        setListener();
        // Wi-Fi level and connection-change messages from the network service go to
        // netWorkChangeHandler rather than tachHandler.
        NetWorkService.setNetWorkChangeHandler(netWorkChangeHandler);
        //启动控制端和飞机端通信
        UdpControlClient.startClient(this, receiveHandle);
        // Resets both trims to 64 and the FlyData channels before any control mode is turned on.
        initFlyData();

        //启动重力感应
        gravitySensor = new GravitySensor(this);
        // Tilt readings are turned into stick data by this listener; the sensor itself only
        // listens after register, which happens when tilt control is switched on.
        gravitySensor.setOnSensorListener(new GravitySensorListenerImp(screenWidth, screenHeight));
        rocker.setRudderListener(new RudderListenerImp());
    }

    /**
     * Tears down any previous connection and clears tcpService so start builds a fresh one. A
     * connect leads to syncWithDevice, and a disconnect posts MSG_TCP_FAIL_RECEIVE so the
     * reconnect decision is made on the main thread.
     */
    private void connectTcp() {
        TcpController.getInstance().stop(this);
        TcpController.getInstance().tcpService = null;
        TcpController.getInstance().start(this, new OnConnectedListener() {
                    @Override
                    public void onConnected() {
                        Log.e(TAG, "Tcp connected!");
                        syncWithDevice();
                    }
                },
                new OnDisconnectedListener() {
                    @Override
                    public void onDisconnected() {
                        //重新连接
                        tachHandler.sendEmptyMessage(MSG_TCP_FAIL_RECEIVE);
                    }
                },
                CmdController.getInstance());

    }

    /**
     * The sync result is not handled here but posted, because this listener is not known to run on
     * the main thread; success leads to preview, failure to a toast and reconnect.
     */
    private void syncWithDevice() {
        CmdController.getInstance().syncWithDevice(new CmdResultListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                tachHandler.sendEmptyMessage(MSG_CMD_SYNC_WITH_DEVICE);
            }

            @Override
            public void onFailed() {
                tachHandler.sendEmptyMessage(MSG_CMD_SYNC_WITH_DEVICE_FAILED);
            }
        });
    }

    //应答控制,报警通讯
    UdpControlClient.ReceiveHandle receiveHandle = new UdpControlClient.ReceiveHandle() {
        @Override
        public void process(Object responseInfo) {

        }

        @Override
        public void process(byte[] serialData, int dataLength) {
            // Only arrays of exactly 13 bytes are forwarded; the check is on the array length, and
            // dataLength is not consulted.
            if (serialData != null && serialData.length == 13) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putByteArray("serialData", serialData);
                msg.what = MSG_SERIAL_DATA_RES;
                msg.setData(bundle);
                tachHandler.sendMessage(msg);
            }
        }
    };

    private boolean isRockerCtrlOn = false;
    // vr监听
    private OnTouchListener holdLayoutTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean flag = false;
            if (isVROn) {
                closeVR();
                flag = true;
            }
            return flag;
        }
    };
    private boolean isVROn = false;
    private boolean isTakeoff = false;
    private boolean isHeadless = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_layout:
                onSnapshotClick();
                break;
            case R.id.record_layout:
                onRecordClick();
                break;
            case R.id.iv_rocker_ctrl:
                onRockerCtrlClick();
                break;
            case R.id.iv_gsensor:
                onGSensorClick();
                break;
            case R.id.iv_vr:
                onVRClick();
                break;
            case R.id.iv_landing_takeoff:
                onLandingOrTakeoffClick();
                break;
            case R.id.gallery_layout:
                // Gallery and settings only open while no finger is on the stick, so a tap during
                // flight input does not leave the control screen.
                if (!rocker.isTouchedDown) {
                    startActivity(new Intent(this, GalleryActivity.class));
                }
                break;
            case R.id.iv_headless:
                onHeadlessClick();
                break;
            case R.id.iv_turn_back:
                onTurnbackClick();
                break;
            case R.id.iv_speed:
                onSpeedClick();
                break;
            case R.id.setting_layout:
                if (!rocker.isTouchedDown) {
                    startActivity(new Intent(this, SettingActivity.class));
                }
                break;
            case R.id.zero_left_img:
                setFlapsInching(false);
                break;
            case R.id.zero_right_img:
                setFlapsInching(true);
                break;
            case R.id.zero_top_img:
                setElevatorInching(true);
                break;
            case R.id.zero_bottom_img:
                setElevatorInching(false);
                break;
            case R.id.iv_stop_record:
                stopRecord();
                break;
            default:
                break;
        }
    }

    /**
     * Turning on shows the stick, resets flight data and unlocks trims. Turning off first centres
     * the right stick and channels 1 and 2 if tilt control was on, then sets the landing/takeoff
     * flag, clears it and locks control 400 ms later.
     */
    private void onRockerCtrlClick() {
        isRockerCtrlOn = !isRockerCtrlOn;
        if (isRockerCtrlOn) {
            iv_rocker_ctrl.setImageResource(R.drawable.rd_rocker_ctrl_sel);
            rocker.setVisibility(View.VISIBLE);
            ll_center_layout.setVisibility(View.VISIBLE);
            initFlyData();
            isLockControl = false;
        } else {
            if (tachApp.isGSensorOn) { // 关闭重力感应
                iv_gsensor.setImageResource(R.drawable.rd_g_sensor);
                Rudder.sRightRockerPosition.x = Rudder.sRightCenterPosition.x;
                Rudder.sRightRockerPosition.y = Rudder.sRightCenterPosition.y;
                FlyData.rudderData[2] = FlyData.MIDDLE;
                FlyData.rudderData[1] = FlyData.MIDDLE;
                gravitySensor.unregister();
                tachApp.isGSensorOn = false;
            }
            FlyData.setLandingOrTakeoff();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FlyData.clearLandingOrTakeoff();
                    isLockControl = true;
                }
            }, 400);
            iv_rocker_ctrl.setImageResource(R.drawable.rd_rocker_ctrl);
            rocker.setVisibility(View.INVISIBLE);
            ll_center_layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both trims go back to 64, the midpoint of 14..114, alongside FlyData's own reset.
     */
    private void initFlyData() {
        flapsInching = elevatorInching = 64;
        FlyData.init();
    }

    /**
     * Tilt control can only change while stick control is on; a tap otherwise does nothing.
     * Turning it off centres the right stick and channels 1 and 2 so the aircraft is not left
     * holding the last tilt.
     */
    private void onGSensorClick() {
        if (isRockerCtrlOn) {
            tachApp.isGSensorOn = !tachApp.isGSensorOn;
            if (tachApp.isGSensorOn) {  // 打开重力感应
                iv_gsensor.setImageResource(R.drawable.rd_g_sensor_sel);
                gravitySensor.register();
                rocker.setVisibility(View.VISIBLE);
                ll_center_layout.setVisibility(View.VISIBLE);
                initFlyData();
                isLockControl = false;
            } else { // 关闭重力感应
                iv_gsensor.setImageResource(R.drawable.rd_g_sensor);
                Rudder.sRightRockerPosition.x = Rudder.sRightCenterPosition.x;
                Rudder.sRightRockerPosition.y = Rudder.sRightCenterPosition.y;
                FlyData.rudderData[2] = FlyData.MIDDLE;
                FlyData.rudderData[1] = FlyData.MIDDLE;
                gravitySensor.unregister();
            }
        }
    }

    /**
     * VR only opens from the plain view, with stick control off; it closes through a touch on the
     * hold layout, not through this button.
     */
    private void onVRClick() {
        if (!isRockerCtrlOn && !isVROn) {
            openVR();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each hidden view's space, so the layout does not shift
     * while VR is on.
     */
    private void openVR() {
        iv_rocker_ctrl.setVisibility(View.INVISIBLE);
        iv_gsensor.setVisibility(View.INVISIBLE);
        iv_vr.setVisibility(View.INVISIBLE);

        iv_landing_takeoff.setVisibility(View.INVISIBLE);
        iv_headless.setVisibility(View.INVISIBLE);
        iv_turnback.setVisibility(View.INVISIBLE);
        iv_speed.setVisibility(View.INVISIBLE);

        //VR模式时，其他的不可以点击
        galleryLayout.setVisibility(View.INVISIBLE);
        settingLayout.setVisibility(View.INVISIBLE);

        isVROn = true;
    }

    private void closeVR() {
        iv_rocker_ctrl.setVisibility(View.VISIBLE);
        iv_gsensor.setVisibility(View.VISIBLE);
        iv_vr.setVisibility(View.VISIBLE);

        iv_landing_takeoff.setVisibility(View.VISIBLE);
        iv_headless.setVisibility(View.VISIBLE);
        iv_turnback.setVisibility(View.VISIBLE);
        iv_speed.setVisibility(View.VISIBLE);

        galleryLayout.setVisibility(View.VISIBLE);
        settingLayout.setVisibility(View.VISIBLE);
        isVROn = false;
    }

    /**
     * Refuses with a dialog, checked in this order, when the top bar is hidden, a recording is
     * running or there is no preview. Otherwise the timer and UI start at once, while local MP4
     * writing starts only after the board confirms; a board failure undoes the UI in
     * MSG_CMD_REQ_VID_ENC_START_FAIL.
     */
    private void onRecordClick() {
        if (top_layout.getVisibility() != View.VISIBLE) {//top_layout没有显示时,不可录像
            NotificationYesFragment notificationFragment = new NotificationYesFragment();
            notificationFragment.setContent(R.string.no_record_of_top_gone);
            notificationFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
            notificationFragment.show(getSupportFragmentManager(), "fix_type");
        } else if (isRecording) {
            NotificationYesFragment notificationFragment = new NotificationYesFragment();
            notificationFragment.setContent(R.string.no_record_of_recording);
            notificationFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
            notificationFragment.show(getSupportFragmentManager(), "fix_type");
        } else if (!PreviewController.getInstance().isPreviewing()) {
            NotificationYesFragment notificationFragment = new NotificationYesFragment();
            notificationFragment.setContent(R.string.no_record_of_not_previewing);
            notificationFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
            notificationFragment.show(getSupportFragmentManager(), "fix_type");
        } else {
            recordFilePath = MediaUtil.getCurrentPath(false, this);
            if (recordFilePath != null) {
                tv_record_time.setText("00 : 00");
                isRecording = true;
                record_img.setImageResource(R.drawable.rd_record_sel);

                // 录像窗口大小及适应
                int record_left = recordLayout.getLeft() - 40;
                int record_top = record_img.getBottom() + 30;
                int record_right = recordLayout.getRight() + 40;
                int width = (record_right - record_left) + (record_right - record_left) / 2;
                int height = (int) (width * 0.5);
                ll_root_record.setVisibility(View.VISIBLE);
                iv_stop_record.setVisibility(View.VISIBLE);
                ViewUtil.setViewSizeAndPosition(ll_root_record, record_left, record_top, width, height);
                int record_width = DensityUtil.dp2px(this, 25.0f);
                int record_top1 = (height / 2 + record_top) - record_width / 2; // 获取顶部

                // Counts elapsed seconds on a pool thread and posts each value to tv_record_time
                // through tachHandler.
                recordThreadRed = new RecordThread(tv_record_time, false);
                iv_red_circle.setAnimation(AnimUtil.getInstance(mainActivity).getRecordAnim());

                recordThreadRed.start();
                CmdController.getInstance().startRecord(new CmdResultListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        tachHandler.sendEmptyMessage(MSG_CMD_REQ_VID_ENC_START);
                        PreviewController.getInstance().startRecord(recordFilePath);
                    }

                    @Override
                    public void onFailed() {
                        tachHandler.sendEmptyMessage(MSG_CMD_REQ_VID_ENC_START_FAIL);
                    }
                });
            }
        }
    }

    /**
     * Same refusal order as recording, with a capture already running checked first. A valid tap
     * starts a local capture from the preview and sends a capture command to the board; the local
     * result drives the thumbnail and flash, and the board result clears isTakingPictrue.
     */
    private void onSnapshotClick() {
        if (isTakingPictrue) {
            NotificationYesFragment notificationFragment = new NotificationYesFragment();
            notificationFragment.setContent(R.string.no_capture_of_capturing);
            notificationFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
            notificationFragment.show(getSupportFragmentManager(), "fix_type");
        } else if (isRecording) {
            NotificationYesFragment notificationFragment = new NotificationYesFragment();
            notificationFragment.setContent(R.string.no_capture_of_record);
            notificationFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
            notificationFragment.show(getSupportFragmentManager(), "fix_type");
        } else if (!PreviewController.getInstance().isPreviewing()) {
            NotificationYesFragment notificationFragment = new NotificationYesFragment();
            notificationFragment.setContent(R.string.no_capture_of_not_previewing);
            notificationFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
            notificationFragment.show(getSupportFragmentManager(), "fix_type");
        } else {
            picturePath = MediaUtil.getCurrentPath(true, this);
            if (picturePath != null) {
                PreviewController.getInstance().takePicture(picturePath, new TakePictureListener() {
                    @Override
                    public void onSuccess() {
                        Message msg = tachHandler.obtainMessage();
                        msg.what = MSG_TAKE_PICTURE_RESULT;
                        msg.obj = true;
                        tachHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFailed() {
                        Message msg = tachHandler.obtainMessage();
                        msg.what = MSG_TAKE_PICTURE_RESULT;
                        msg.obj = false;
                        tachHandler.sendMessage(msg);
                    }
                });
                isTakingPictrue = true;
                CmdController.getInstance().takePic(1, 0, new CmdResultListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        tachHandler.sendEmptyMessage(MSG_CMD_REQ_VID_ENC_CAPTURE);
                        isTakingPictrue = false;
                    }

                    @Override
                    public void onFailed() {
                        isTakingPictrue = false;
                    }
                });
            } else {
                // Reached when no save path could be made; nothing is captured and the flag stays
                // clear.
                NotificationYesFragment notificationFragment = new NotificationYesFragment();
                notificationFragment.setContent(R.string.no_capture_of_no_savepath);
                notificationFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
                notificationFragment.show(getSupportFragmentManager(), "fix_type");
            }
        }
    }


    /**
     * The icon shows the next action, so after a takeoff tap it shows landing. The command itself
     * is one flag held for 400 ms either way.
     */
    private void onLandingOrTakeoffClick() {
        isTakeoff = !isTakeoff;
        if (isTakeoff) { // 起飞
            iv_landing_takeoff.setImageResource(R.drawable.rd_landing);
        } else { // 降落
            iv_landing_takeoff.setImageResource(R.drawable.rd_take_off);
        }

        FlyData.setLandingOrTakeoff();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FlyData.clearLandingOrTakeoff();
            }
        }, 400);
    }

    /**
     * Unlike takeoff and turnback, the headless flag is held until the next tap rather than
     * pulsed.
     */
    private void onHeadlessClick() {
        isHeadless = !isHeadless;
        if (isHeadless) {
            iv_headless.setImageResource(R.drawable.rd_headless_sel);
            FlyData.setHeadless();
        } else {
            iv_headless.setImageResource(R.drawable.rd_headless);
            FlyData.clearHeadless();
        }

    }

    /**
     * Holds the turnback flag for 500 ms, then clears it.
     */
    private void onTurnbackClick() {
        FlyData.setTurnback();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FlyData.clearTurnback();
            }
        }, 500);
    }

    /**
     * Cycles low to middle to high to low; the level lives in the application object, so it
     * outlasts this activity. A stored value outside 0..2 matches no branch and nothing changes.
     */
    private void onSpeedClick() {
        if (tachApp.speed_level == 0) {
            iv_speed.setImageResource(R.drawable.rd_speed_m);
            FlyData.setSpeedMiddle();
            tachApp.speed_level = 1;
        } else if (tachApp.speed_level == 1) {
            iv_speed.setImageResource(R.drawable.rd_speed_h);
            FlyData.setSpeedHigh();
            tachApp.speed_level = 2;
        } else if (tachApp.speed_level == 2) {
            iv_speed.setImageResource(R.drawable.rd_speed_l);
            FlyData.setSpeedLow();

            tachApp.speed_level = 0;
        }
    }


    /***
     * 摇杆微调
     */
    public void setElevatorInching(boolean isAdd) {
        if (!isLockControl) {
            if (isAdd) {
                elevatorInching = elevatorInching + 2 > INCHING_MAX ? INCHING_MAX : elevatorInching + 2;
            } else {
                elevatorInching = elevatorInching - 2 < INCHING_MIN ? INCHING_MIN : elevatorInching - 2;
            }
            FlyData.pitchTrim_Portrait = elevatorInching;
        }
    }

    /***
     * 摇杆微调
     */
    public void setFlapsInching(boolean isAdd) {
        if (!isLockControl) {
            if (isAdd) {
                flapsInching = flapsInching + 2 > INCHING_MAX ? INCHING_MAX : flapsInching + 2;
            } else {
                flapsInching = flapsInching - 2 < INCHING_MIN ? INCHING_MIN : flapsInching - 2;
            }
            FlyData.rollTrim_Landscape = flapsInching;
        }
    }

    /**
     * Called from the record timer thread; posts the seconds count so the TextView is changed only
     * on the main thread.
     */
    public void updateTextView(TextView textView, int time) {
        Message msg = Message.obtain();
        msg.what = UPDATE_RECORD_TIME;
        msg.obj = textView;
        msg.arg1 = time;
        tachHandler.sendMessage(msg);
    }

    /**
     * Every case here runs on the main thread; msg.obj and arg1 carry a view and a value for the
     * generic view cases.
     */
    public class TachHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Starts the local preview once the board reports preview on.
                case MSG_CMD_REQ_VID_ENC_PREVIEW_ON:
                    // 运行后开始预览
                    Log.d(TAG, "MSG_CMD_REQ_VID_ENC_PREVIEW_ON_ tart");
                    PreviewController.getInstance().startPreview();
                    break;
                case MSG_CMD_REQ_VID_ENC_PREVIEW_ON_FAIL:
                    // 开启预览失败
                    Toast.makeText(MainActivity.this, "Open the preview :fail" + msg.arg1, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_CMD_REQ_VID_ENC_PREVIEW_OFF_FAIL:
                    Toast.makeText(MainActivity.this, "Close the preview :fail" + msg.arg1, Toast.LENGTH_SHORT).show();
                    break;
                // obj is the ImageView and arg1 a drawable resource id.
                case CHANGE_IMAGE:
                    ((ImageView) msg.obj).setImageResource(msg.arg1);
                    break;
                // arg1 of 1 shows the view and any other value hides it; a null obj is ignored.
                case SET_VIEW_VISIBLE:
                    if (msg.obj != null) {
                        ((View) (msg.obj)).setVisibility(msg.arg1 == 1 ? View.VISIBLE : View.INVISIBLE);
                    }
                    break;
                case UPDATE_RECORD_TIME:
                    Log.i(TAG, "UPDATE_RECORD_TIME " + TimeUtil.getTimeStrFromSeconds(msg.arg1));
                    ((TextView) msg.obj).setText(TimeUtil.getTimeStrFromSeconds(msg.arg1));
                    break;
                // On success the file is scanned into the media store, the thumbnail shows only
                // when the top bar is visible, and the flash-and-sound sequence follows. On
                // failure the flag is cleared and any partial file is deleted.
                case MSG_TAKE_PICTURE_RESULT:
                    boolean isTakePictureSuccess = (boolean) msg.obj;
                    if (isTakePictureSuccess) {
                        MediaUtil.mediaScanner(picturePath, MainActivity.this);
                        if (top_layout.getVisibility() == View.VISIBLE) {
                            showThumbnail(picturePath);
                        }
                        takePicturesShow(picturePath);
                    } else {
                        isTakingPictrue = false;
                        if (picturePath != null) {
                            File file = new File(picturePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        Toast.makeText(MainActivity.this, "Take failed picture ", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Runs after the shutter sound ends: the thumbnail collapses to zero size and the
                // photo is queued. While burst shots remain and the preview runs, another photo is
                // taken; otherwise the camera button becomes clickable again.
                case MSG_SHOW_PICTURE_RESULT:
                    // 动画结束之后,恢复拍照view,恢复拍照按钮
                    ViewUtil.setViewSizeAndPosition(thumbnail_layout, 0, 0, 0, 0);
                    PictureQueue.putToPicQueue(picturePath);
                    capture_pic_size--;
                    if (capture_pic_size > 0 && PreviewController.getInstance().isPreviewing()) {
                        picturePath = MediaUtil.getCurrentPath(true, MainActivity.this);// 抓拍拍照
                        PreviewController.getInstance().takePicture(picturePath, new TakePictureListener() {
                            @Override
                            public void onSuccess() {
                                Message msg = tachHandler.obtainMessage();
                                msg.what = MSG_TAKE_PICTURE_RESULT;
                                msg.obj = true;
                                tachHandler.sendMessage(msg);
                            }

                            @Override
                            public void onFailed() {
                                Message msg = tachHandler.obtainMessage();
                                msg.what = MSG_TAKE_PICTURE_RESULT;
                                msg.obj = false;
                                tachHandler.sendMessage(msg);
                            }
                        });
                    } else {
                        Log.e("wifiname", "" + capture_pic_size);
                        cameraLayout.setClickable(true);
                    }
                    break;
                case MSG_STOP_RECORD:
                    stopRecord();
                    break;
                case MSG_CMD_REQ_VID_ENC_START_FAIL:
                    // The board did not start recording: the record button, timer and red dot
                    // that onRecordClick showed are put back.
                    iv_red_circle.clearAnimation();
                    ll_root_record.setVisibility(View.INVISIBLE);
                    iv_stop_record.setVisibility(View.INVISIBLE);
                    record_img.setImageResource(R.drawable.rd_record);
                    isRecording = false;
                    recordThreadRed.stop();
                    break;
                case UPDATE_TEXT_VIEW:
                    Bundle bundle = msg.getData();
                    String text = bundle.getString("text");
                    ((TextView) msg.obj).setText(text);
                    break;
                case SHOW_TOAST:
                    Toast.makeText(MainActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                // Reconnects only in the foreground and only if a preview was running, which is
                // stopped first; a pending MSG_LAYOUT_TOUCH is dropped so it cannot fire across
                // the reconnect.
                case MSG_TCP_FAIL_RECEIVE:
                    if (activityState != ACTIVITY_PAUSE) {
                        if (PreviewController.getInstance().isPreviewing()) {
                            PreviewController.getInstance().stopPreview();
                            Log.e(TAG, "restart Tcp connect");
                            connectTcp();
                            removeMessages(MSG_LAYOUT_TOUCH);
                        }
                    }
                    break;
                case SET_VIEW_GONE:
                    if (msg.obj != null) {
                        ((View) (msg.obj)).setVisibility(View.GONE);
                    }
                    break;
                // Saves the board's Wi-Fi name and password from the camera info, refreshes the
                // battery state, then starts the preview.
                case MSG_CMD_SYNC_WITH_DEVICE:
                    SharedPreferencesUtil.setSSID(mainActivity,tachApp.getCameraInfo().getWifiName());
                    SharedPreferencesUtil.setWifiPassword(mainActivity,tachApp.getCameraInfo().getWifiPassword());
                    doAfterConnectSuccess();
                    PreviewController.getInstance().startPreview();
                    break;
                case MSG_CMD_SYNC_WITH_DEVICE_FAILED:
                    // No preview without the sync: tell the user and connect again, which syncs
                    // once the link is up. While paused, onResume does that.
                    Toast.makeText(MainActivity.this, "Sync with device :fail", Toast.LENGTH_SHORT).show();
                    if (activityState != ACTIVITY_PAUSE) {
                        connectTcp();
                    }
                    break;
                // The black view is added at the last index, so it draws above everything else.
                // Only the completion of the shutter sound posts MSG_SHOW_PICTURE_RESULT, and a
                // pending restore is dropped so the overlay is removed 150 ms after the latest
                // flash.
                case SET_BACKGROUND_BLACK:
                    if (top_layout.getVisibility() == View.VISIBLE) {
                        showThumbnail(picturePath);
                    }
                    blackView = new View(MainActivity.this);
                    blackView.setBackgroundColor(Color.parseColor("#000000"));
                    blackView.setLayoutParams(mainLayout.getLayoutParams());
                    mainLayout.addView(blackView, mainLayout.getChildCount());
                    final DoAfterShowPic doAfterShowPic = (DoAfterShowPic) msg.obj;
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (doAfterShowPic != null) {
                                    mp.stop();
                                    mp.release();
                                    mediaPlayer = null;
                                    doAfterShowPic.process();
                                }
                            }
                        });
                    }
                    if (tachHandler.hasMessages(BACKGROUND_RESTORE)) {
                        tachHandler.removeMessages(BACKGROUND_RESTORE);
                    }
                    tachHandler.sendEmptyMessageDelayed(BACKGROUND_RESTORE, 150);
                    break;
                case BACKGROUND_RESTORE:
                    mainLayout.removeView(blackView);
                    blackView = null;
                    break;
                // From each 13-byte packet, byte 10 carries the record and snapshot bits and byte
                // 1 the battery level.
                case MSG_SERIAL_DATA_RES://数据的处理
                    Log.d(TAG, "MSG_SERIAL_DATA_RES...");
                    Bundle serialDataBundle = msg.getData();
                    byte[] serialData = serialDataBundle.getByteArray("serialData");
                    if (serialData != null) {
                        byte[] data = new byte[13];
                        System.arraycopy(serialData, 0, data, 0, 13);
                        byte specialbyte = data[10];
                        byte droneStatusData1 = data[1];

                        doSerialDataSnapshotAndRecord(specialbyte);
                        doSerialDataVoltage(droneStatusData1);
                    }
                    break;
                // arg1 of 1 enables the ImageView and any other value disables it.
                case MSG_IMAGE_ENABLE:
                    ((ImageView) msg.obj).setEnabled(msg.arg1 == 1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 处理拍照,录像按键事件
     */
    boolean isRecordValid = true;
    boolean isSnapShotValid = true;

    /**
     * For 0x06 both bits are set: a recording starts (if not yet started from here), then the
     * snapshot runs and, since isRecording is now true, shows the capture-during-record dialog.
     * For 0x00 a recording started here is stopped.
     */
    private void doSerialDataSnapshotAndRecord(byte specialbyte) {
        Log.e(TAG, "specialbyte:" + ConverterUtil.byte2Hex(specialbyte));
        if ((specialbyte & 0x04) != 0) { // start
            if (isRecordValid) {
                Log.e(TAG, "start record...");
                onRecordClick();
                isRecordValid = false;
            }
        } else { // stop
            if (isRecordValid == false) {
                Log.e(TAG, "stop record...");
                stopRecord();
                isRecordValid = true;
            }
        }
        if ((specialbyte & 0x02) != 0) {
            if (isSnapShotValid) {
                isSnapShotValid = false;
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isSnapShotValid = true;
                    }
                }, 1000);
                onSnapshotClick();
                Log.e(TAG, "snapshot...");
            }
        }

    }

    /**
     * Starts at -1, a value voltageFlag can never take, so the first packet always updates the
     * icon.
     */
    int tempVoltageFlag = -1;
    int voltageFlag;
    long voltageUpdateInterval = 1000;

    /**
     * 电池电量显示
     */
    private void doSerialDataVoltage(byte droneStatusData1) {
        // Takes bits 3 and 4 of byte 1: 0x18 gives 3 and 0x08 gives 1. The & 0x03 also drops any
        // sign bits extended from a negative byte.
        voltageFlag = (droneStatusData1 >> 3) & 0x03;
        if (tempVoltageFlag != voltageFlag) {
            tempVoltageFlag = voltageFlag;
            updateVoltageState();
        }
    }

    /**
     * Levels 0 and 1 choose the two lowest icons and start the low-battery flicker; levels 2 and 3
     * stop it. Each guard keeps the flicker from restarting while it already runs.
     */
    private void updateVoltageState() {
        if (voltageFlag == 0) {
            iv_battery.setImageResource(R.drawable.rd_battery_1);
            //开启闪烁
            if (!isLowBatFlicker) {
                startLowBatFlicker();
            }
        } else if (voltageFlag == 1) {
            iv_battery.setImageResource(R.drawable.rd_battery_2);
            if (!isLowBatFlicker) {
                startLowBatFlicker();
            }
        } else if (voltageFlag == 2) {
            iv_battery.setImageResource(R.drawable.rd_battery_3);
            if (isLowBatFlicker) {
                stopLowBatFlicker();
            }
        } else if (voltageFlag == 3) {
            iv_battery.setImageResource(R.drawable.rd_battery_4);
            if (isLowBatFlicker) {
                stopLowBatFlicker();
            }
        }

    }

    boolean isLowBat = false;
    boolean isWarned = false;
    boolean isLowBatFlicker = false;

    /**
     * Both the icon and the warning text fade together; isLowBatFlicker records that, so it is
     * started and stopped only once per change.
     */
    public void startLowBatFlicker() {
        isLowBatFlicker = true;
        tv_lowbat.setVisibility(View.VISIBLE);
        iv_battery.startAnimation(getLowBatAnimation());
        tv_lowbat.startAnimation(getTvLowBatAnimation());
    }

    public void stopLowBatFlicker() {
        closeLowBatAnimation();
        closeTvLowBatAnimation();
        tv_lowbat.setVisibility(View.INVISIBLE);
        isLowBatFlicker = false;
    }

    Animation mTvLowBatAnim;

    /**
     * Fades from fully opaque to clear over 500 ms and repeats 600 times, about five minutes in
     * all, before stopping on its own.
     */
    private Animation getTvLowBatAnimation() {
        mTvLowBatAnim = new AlphaAnimation(1.0f, 0.0f);
        mTvLowBatAnim.setDuration(500);
        mTvLowBatAnim.setRepeatCount(600);
        return mTvLowBatAnim;
    }

    /**
     * Cancels and clears the text's fade; safe to call when none runs, because of the null check.
     */
    private void closeTvLowBatAnimation() {
        if (mTvLowBatAnim != null) {
            mTvLowBatAnim.cancel();
            tv_lowbat.clearAnimation();
            mTvLowBatAnim = null;
        }
    }

    Animation mLowBatAnim;

    private Animation getLowBatAnimation() {
        mLowBatAnim = new AlphaAnimation(1.0f, 0.0f);
        mLowBatAnim.setDuration(500);
        mLowBatAnim.setRepeatCount(600);
        return mLowBatAnim;
    }

    /**
     * Same as the text version, for the battery icon's fade.
     */
    private void closeLowBatAnimation() {
        if (mLowBatAnim != null) {
            mLowBatAnim.cancel();
            iv_battery.clearAnimation();
            mLowBatAnim = null;
        }
    }

    /**
     * After the preview stops, the icon drops to the lowest level and any flicker ends.
     */
    public void doAfterPreviewStoped() {
        iv_battery.setImageResource(R.drawable.rd_battery_1);
        if (isLowBatFlicker) {
            stopLowBatFlicker();
        }
    }

    /**
     * Asks the aircraft to answer over UDP, then 500 ms later shows whatever level the latest
     * packet set. With no packet yet, voltageFlag is still 0, so the lowest icon and the flicker
     * appear.
     */
    public void doAfterConnectSuccess() {
        //连接成功后udp触发回应,获取电量
        UdpControlClient.udpControlTriggerResponse();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateVoltageState();
            }
        }, 500);
    }

    /***
     * wifi信号
     */
    private Handler netWorkChangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WIFI_LEVEL_4:
                    iv_wifi.setImageResource(R.drawable.rd_wifi_status_4);
                    break;
                case MSG_WIFI_LEVEL_3:
                    iv_wifi.setImageResource(R.drawable.rd_wifi_status_3);
                    break;
                case MSG_WIFI_LEVEL_2:
                    iv_wifi.setImageResource(R.drawable.rd_wifi_status_2);
                    break;
                case MSG_WIFI_LEVEL_1:
                    iv_wifi.setImageResource(R.drawable.rd_wifi_status_1);
                    break;
                case MSG_WIFI_LEVEL_0:
                    iv_wifi.setImageResource(R.drawable.rd_wifi_status_0);
                    if (isRecording) {
                        stopRecord();
                    }
                    break;
                case 117:
                    Log.e(TAG, "wifi connect changed");
                    connectTcp();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Does nothing unless recording. The UI and timer stop at once; local MP4 writing stops only
     * when the board confirms, but the file is queued and scanned whatever the board answers.
     */
    private void stopRecord() {
        if (isRecording) {
            iv_red_circle.clearAnimation();
            ll_root_record.setVisibility(View.INVISIBLE);
            iv_stop_record.setVisibility(View.INVISIBLE);
            record_img.setImageResource(R.drawable.rd_record);

            if (isRecording) {
                Log.d(TAG, "SDL recordStop recording recordStop");
                CmdController.getInstance().stopRecord(new CmdResultListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        tachHandler.sendEmptyMessage(MSG_CMD_REQ_VID_ENC_STOP);
                        PreviewController.getInstance().stopRecord();
                    }

                    @Override
                    public void onFailed() {
                        tachHandler.sendEmptyMessage(MSG_CMD_REQ_VID_ENC_STOP_FAIL);
                    }
                });
            }
            isRecording = false;
            if (recordThreadRed != null) {
                recordThreadRed.stop();
            }
            Mp4Queue.putToMp4Queue(recordFilePath);
            MediaUtil.mediaScanner(recordFilePath, MainActivity.this);
        }
    }

    /**
     * Not itself a thread: start submits a TimeThread to the UDP client's pool, and stop ends it.
     */
    public class RecordThread {
        private TextView tv_record_time;
        private ImageView iv_red_circle;
        private boolean stop = false;
        private boolean isCircle = false;

        public RecordThread(TextView tv_record_time, boolean isCircle) {
            this.tv_record_time = tv_record_time;
            this.isCircle = isCircle;
        }

        /**
         * Sets the flag and wakes the timer from its one-second wait. The woken timer posts one
         * more tick before its loop sees the flag and ends. All timers share the TimeThread class
         * monitor, so every one waiting is woken.
         */
        public void stop() {
            stop = true;
            synchronized (TimeThread.class) {
                TimeThread.class.notifyAll();
            }
        }

        public void start() {
            TimeThread timerTask = new TimeThread(tv_record_time);
            UdpControlClient.threadPool.submit(timerTask);
        }

        private class TimeThread extends Thread {
            private TextView tv_record_time;

            public TimeThread(TextView tv_record_time) {
                this.tv_record_time = tv_record_time;
            }

            @Override
            public void run() {
                // Counts whole seconds from 0, posting 1 after the first wait, 2 after the next
                // and so on; an interrupt is only printed and the loop keeps going.
                int current = 0;
                do {
                    try {
                        synchronized (TimeThread.class) {
                            TimeThread.class.wait(1000);
                        }
                        current++;
                        mainActivity.updateTextView(tv_record_time, current);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (stop == false);
            }
        }
    }

    /**
     * Callback the flash sequence runs when the shutter sound finishes; here it posts
     * MSG_SHOW_PICTURE_RESULT.
     */
    public interface DoAfterShowPic {
        void process();
    }

    // 拍照动画效果
    public void takePicturesShow(String path) {
        MediaUtil.mediaScanner(path, this);
        if (MainActivity.mediaPlayer == null) {
            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.camera1);
        }
        Log.i(TAG, "mediaPlayer:" + mediaPlayer);
        Message message = Message.obtain();
        message.what = SET_BACKGROUND_BLACK;
        message.obj = new DoAfterShowPic() {
            @Override
            public void process() {
                tachHandler.sendEmptyMessage(MSG_SHOW_PICTURE_RESULT);
            }
        };
        tachHandler.sendMessage(message);
    }

    /**
     * Keeps the default behaviour, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
