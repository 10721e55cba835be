/*
 * Lets the user pick one of two camera preview resolutions and marks the one the application
 * currently records. A click records the chosen mode and stops the preview. After 500 ms it sends
 * the width and height to the command controller. The controller's listener posts a message back
 * to the handler. On success the handler stores the mode in the application, moves the marker,
 * shows a toast and restarts the preview; on failure it only shows a toast, so the preview stays
 * stopped.
 */
package com.ralretia.gd145.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tortador.cameraboard.controller.CmdController;
import com.tortador.cameraboard.controller.PreviewController;
import com.tortador.cameraboard.listener.CmdResultListener;
import com.tortador.cameraboard.model.PreviewResolutionMode;
import com.ralretia.TachApplication;
import com.ralretia.gd145.R;

import org.json.JSONObject;

public class PreviewResolutionActivity extends Activity implements View.OnClickListener{
  private static final String TAG = "PreviewResolutionActivity";
  private LinearLayout backLayout;
  private LinearLayout r720PLayout;
  private LinearLayout rVGALayout;
  private ImageView r720Image;
  private ImageView rVGAImage;
 
  private TachApplication tachApp;
  
  private PreviewResolutionMode setMode;
  
  public static final int MSG_SET_PREVIEW_RESOLUTION_SUCCESS = 0;
  public static final int MSG_SET_PREVIEW_RESOLUTION_FAIL = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_previewresolution);
    tachApp = TachApplication.getInstance();
    tachApp.addActivity(this);
    initView();
    setModeImage();
  }

  /**
   * Reads the mode from the application, not from setMode, so the marker moves only after the
   * board confirms a change; any mode other than these two leaves both images as they are.
   */
  private void setModeImage() {
    switch (tachApp.getPreviewResolutionMode()) {
      case R_720P: 
        r720Image.setVisibility(View.VISIBLE);
        rVGAImage.setVisibility(View.INVISIBLE);
        break;
      case R_VGA:
        r720Image.setVisibility(View.INVISIBLE);
        rVGAImage.setVisibility(View.VISIBLE);
        break;
      default:
        break;
    }
  }
  
  /**
   * Must run before setModeImage, which dereferences the two image views; the layouts take the
   * clicks and the images only act as markers.
   */
  private void initView(){
    backLayout = (LinearLayout) findViewById(R.id.back_layout);
    backLayout.setOnClickListener(this);
    r720PLayout = (LinearLayout) findViewById(R.id.r720p_layout);
    r720PLayout.setOnClickListener(this);
    rVGALayout = (LinearLayout) findViewById(R.id.rvga_layout);
    rVGALayout.setOnClickListener(this);
    r720Image = (ImageView) findViewById(R.id.r720p_image);
    rVGAImage = (ImageView) findViewById(R.id.rvga_image);
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()){
      case R.id.back_layout:
        onBackPressed();
        break;
      case R.id.r720p_layout:
        // setPreviewResolution hands it on with its own request, so the success message stores
        // the mode of the request that the board accepted.
        setMode = PreviewResolutionMode.R_720P;
        // Example: the 720P row sends 1280 by 720, the VGA row below sends 640 by 480; only these
        // sizes go to the board, the enum stays on this side.
        setPreviewResolution(1280, 720);
        break;
      case R.id.rvga_layout:
        // Has to be assigned before the call, because setPreviewResolution copies setMode into a
        // local on entry.
        setMode = PreviewResolutionMode.R_VGA;
        setPreviewResolution(640, 480);
        break;
    }
  }
  
  /**
   * Both message codes are used for either resolution. UI work runs here
   * rather than in the command listener.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case PreviewResolutionActivity.MSG_SET_PREVIEW_RESOLUTION_SUCCESS:
          // msg.obj is the mode captured when the request was sent, so a second click before the
          // reply does not change which mode is stored.
          tachApp.setPreviewResolutionMode((PreviewResolutionMode) msg.obj);
          // After this, setMode holds a value only between a click and its successful reply; a
          // failure leaves it set.
          setMode = null;
          setModeImage();
          Toast.makeText(PreviewResolutionActivity.this, R.string.set_preview_success, Toast.LENGTH_SHORT).show();
          // The preview is restarted only on this path, pairing with the stopPreview call made
          // before the request.
          PreviewController.getInstance().startPreview();
          break;
        case PreviewResolutionActivity.MSG_SET_PREVIEW_RESOLUTION_FAIL:
          Toast.makeText(PreviewResolutionActivity.this, R.string.set_preview_failed, Toast.LENGTH_SHORT).show();
          break;
      }
    }
  };
  
  // Stop the preview, then ask the board for the new resolution after a short delay
  private void setPreviewResolution(final int width,final int height) {
    // Copied into a final local so the anonymous listener can capture it and later writes to
    // setMode do not affect this request.
    final PreviewResolutionMode mode = setMode;
    PreviewController.getInstance().stopPreview();
    // The command is sent 500 ms after stopPreview, on the thread that owns the handler.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        CmdController.getInstance().changePreviewResolution(width, height, new CmdResultListener() {
          @Override
          public void onSuccess(JSONObject jsonObject) {
            handler.obtainMessage(PreviewResolutionActivity.MSG_SET_PREVIEW_RESOLUTION_SUCCESS, mode).sendToTarget();
          }

          @Override
          public void onFailed() {
            // Carries no mode, so a failure leaves the application's stored mode and the marker
            // unchanged.
            handler.sendEmptyMessage(PreviewResolutionActivity.MSG_SET_PREVIEW_RESOLUTION_FAIL);
          }
        });
      }
    }, 500);
  }
}
