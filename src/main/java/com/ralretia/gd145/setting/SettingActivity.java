/*
 * Top-level settings menu. It registers itself with the application and sets click listeners on
 * four rows. Three of the rows each open a sub-screen (Wi-Fi, help, camera). The back row behaves
 * like the system back key.
 */
package com.ralretia.gd145.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralretia.TachApplication;
import com.ralretia.gd145.R;
import com.ralretia.gd145.setting.camerasetting.CameraActivity;

public class SettingActivity extends FragmentActivity implements View.OnClickListener{
  private static final String TAG = "SettingActivity";
  private LinearLayout backLayout;
  private LinearLayout wifiLayout;
  private LinearLayout previewResolutionLayout;
  private LinearLayout helpLayout;
  private LinearLayout cameraLayout;
  private LinearLayout calibrateLayout;
  private LinearLayout deviceLayout;
  private LinearLayout controlModeLayout;
  private LinearLayout imageTransferModeLayout;
  private ImageView headlessImageView;
  private ImageView fullScreenImageView;
  private ImageView altholdModeImageView;

  private TachApplication tachApp;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
    tachApp = TachApplication.getInstance();
    tachApp.addActivity(this);
    initView();
  }

  /**
   * Only these four rows get this activity as listener, so onClick only sees their ids; other
   * views in the layout do nothing here when tapped.
   */
  private void initView(){
    backLayout = (LinearLayout) findViewById(R.id.back_layout);
    backLayout.setOnClickListener(this);
    cameraLayout = (LinearLayout) findViewById(R.id.camera_layout);
    cameraLayout.setOnClickListener(this);
    helpLayout = (LinearLayout) findViewById(R.id.help_layout);
    helpLayout.setOnClickListener(this);
    wifiLayout = (LinearLayout) findViewById(R.id.wifi_layout);
    wifiLayout.setOnClickListener(this);
 }

  @Override
  public void onClick(View v) {
    // Each sub-screen is started with a plain Intent and no extras; this activity is not finished
    // here, so going back from a sub-screen lands on this menu again.
    switch(v.getId()){
      case R.id.back_layout:
        onBackPressed();
        break;
      case R.id.wifi_layout:
        startActivity(new Intent(this,WifiActivity.class));
        break;
      case R.id.help_layout:
        startActivity(new Intent(this, HelpActivity.class));
        break;
      case R.id.camera_layout:
        startActivity(new Intent(this, CameraActivity.class));
        break;
    }
  }

}
