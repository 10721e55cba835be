/*
 * Shows a live camera preview with six white balance choices and sends the chosen one to the
 * camera through CmdController. A tap records the index in currentPosition and disables all
 * choices. The command's listener posts a success or failure message to handler, which enables the
 * choices again. On success it commits the index to oldPosition and the application's camera info;
 * on failure it puts the highlight back on oldPosition. The highlight therefore changes only after
 * the camera answers. Preview and the wake lock start in onResume and stop in onPause.
 */
package com.ralretia.gd145.setting.camerasetting;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tortador.cameraboard.controller.CmdController;
import com.tortador.cameraboard.controller.PreviewController;
import com.tortador.cameraboard.listener.CmdResultListener;
import com.ralretia.TachApplication;
import com.ralretia.gd145.R;
import com.ralretia.gd145.utils.LayoutParamsUtil;
import com.ralretia.gd145.utils.Log;
import com.ralretia.gd145.utils.WakeLockUtil;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WhiteBalanceActivity extends HandlerActivity implements View.OnClickListener {
    private final static String TAG = "WhiteBalanceActivity";

    protected static final int MSG_CMD_REQ_SETTING_SUCCESS = 1;
    protected static final int MSG_CMD_REQ_SETTING_FAIL = 2;
    //自动白平衡，日照白平衡、云天白平衡、夜晚白平衡、灯光白平衡、烛光白平衡
    private LinearLayout backLayout, autoLayout, sunshineLayout, cloudyLayout,
            nightLayout, lightLayout, candleLayout;
    private ImageView autoImg, sunshineImg, cloudyImg, nightImg, lightImg, candleImg;
    private SurfaceView surfaceView;
    /**
     * oldPosition is the index the camera last accepted, and currentPosition is the index waiting
     * for a reply; both run from 0 to 5 in the order of wbTypeImgs.
     */
    private int oldPosition, currentPosition;
    private TachApplication tachApp;
    private FrameLayout mainLayout;

    /**
     * Index-to-icon table filled by initLayoutData; the same index is sent to the camera and
     * stored in camera info.
     */
    private ImageView[] wbTypeImgs = new ImageView[6];

    /**
     * Created along with the activity on the main thread, so messages posted from the command
     * listener are handled on that thread, where views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CMD_REQ_SETTING_SUCCESS:
                    setLayoutEnabled(true);
                    // Example: with 0 committed and cloudy tapped, currentPosition is 2, so on
                    // success oldPosition, the highlight and the stored value all become 2.
                    oldPosition = currentPosition;
                    changeLayoutSelect(oldPosition);
                    tachApp.getCameraInfo().setWhiteBalance(oldPosition);
                    break;
                // On failure the highlight goes back to the last committed position.
                case MSG_CMD_REQ_SETTING_FAIL:
                    setLayoutEnabled(true);
                    changeLayoutSelect(oldPosition);
                    Toast.makeText(WhiteBalanceActivity.this, "Set fail", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_balance);
        tachApp = TachApplication.getInstance();
        tachApp.addActivity(this);
        // initView must run before initLayoutData, which copies the image fields into the table,
        // and both must run before changeLayoutSelect, which would otherwise reach null entries;
        // super.onCreate comes first because it sets the static context that initView passes to
        // LayoutParamsUtil.
        initView();
        initLayoutData();
        // Restores the highlight from the value kept in the application's camera info, so
        // reopening the screen shows the last committed choice.
        oldPosition = tachApp.getCameraInfo().getWhiteBalance();
        changeLayoutSelect(oldPosition);
    }

    public void initLayoutData() {
        wbTypeImgs[0] = autoImg;
        wbTypeImgs[1] = sunshineImg;
        wbTypeImgs[2] = cloudyImg;
        wbTypeImgs[3] = nightImg;
        wbTypeImgs[4] = lightImg;
        wbTypeImgs[5] = candleImg;
    }

    public void changeLayoutSelect(int position) {
        for (int i = 0; i < wbTypeImgs.length; i++) {
            // A position outside 0 to 5 leaves every icon unselected.
            wbTypeImgs[i].setSelected(position == i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WakeLockUtil.acquire(getApplicationContext());
        // Choices are enabled again on every resume, whether or not a reply is still pending.
        setLayoutEnabled(true);
        Log.d(TAG, "updateViews");
        // The surface is handed to PreviewController before startPreview; onPause stops the
        // preview and releases the wake lock acquired here.
        PreviewController.getInstance().setSurfaceView(this, surfaceView);
        PreviewController.getInstance().startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreviewController.getInstance().stopPreview();
        WakeLockUtil.release();
    }

    public void setLayoutEnabled(boolean enabled) {
        autoLayout.setEnabled(enabled);
        sunshineLayout.setEnabled(enabled);
        cloudyLayout.setEnabled(enabled);

        nightLayout.setEnabled(enabled);
        lightLayout.setEnabled(enabled);
        candleLayout.setEnabled(enabled);
    }

    private void initView() {
        surfaceView = (SurfaceView)findViewById(R.id.surfaceview);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        // getContext returns the static instance set in HandlerActivity.onCreate, which is this
        // activity at this point.
        mainLayout.setLayoutParams(LayoutParamsUtil.setSDLWindowSize(getContext(), mainLayout));
        autoLayout = (LinearLayout) findViewById(R.id.awb_layout);
        autoLayout.setOnClickListener(this);
        sunshineLayout = (LinearLayout) findViewById(R.id.sunshine_layout);
        sunshineLayout.setOnClickListener(this);
        cloudyLayout = (LinearLayout) findViewById(R.id.cloudy_layout);
        cloudyLayout.setOnClickListener(this);

        nightLayout = (LinearLayout) findViewById(R.id.night_layout);
        nightLayout.setOnClickListener(this);
        lightLayout = (LinearLayout) findViewById(R.id.light_layout);
        lightLayout.setOnClickListener(this);
        candleLayout = (LinearLayout) findViewById(R.id.candle_layout);
        candleLayout.setOnClickListener(this);

        autoImg = (ImageView) findViewById(R.id.awb_img);
        sunshineImg = (ImageView) findViewById(R.id.sunshine_img);
        cloudyImg = (ImageView) findViewById(R.id.cloudy_img);
        nightImg = (ImageView) findViewById(R.id.night_img);
        lightImg = (ImageView) findViewById(R.id.light_img);
        candleImg = (ImageView) findViewById(R.id.candle_img);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                onBackPressed();
                break;
            case R.id.awb_layout:
                // The numbers passed here must match the table order set in initLayoutData.
                selectWbType(0);
                break;
            case R.id.sunshine_layout:
                selectWbType(1);
                break;
            case R.id.cloudy_layout:
                selectWbType(2);
                break;

            case R.id.night_layout:
                selectWbType(3);
                break;
            case R.id.light_layout:
                selectWbType(4);
                break;
            case R.id.candle_layout:
                selectWbType(5);
                break;
            default:
                break;

        }
    }

    public void selectWbType(int type) {
        // Kept so the handler can commit it when the camera reports success.
        currentPosition = type;
        // The options wait for the reply, so no other choice overtakes this one.
        setLayoutEnabled(false);
        // The listener only posts messages; all view and state changes happen in handler.
        CmdController.getInstance().setWhiteBalance(type, new CmdResultListener() {
            @Override
            public void onSuccess(JSONObject resultData) {
                handler.sendEmptyMessage(MSG_CMD_REQ_SETTING_SUCCESS);
            }

            @Override
            public void onFailed() {
                handler.sendEmptyMessage(MSG_CMD_REQ_SETTING_FAIL);
            }
        });
    }

}
