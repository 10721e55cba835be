/*
 * One row of the channel list: initView inflates the row through the static inflater that
 * WifiActivity sets in onCreate, and refreshView writes the given text.
 */
package com.ralretia.gd145.setting;

import android.view.View;
import android.widget.TextView;

import com.ralretia.gd145.R;
import com.ralretia.gd145.common.BaseHolder;

public class WifiChannelHolder extends BaseHolder<String> {
  private String wifiChannelStr;
  private TextView wifiChannelTV;
  public WifiChannelHolder(String wifiChannelStr){
    this.wifiChannelStr = wifiChannelStr;
  }
  
  @Override
  public View initView() {
    View view = WifiActivity.inflater.inflate(R.layout.item_wifi_channel, null);
    wifiChannelTV = (TextView) view.findViewById(R.id.tv_wifi_channel);
    return view;
  }

  @Override
  public void refreshView(String data) { 
    // initView must run first, since wifiChannelTV is only assigned there; the text shown is the
    // data argument, not the string passed to the constructor.
    wifiChannelTV.setText(data);
  }

}
