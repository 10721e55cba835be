/*
 * Adjusts camera exposure with a nine-step slider and minus/plus buttons over a running camera
 * preview. In onCreate, the exposure held in the shared camera info is offset onto the slider
 * range. Each change is sent with CmdController.setExposure. Its listener forwards success or
 * failure to the handler as a message. Success stores the new value back into the camera info.
 * Failure puts the slider back to the previous accepted position. Until the reply arrives, the
 * controls stay disabled.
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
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
public class ExposureActivity extends HandlerActivity implements View.OnClickListener {


    //-- 变量
    private static final String TAG = "ExposureActivity";

    private LinearLayout backLayout;//返回
    private FrameLayout mainLayout;
    private SurfaceView surfaceView;

    /**
     * Codes sent by the command listeners to the handler; they only have to be distinct.
     */
    protected static final int MSG_CMD_REQ_SETTING_SUCCESS = 1;
    protected static final int MSG_CMD_REQ_SETTING_FAIL = 2;
    private SeekBar seek_Bar;
    private LinearLayout subtractLayout;//减少
    private LinearLayout addLayout;//增加

    /**
     * Temporary value used by the minus/plus clicks, reread from the slider each time.
     */
    private int progress;
    /**
     * Slider position last accepted by the device, or set in onCreate; compared on drag release
     * and restored on failure.
     */
    private int oldProgress;//原来的Progress

    private TachApplication tachApp;

    /**
     * Positions 0..8 map to exposure values -4..4 by subtracting half of this.
     */
    private static final int SEEKBAR_MAX = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exposure);

        //-- 注册
        tachApp = TachApplication.getInstance();
        // Registers the screen with the application object.
        tachApp.addActivity(this);

        initView();

        // initView must come first so seek_Bar exists; e.g. a stored exposure of -4 puts the
        // slider at 0.
        oldProgress = tachApp.getCameraInfo().getExposure()+ SEEKBAR_MAX/2;

        seek_Bar.setProgress(oldProgress);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Matched by the release in onPause, so the lock lasts only while the screen is in the
        // foreground.
        WakeLockUtil.acquire(getApplicationContext());

        // Every resume turns the controls back on.
        setLayoutEnabled(true);

        Log.d(TAG,"updateViews");

        // The preview is bound to this surface before it starts.
        PreviewController.getInstance().setSurfaceView(this, surfaceView);
        PreviewController.getInstance().startPreview();
    }

    @Override
    protected void onPause() {
        // Stops the preview and releases the wake lock that onResume took.
        super.onPause();

        // -- 停止更新UI
        PreviewController.getInstance().stopPreview();

        WakeLockUtil.release();

    }

    /**
     * 设置按钮可用
     */
    public void setLayoutEnabled(boolean enabled) {

        Log.d(TAG,"setLayoutEnabled" + enabled);

        // The back layout stays enabled, so the user can leave while waiting for the device.
        subtractLayout.setEnabled(enabled);
        addLayout.setEnabled(enabled);

        seek_Bar.setEnabled(enabled);
    }

    private void initView() {

        surfaceView = (SurfaceView)findViewById(R.id.surfaceview);

        //-- 返回
        backLayout = (LinearLayout)findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);

        //-- 屏幕布局
        mainLayout = (FrameLayout)findViewById(R.id.main_layout);
        // Replaces the frame's layout params with those LayoutParamsUtil computes from the context
        // and the frame.
        mainLayout.setLayoutParams(LayoutParamsUtil.setSDLWindowSize(getContext(), mainLayout));

        //-- 自定义进度条
        seek_Bar = (SeekBar)findViewById(R.id.seekBar);
        // Set ahead of the first setProgress in onCreate, so the starting position is clamped into
        // 0..8.
        seek_Bar.setMax(SEEKBAR_MAX);

        subtractLayout = (LinearLayout)findViewById(R.id.subtract_layout);
        subtractLayout.setOnClickListener(this);

        addLayout = (LinearLayout)findViewById(R.id.add_layout);
        addLayout.setOnClickListener(this);

        // 进度条变化
        seek_Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

                // A command goes out only on release and only if the position changed from the
                // accepted one; a drag back to the same notch sends nothing.
                if(oldProgress != seekbar.getProgress()) {
                    // 设置曝光
                    // The controls wait for the reply, so no later value overtakes this one.
                    setLayoutEnabled(false);
                    // Sends position minus 4; e.g. releasing at 8 sends 4.
                    CmdController.getInstance().setExposure(seekbar.getProgress() - SEEKBAR_MAX /2  ,new CmdResultListener() {
                        @Override
                        public void onSuccess(JSONObject obj) {
                            handler.sendEmptyMessage(MSG_CMD_REQ_SETTING_SUCCESS);
                        }

                        @Override
                        public void onFailed() {
                            handler.sendEmptyMessage(MSG_CMD_REQ_SETTING_FAIL);
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }

            // Empty, so slider moves made in code, by the buttons or the failure revert, send no
            // command of their own.
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {

            }
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.back_layout :  //返回
                onBackPressed();
                break;

            // Stops at 0 and still sends on every click, so clicking at 0 resends -4.
            case R.id.subtract_layout :  //减少
                //取当前seekBar的值
                progress = seek_Bar.getProgress() ;
                --progress ;
                progress = progress < 0 ? 0 : progress;
                seek_Bar.setProgress(progress);
                Log.d(TAG, "--------" + progress);
                //-- 设置曝光
                setLayoutEnabled(false);
                CmdController.getInstance().setExposure(progress - SEEKBAR_MAX /2  ,new CmdResultListener() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        handler.sendEmptyMessage(MSG_CMD_REQ_SETTING_SUCCESS);
                    }

                    @Override
                    public void onFailed() {
                        handler.sendEmptyMessage(MSG_CMD_REQ_SETTING_FAIL);
                    }
                });

                break;

            // Stops at SEEKBAR_MAX; at position 8 each click resends 4.
            case R.id.add_layout :  //增加

                progress = seek_Bar.getProgress() ;
                ++progress ;
                progress = progress > SEEKBAR_MAX ? SEEKBAR_MAX : progress;
                seek_Bar.setProgress(progress);
                Log.d(TAG, "--------" + progress);
                //-- 设置曝光
                setLayoutEnabled(false);
                CmdController.getInstance().setExposure(progress - SEEKBAR_MAX /2  ,new CmdResultListener() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        handler.sendEmptyMessage(MSG_CMD_REQ_SETTING_SUCCESS);
                    }

                    @Override
                    public void onFailed() {
                        handler.sendEmptyMessage(MSG_CMD_REQ_SETTING_FAIL);
                    }
                });
                break;
        }
    }


    /**
     * Without a Looper argument, this Handler uses the looper of the thread that builds the
     * activity, so slider and toast updates run there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_CMD_REQ_SETTING_SUCCESS:  //成功
                    setLayoutEnabled(true);
                    // The controls were locked during the request, so the slider still shows the
                    // value that was sent.
                    oldProgress = seek_Bar.getProgress();
                    // Saves the device value for the next opening; e.g. position 6 stores 2.
                    tachApp.getCameraInfo().setExposure(oldProgress - SEEKBAR_MAX /2);

                    break;
                case MSG_CMD_REQ_SETTING_FAIL:   //失败
                    setLayoutEnabled(true);
                    // Returns the slider to the last accepted position, then the toast reports the
                    // failure.
                    seek_Bar.setProgress(oldProgress);
                    Toast.makeText(ExposureActivity.this, "Set fail", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
