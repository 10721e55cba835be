/*
 * Lets the user choose high or standard preview video quality and sends the choice to the camera
 * board. A tap records the wanted mode in setMode, and 50 ms later, through bitRateCmdResHandler,
 * asks CmdController to change the bit rate. The command's result comes back as message 129 or 130
 * on the same handler. The mode is stored in TachApplication and the check marks are redrawn from
 * it only on success, so the marks show the stored mode.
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
import com.tortador.cameraboard.listener.CmdResultListener;
import com.tortador.cameraboard.model.PreviewBitrateMode;
import com.ralretia.TachApplication;
import com.ralretia.gd145.R;

import org.json.JSONObject;

public class PreviewBitRateActivity extends Activity implements View.OnClickListener{

	@SuppressWarnings("unused")
	private static final String TAG=PreviewBitRateActivity.class.getSimpleName();

	public static final int MSG_SET_PREVIEW720P_SUCCESS = 0;
	public static final int MSG_SET_PREVIEW720P_FAIL = 1;

	private TachApplication tachApp;

	private LinearLayout backLayout;

	private LinearLayout highDefinitionLayout;
	private LinearLayout standardDefinitionLayout;

	private ImageView highDefinitionImage;
	private ImageView standardDefinitionImage;

	/**
	 * Holds the mode of the most recent tap. The success message applies whatever this holds at
	 * the time it is handled.
	 */
	private PreviewBitrateMode setMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_bitrate);
		tachApp = TachApplication.getInstance();
		tachApp.addActivity(this);
		initView();
		setModeImage();
	}

	/**
	 * Shows the check mark next to the stored mode. Any other mode leaves both images as they are.
	 */
	private void setModeImage(){
		switch(tachApp.getPreviewBitrateMode()){
		case HighDefinition:
			highDefinitionImage.setVisibility(View.VISIBLE);
			standardDefinitionImage.setVisibility(View.INVISIBLE);
			break;
		case StandardDefinition:
			highDefinitionImage.setVisibility(View.INVISIBLE);
			standardDefinitionImage.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	//初始化布局
	private void initView(){
		backLayout = (LinearLayout)findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);

		highDefinitionLayout = (LinearLayout)findViewById(R.id.high_definition_layout);
		highDefinitionLayout.setOnClickListener(this);

		standardDefinitionLayout = (LinearLayout)findViewById(R.id.standard_definition_layout);
		standardDefinitionLayout.setOnClickListener(this);

		highDefinitionImage = (ImageView)findViewById(R.id.high_definition_image);
		standardDefinitionImage = (ImageView)findViewById(R.id.standard_definition_image);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_layout:
			onBackPressed();
			break;
		case R.id.high_definition_layout:
			setMode = PreviewBitrateMode.HighDefinition;
			// High definition is sent as 1 and standard definition as 0.
			setPreviewBitRate(1);
			break;
		case R.id.standard_definition_layout:
			setMode = PreviewBitrateMode.StandardDefinition;
			setPreviewBitRate(0);
			break;

		}
	}

	private void setPreviewBitRate(final int bitRate){
		// The request starts from a posted runnable whose callbacks only send messages. So toasts
		// and view changes happen on the handler's thread, the one that created the activity.
		bitRateCmdResHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				CmdController.getInstance().changePreviewBitRate(bitRate, new CmdResultListener() {

					@Override
					public void onSuccess(JSONObject jsonObject) {
						bitRateCmdResHandler.sendEmptyMessage(129);
					}

					@Override
					public void onFailed() {
						bitRateCmdResHandler.sendEmptyMessage(130);
					}
				});
			}
		}, 50);
	}

	// 129: bit rate set successfully, 130: setting the bit rate failed
	private Handler bitRateCmdResHandler = new Handler() {

		// On failure the stored mode and check marks stay unchanged and only a toast is shown.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 129:
					// Storing the mode first matters because setModeImage reads it back from
					// TachApplication.
					tachApp.setPreviewBitrateMode(setMode);
					setModeImage();
					if(setMode == PreviewBitrateMode.HighDefinition){
						Toast.makeText(PreviewBitRateActivity.this, R.string.set_preview_high_definition_success, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(PreviewBitRateActivity.this, R.string.set_preview_standard_definition_success, Toast.LENGTH_LONG).show();
					}
					break;
				case 130:
					Toast.makeText(PreviewBitRateActivity.this, R.string.set_preview_definition_failed, Toast.LENGTH_LONG).show();

					break;
				default:
					break;
			}
		}
	};
}
