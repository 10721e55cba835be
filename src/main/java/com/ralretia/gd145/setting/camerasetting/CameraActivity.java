/*
 * Serves as the camera settings menu. Four entries open the white balance, exposure, contrast and
 * brightness screens, but only when TcpController reports a connection; otherwise a "no device"
 * toast is shown. The factory reset entry sends its command through CmdController with no
 * connection check. The result comes back through a listener that posts to the handler, which
 * shows the outcome. After a successful reset, the handler asks CmdController to sync with the
 * device.
 */
package com.ralretia.gd145.setting.camerasetting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tortador.cameraboard.controller.CmdController;
import com.tortador.cameraboard.controller.TcpController;
import com.tortador.cameraboard.listener.CmdResultListener;
import com.ralretia.TachApplication;
import com.ralretia.gd145.R;
import com.ralretia.gd145.views.DialogView;

import org.json.JSONObject;

public class CameraActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CameraActivity";

    private LinearLayout backLayout;
    private LinearLayout whiteBalanceLayout;//白平衡
    private LinearLayout exposureLayout;//曝光模式
    private LinearLayout contrastLayout;//对比度
    private LinearLayout brightnessLayout;//亮度
    private LinearLayout factoryResetLayout;//恢复出厂设置

    /**
     * Codes that the reset listener posts and the handler tells apart; they only need to differ
     * from each other.
     */
    protected static final int MSG_CMD_REQ_FACTORY_RESTORE_SET = 1;
    protected static final int MSG_CMD_REQ_FACTORY_RESTORE_SET_FAIL = 2;

    private TachApplication tachApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        //-- 注册
        tachApp = TachApplication.getInstance();
        // Registers this screen with the application object, as each settings screen does in
        // onCreate.
        tachApp.addActivity(this);

        initView();
    }

    private void initView() {
        //-- 返回
        backLayout = (LinearLayout)findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);

        //-- 白平衡
        whiteBalanceLayout = (LinearLayout)findViewById(R.id.white_balance_layout);
        whiteBalanceLayout.setOnClickListener(this);

        //-- 曝光模式
        exposureLayout = (LinearLayout)findViewById(R.id.exposure_layout);
        exposureLayout.setOnClickListener(this);

        //-- 对比度
        contrastLayout = (LinearLayout)findViewById(R.id.contrast_layout);
        contrastLayout.setOnClickListener(this);

        //-- 亮度
        brightnessLayout = (LinearLayout)findViewById(R.id.brightness_layout);
        brightnessLayout.setOnClickListener(this);

        //-- 恢复出厂设置
        factoryResetLayout = (LinearLayout)findViewById(R.id.factory_reset_layout);
        factoryResetLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.back_layout:  //返回
                onBackPressed();
                break;
            case R.id.white_balance_layout:    // 白平衡

                // Each sub-screen needs a live connection, so it is opened only when one exists;
                // the same check guards all four entries.
                if (TcpController.getInstance().isConnect()){
                    startActivity(new Intent(this, WhiteBalanceActivity.class));
                }else {
                    showUnconnectedMsg();
                }
                break;

            case R.id.exposure_layout:      //曝光模式

                if (TcpController.getInstance().isConnect()){
                    startActivity(new Intent(this, ExposureActivity.class));
                }else {
                    showUnconnectedMsg();
                }
                break;
            case R.id.contrast_layout:  //对比度

                if (TcpController.getInstance().isConnect()){
                    startActivity(new Intent(this, ContrastActivity.class));
                }else {
                    showUnconnectedMsg();
                }
                break;
            case R.id.brightness_layout:  //亮度

                if (TcpController.getInstance().isConnect()){
                    startActivity(new Intent(this, BrightnessActivity.class));
                }else {
                    showUnconnectedMsg();
                }
                break;
            case R.id.factory_reset_layout:  //恢复出厂设置

                //-- 设置
                CmdController.getInstance().resetCamera(new CmdResultListener() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        handler.sendEmptyMessage(MSG_CMD_REQ_FACTORY_RESTORE_SET);
                    }

                    @Override
                    public void onFailed() {
                        handler.sendEmptyMessage(MSG_CMD_REQ_FACTORY_RESTORE_SET_FAIL);
                    }
                });
                break ;
        }
    }

    /**
     * 未连接
     */
    private void showUnconnectedMsg() {
        // Shows the shared "no device" text through DialogView for a short time.
        DialogView.showToast(CameraActivity.this, getResources().getText(R.string.no_device), Toast.LENGTH_SHORT);
    }


    /**
     * A Handler built without a Looper binds to the thread creating the activity, so the toasts
     * and the sync call run there instead of on whatever thread the listener uses.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // On success the user is told first, then the device is synced so values held in
                // the app follow the reset.
                case MSG_CMD_REQ_FACTORY_RESTORE_SET:  //重置成功
                    //提示
                    Toast.makeText(CameraActivity.this, R.string.factory_reset_success, Toast.LENGTH_SHORT).show();
                    //-- 同步
                    CmdController.getInstance().syncWithDevice(null);

                    break;
                // A failure only shows a toast; nothing else is retried or changed.
                case MSG_CMD_REQ_FACTORY_RESTORE_SET_FAIL: //失败
                    //提示
                    Toast.makeText(CameraActivity.this, R.string.factory_reset_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
