/*
 * Shows a list of three Wi-Fi channel choices, built from string resources, and sends a channel
 * change to the board when one is tapped. Tapping the change row first checks the TCP connection:
 * without one it shows a toast, otherwise it toggles the list's visibility. Tapping item n sends
 * the change-channel command with channel n + 1 and shows a toast at once, without waiting for a
 * reply. onCreate publishes itself and its LayoutInflater in static fields, which
 * WifiChannelHolder reads when it builds rows.
 */
package com.ralretia.gd145.setting;

import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortador.cameraboard.controller.CmdController;
import com.tortador.cameraboard.controller.TcpController;
import com.tortador.cameraboard.model.ImageTransferCmd;
import com.ralretia.TachApplication;
import com.ralretia.gd145.R;
import com.ralretia.gd145.common.BaseHolder;
import com.ralretia.gd145.common.MyAdapter;
import com.ralretia.gd145.views.DialogView;

import java.util.ArrayList;
import java.util.List;

public class WifiActivity extends FragmentActivity implements View.OnClickListener {
  private static final String TAG = "WifiActivity";
  private TachApplication tachApp;
  public static WifiActivity wifiActivity;

  private static final int MSG_SCAN_RESULTS_AVAILABLE_ACTION = 0;
  private static final int MSG_WIFI_STATE_DISABLED = 1;
  private static final int MSG_WIFI_STATE_ENABLED = 2;

  private LinearLayout backLayout;
  private LinearLayout changeWifiChannelLayout;
  private TextView tv_change_wifi_channel;
  private IntentFilter mFilter;

  private ListView wifi_listview3;

  public static LayoutInflater inflater;
  private static WifiChannelAdapter wifiChannelAdapter;
  public static List<String> wifiChannels;

  int channel = 0;

  private LinearLayout.LayoutParams paramsWeight1;
  private LinearLayout.LayoutParams paramsWeight2;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wifi);
    tachApp = TachApplication.getInstance();
    tachApp.addActivity(this);
    // Both statics must be set before initData, because the adapter's holders inflate through
    // WifiActivity.inflater; they keep pointing at the most recently created instance.
    wifiActivity = this;
    inflater = LayoutInflater.from(this);
    
    initView();
    // Needs wifi_listview3, so it must follow initView.
    initListener();
    initData();
    mFilter = new IntentFilter();
    mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

 
  private void initView() {
    backLayout = (LinearLayout) findViewById(R.id.back_layout);
    backLayout.setOnClickListener(this);
    changeWifiChannelLayout = (LinearLayout) findViewById(R.id.change_wifi_channel_layout);
    changeWifiChannelLayout.setOnClickListener(this);
    tv_change_wifi_channel = (TextView) findViewById(R.id.tv_change_wifi_channel);
    wifi_listview3 = (ListView) findViewById(R.id.wifi_list3);
    setWeight();
  }
  
  public void initData() {
    // The order of the adds fixes each position: the click handler maps position p to channel p +
    // 1, so reordering these lines changes which channel each row sends.
    wifiChannels = new ArrayList<String>();
    wifiChannels.add((String)getResources().getText(R.string.change_wifi_channel_1));
    wifiChannels.add((String)getResources().getText(R.string.change_wifi_channel_2));
    wifiChannels.add((String)getResources().getText(R.string.change_wifi_channel_3));
    wifiChannelAdapter = new WifiChannelAdapter(wifiChannels);
    wifi_listview3.setAdapter(wifiChannelAdapter);
  }
  
  private void initListener(){
    wifi_listview3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CharSequence channelChangedStr = getResources().getText(R.string.channel_changed);
        // Example: tapping the second row (position 1) calls changeWifiChannel with the command's
        // ordinal and 2; any position outside 0 to 2 sends nothing.
        if(position == 0){
          // The call is static and its result is not awaited, so the toast appears whether or not
          // the board applied the change.
          CmdController.changeWifiChannel(ImageTransferCmd.CMD_REQ_CHANGE_WIFI_CHANNEL.ordinal(),position + 1);
          Toast.makeText(WifiActivity.this, channelChangedStr, Toast.LENGTH_LONG).show();
        } else if (position == 1){
          CmdController.changeWifiChannel(ImageTransferCmd.CMD_REQ_CHANGE_WIFI_CHANNEL.ordinal(),position + 1);
          Toast.makeText(WifiActivity.this, channelChangedStr, Toast.LENGTH_LONG).show();
        } else if (position == 2){
          CmdController.changeWifiChannel(ImageTransferCmd.CMD_REQ_CHANGE_WIFI_CHANNEL.ordinal(),position + 1);
          Toast.makeText(WifiActivity.this, channelChangedStr, Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back_layout:
        onBackPressed();
        break;
      case R.id.change_wifi_channel_layout:
        doChangeWifiChannelClick();
        break;
    }
  }

  /**
   * Both params fill the parent's width with zero height. Their weights are 1 and 2, so in a
   * vertical LinearLayout a view using the second gets twice the leftover height of one using the
   * first.
   */
  public void setWeight() {
    paramsWeight1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
    paramsWeight1.weight = 1.0f;
    
    paramsWeight2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
    paramsWeight2.weight = 2.0f;
    
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

     // Drops the two params objects when the activity is destroyed.
     if (paramsWeight1 != null && paramsWeight2 != null) {
     paramsWeight1 = null;
     paramsWeight2 = null;
     }
  }

  class WifiChannelAdapter extends MyAdapter<String> {
    public WifiChannelAdapter(List<String> data) {
      super(data);
    }

    @Override
    public BaseHolder<String> getHolder(int position) {
      // Reads the static wifiChannels list rather than the adapter's own data; both refer to the
      // list built in initData.
      return new WifiChannelHolder(wifiChannels.get(position));
    }
  }
  
  // Toggles the channel list when a device is connected
  public void doChangeWifiChannelClick() {
    // With no connection this method never shows the list.
    if (!TcpController.getInstance().isConnect()) {
      DialogView.showToast(this, getResources().getText(R.string.no_device), Toast.LENGTH_SHORT);
    } else {
      if (wifi_listview3.getVisibility() == View.INVISIBLE) {
        wifi_listview3.setVisibility(View.VISIBLE);
      } else {
        wifi_listview3.setVisibility(View.INVISIBLE);
      }

      // Refreshes the rows after the visibility change so they are rebound from wifiChannels.
      wifiChannelAdapter.notifyDataSetChanged();
    }
  }
}
