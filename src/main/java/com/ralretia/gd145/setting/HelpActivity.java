/*
 * Help screen that opens bundled PDF guides, the product website and an about dialog, and hides a
 * test-mode toggle behind repeated taps on the about entry. Each tap on that entry is counted in
 * clickCount and reschedules showAboutMeDialog on the view's queue. That runnable resets the count
 * and builds the dialog from app, camera and version info. Test mode is stored through
 * SharedPreferencesUtil and also starts or stops LogToFile.
 */
package com.ralretia.gd145.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralretia.TachApplication;
import com.ralretia.gd145.R;
import com.ralretia.gd145.fragments.NotificationYesFragment;
import com.ralretia.gd145.utils.LogToFile;
import com.ralretia.gd145.utils.SharedPreferencesUtil;

public class HelpActivity extends FragmentActivity implements View.OnClickListener{
	
	@SuppressWarnings("unused")
	private static final String TAG = HelpActivity.class.getSimpleName();
	private LinearLayout backLayout;
	private LinearLayout quick_use_layout;
	private LinearLayout novice_guide_layout;
	private LinearLayout product_manual_layout;
	private LinearLayout about_me_layout;
	private LinearLayout html_layout;
	
	/**
	 * This is read from a string resource in onCreate and opened by startUriIntent.
	 */
	private String websiteUrl;
	/**
	 * Counts taps on the about entry since the last dialog, toggle or resume, each of which resets
	 * it to 0.
	 */
	private int clickCount;
	private static final int MSG_CONNECT_SUCCESS = 0;
	private static final int MSG_CONNECT_FAIL = 1;
	private static final int MSG_UPDAT_SUCCESS = 2;
	private static final int MSG_UPDAT_FAIL = 3;
	private static final int UPDATE_TEXT_VIEW = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		TachApplication.getInstance().addActivity(this);
		websiteUrl = getString(R.string.http_com);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starting the count fresh stops taps made before leaving the screen from adding up toward
		// the toggle.
		clickCount = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still pending from the last tap is not shown on a finished screen.
		about_me_layout.removeCallbacks(showAboutMeDialog);
	}

	//初始化布局
	public void initView(){
		backLayout = (LinearLayout)findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		
		quick_use_layout = (LinearLayout)findViewById(R.id.quick_use_layout);
		quick_use_layout.setOnClickListener(this);
		
		novice_guide_layout = (LinearLayout)findViewById(R.id.novice_guide_layout);
		novice_guide_layout.setOnClickListener(this);
		
		product_manual_layout = (LinearLayout)findViewById(R.id.product_manual_layout);
		product_manual_layout.setOnClickListener(this);
		
		about_me_layout = (LinearLayout)findViewById(R.id.about_me_layout);
		about_me_layout.setOnClickListener(this);
		
		html_layout = (LinearLayout)findViewById(R.id.html_layout);
		html_layout.setOnClickListener(this);
	}
	
	/**
	 * The URL is handed to whichever installed app handles ACTION_VIEW for it.
	 */
	public void startUriIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(websiteUrl));
        startActivity(intent);
	}
	public void showDialog(){
		String content;
		
		String name = getString(R.string.app_name);
        String version;
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(this.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If package info could not be read, the version falls back to the unknown string;
        // otherwise it is prefixed with V.
        if (packInfo == null) {
            version = getString(R.string.unknown);
        } else {
            version = "V" + packInfo.versionName;
        }
		String firmwareVersion;
		if(TachApplication.getInstance().getCameraInfo() == null) {
            firmwareVersion = getString(R.string.unknown);
        } else {
            firmwareVersion = "V" + TachApplication.getInstance().getCameraInfo().getVersion();
		}
		// In test mode the format string takes five arguments, adding the fly control and optical
		// flow versions. Otherwise it takes three: name, app version and firmware version.
		if(SharedPreferencesUtil.isTest(this)) {
			String contentFormate = getString(R.string.about_me_text_test);
			String flyControlVersion;
			if(TachApplication.getInstance().getVersionInfo() == null) {
				flyControlVersion = getString(R.string.unknown);
			} else {
				flyControlVersion = "V" + TachApplication.getInstance().getVersionInfo().getFlyControlVersion();
			}
			
			String opticalFlowVersion;
			if(TachApplication.getInstance().getVersionInfo() == null) {
				opticalFlowVersion = getString(R.string.unknown);
			} else {
				opticalFlowVersion = "V" + TachApplication.getInstance().getVersionInfo().getOpticalFlowVersion();
			}
			
			content = String.format(contentFormate, name, version, firmwareVersion, flyControlVersion, opticalFlowVersion);
		} else {
			content = String.format(getString(R.string.about_me_text), name, version, firmwareVersion);
		}
		NotificationYesFragment f =  new NotificationYesFragment();
		f.setContent(content);
		f.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
		f.show(getSupportFragmentManager(), "fix_type");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_layout:
			onBackPressed();
			break;
		case R.id.quick_use_layout: {
			// The file name is an asset name, which PdfActivity loads with fromAsset.
			Intent intent = new Intent(this, PdfActivity.class);
			intent.putExtra(PdfActivity.PDF_FILE_NAME, "guide.pdf");
			intent.putExtra(PdfActivity.TITLE_NAME, getString(R.string.quick_start_guide));
			startActivity(intent);
              break;
		}
		case R.id.product_manual_layout: {
			Intent intent = new Intent(this, PdfActivity.class);
			intent.putExtra(PdfActivity.PDF_FILE_NAME, "introduction.pdf");
			intent.putExtra(PdfActivity.TITLE_NAME, getString(R.string.product_manual));
			startActivity(intent);
              break;
		}
		case R.id.about_me_layout:
			// five quick clicks toggle test mode, a single click shows the about dialog
			about_me_layout.removeCallbacks(showAboutMeDialog);
			clickCount++;
			if(clickCount == 5) {
				if(SharedPreferencesUtil.isTest(this)) {
					SharedPreferencesUtil.setTest(this, false);
					if(LogToFile.getInstance().isRunning()) {
						LogToFile.getInstance().stop();
					}
					Toast.makeText(this, R.string.test_close, Toast.LENGTH_LONG).show();
				} else {
					SharedPreferencesUtil.setTest(this, true);
					// LogToFile is initialized with this context before it starts. Turning test
					// mode off stops it only when it is running.
					LogToFile.getInstance().init(this);
					LogToFile.getInstance().start();
					Toast.makeText(this, R.string.test_start, Toast.LENGTH_LONG).show();
				}
				clickCount = 0;
			} else {
				about_me_layout.postDelayed(showAboutMeDialog, 1000);
				
			}
			break;
		case R.id.html_layout: startUriIntent(); break;
		default:
			break;
		}
	}
	
	private Runnable showAboutMeDialog = new Runnable() {
		
		@Override
		public void run() {
			// Resetting before showing the dialog means any later tap begins a new count.
			clickCount = 0;
			showDialog();
		}
	};

}
