/*
 * Shows a live camera preview with a nine-step slider and minus/plus buttons for adjusting camera
 * brightness. The stored brightness is shifted onto the slider range when the screen opens. Each
 * change is sent through CmdController, which reports back through a listener. The listener posts
 * a message to the handler, which either commits the new value to the shared camera info or puts
 * the slider back. While a reply is pending, the slider and buttons stay disabled.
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
import com.ralretia.gd145.utils.WakeLockUtil;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BrightnessActivity extends HandlerActivity implements View.OnClickListener {


    //-- 变量
    private static final String TAG = "BrightnessActivity";

    private LinearLayout backLayout;//返回
    private FrameLayout mainLayout;
    /**
     * Message codes that the command listeners post and the handler below reads; they only need to
     * differ from each other.
     */
    protected static final int MSG_CMD_REQ_SETTING_SUCCESS = 1;
    protected static final int MSG_CMD_REQ_SETTING_FAIL = 2;
    private SeekBar seek_Bar;

    private SurfaceView surfaceView;

    private LinearLayout subtractLayout;//减少
    private LinearLayout addLayout;//增加

    /**
     * Scratch value for the minus/plus buttons, recomputed from the slider on every press.
     */
    private int progress;
    /**
     * Last slider position the device accepted, or the one loaded in onCreate; a drag is compared
     * against it and a failure reverts to it.
     */
    private int oldProgress;//原来的Progress

    private TachApplication tachApp;

    /**
     * Gives slider positions 0..8, and subtracting half (4) maps them to device values -4..4.
     */
    private static final int SEEKBAR_MAX = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brightness);

        //-- 注册
        tachApp = TachApplication.getInstance();
        // Registers this screen with the application object.
        tachApp.addActivity(this);

        initView();

        // Must follow initView, because seek_Bar is only assigned there; e.g. a stored brightness
        // of 0 gives position 4 (centre), and -2 gives 2.
        oldProgress = tachApp.getCameraInfo().getBrightness() + SEEKBAR_MAX /2 ;

        seek_Bar.setProgress(oldProgress);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the release in onPause, so the lock is held only while this screen is in
        // front.
        WakeLockUtil.acquire(getApplicationContext());

        // Controls are re-enabled on every resume.
        setLayoutEnabled(true);

        // The surface is handed over before the preview starts so frames have a target.
        PreviewController.getInstance().setSurfaceView(this, surfaceView);
        PreviewController.getInstance().startPreview();
    }

    @Override
    protected void onPause() {
        // Stops the preview and drops the wake lock, reversing onResume.
        super.onPause();

        // -- 停止更新UI
        PreviewController.getInstance().stopPreview();

        WakeLockUtil.release();
    }

    /**
     * 设置按钮可用
     */
    public void setLayoutEnabled(boolean enabled) {
        // The back layout is left out, so the user can still leave while a reply is pending.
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
        mainLayout.setLayoutParams(LayoutParamsUtil.setSDLWindowSize(getContext(), mainLayout));

        //-- 自定义进度条
        seek_Bar = (SeekBar)findViewById(R.id.seekBar);
        // Set before onCreate calls setProgress, so the first position is clamped to 0..8.
        seek_Bar.setMax(SEEKBAR_MAX);

        subtractLayout = (LinearLayout)findViewById(R.id.subtract_layout);
        subtractLayout.setOnClickListener(this);

        addLayout = (LinearLayout)findViewById(R.id.add_layout);
        addLayout.setOnClickListener(this);

        // 进度条变化
        seek_Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

                // Sends only on release and only if the position differs from the last accepted
                // one; dragging away and back to the same notch sends nothing.
                if(oldProgress != seekbar.getProgress()) {
                    // 设置亮度
                    // The controls wait for the reply, so no later value overtakes this one.
                    setLayoutEnabled(false);
                    // Slider position minus 4 is the device value; e.g. releasing at 6 sends 2.
                    CmdController.getInstance().setBrightness(seekbar.getProgress() - SEEKBAR_MAX /2  ,new CmdResultListener() {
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

            // Left empty, so setProgress calls from the buttons and from the handler's revert
            // never send a command by themselves.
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

            // Clamped at 0, and a command is sent on every press; pressing at 0 sends -4 again.
            case R.id.subtract_layout :  //减少
                //取当前seekBar的值
                progress = seek_Bar.getProgress() ;
                --progress ;
                progress = progress < 0 ? 0 : progress;
                seek_Bar.setProgress(progress);
                // Prints to standard output, not through a logger.
                System.out.println("--------" + progress);
                //-- 设置亮度
                setLayoutEnabled(false);
                CmdController.getInstance().setBrightness(progress - SEEKBAR_MAX /2  ,new CmdResultListener() {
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

            // Clamped at SEEKBAR_MAX, so at position 8 each press sends 4.
            case R.id.add_layout :  //增加

                progress = seek_Bar.getProgress() ;
                ++progress ;
                progress = progress > SEEKBAR_MAX ? SEEKBAR_MAX : progress;
                seek_Bar.setProgress(progress);
                //-- 设置亮度
                setLayoutEnabled(false);
                CmdController.getInstance().setBrightness(progress - SEEKBAR_MAX /2  ,new CmdResultListener() {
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
     * A Handler built without a Looper binds to the thread that builds the activity, so the view
     * changes below run on that thread whatever thread the listener uses.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_CMD_REQ_SETTING_SUCCESS:  //成功
                    setLayoutEnabled(true);
                    // The controls were disabled while waiting, so the slider still shows the
                    // value that was sent.
                    oldProgress = seek_Bar.getProgress();

                    // Caches the device value for the next time this screen opens; e.g. position 5
                    // stores 1.
                    tachApp.getCameraInfo().setBrightness(oldProgress- SEEKBAR_MAX /2 );
                    break;
                case MSG_CMD_REQ_SETTING_FAIL:   //失败
                    setLayoutEnabled(true);
                    // Puts the slider back to the last accepted position, and the toast tells the
                    // user the change did not take.
                    seek_Bar.setProgress(oldProgress);
                    Toast.makeText(BrightnessActivity.this, "Set fail", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
