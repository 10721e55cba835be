/*
 * Shows a PDF from the app's assets with a title bar and a back button. The caller passes the
 * asset name in PDF_FILE_NAME and the title in TITLE_NAME, and onCreate reads both and loads the
 * document into PDFView, scrolling vertically from the first page. If loading fails,
 * onErrorListener shows a toast and leaves the screen.
 */
package com.ralretia.gd145.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretia.gd145.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;

public class PdfActivity extends FragmentActivity implements View.OnClickListener{

	/**
	 * These are intent extra keys shared with callers such as HelpActivity, which pass the asset
	 * file name and the title text.
	 */
	public static final String PDF_FILE_NAME = "pdf.filename";
	public static final String TITLE_NAME = "title.name";
	
	private LinearLayout backLayout;
	private PDFView pdfView;
	private TextView titleTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf);
		titleTextView = (TextView)findViewById(R.id.titleView);
		pdfView = (PDFView)findViewById(R.id.pdfView);
		backLayout = (LinearLayout)findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		String titleName = getIntent().getStringExtra(TITLE_NAME);
		titleTextView.setText(titleName);
		String pdfName = getIntent().getStringExtra(PDF_FILE_NAME);
		   pdfView.fromAsset(pdfName).enableSwipe(true) // allows to block changing pages using swipe
           .swipeHorizontal(false)
           .enableDoubletap(true)
           .defaultPage(0)
		   .onError(onErrorListener)
           .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
           .password(null)
           .scrollHandle(null)
           .enableAntialiasing(true) // improve rendering a little bit on low-res screens
           // spacing between pages in dp. To define spacing color, set view background
           .spacing(0)
           .load();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_layout:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Field initializers run when the activity is constructed, before onCreate, so this listener
	 * already exists when the builder receives it.
	 */
	private OnErrorListener onErrorListener = new OnErrorListener(){

		@Override
		public void onError(Throwable t) {
			Toast.makeText(PdfActivity.this, R.string.pdf_open_failed, Toast.LENGTH_LONG).show();
			onBackPressed();
		}
		
	};

}
