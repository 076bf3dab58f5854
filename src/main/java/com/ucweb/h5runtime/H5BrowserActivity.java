/*
 * Shows a full-screen page viewer: a dark title bar with two buttons above a WebView that opens
 * the http or https URL from the launching intent's "url" extra. A WebViewClient keeps every
 * navigation inside this WebView, sends tel: and wtai links out as ACTION_VIEW intents, and shows
 * an indeterminate progress dialog from page start until the page finishes or fails. The left
 * button steps back in the WebView history. The right button and the hardware back key both finish
 * the activity with RESULT_OK. initLayout must run before initSetting and loadUrl because it
 * creates the WebView.
 */
package com.ucweb.h5runtime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

public class H5BrowserActivity extends Activity {
	WebView wv;
	private String firstUrl;
	private Button btnBackPage;
	private Button btnBackGame;
	/**
	 * Created lazily by showProgressMessage and shared with the finish and error callbacks, which
	 * dismiss it only if it exists.
	 */
	ProgressDialog p;
	protected static final String TEL = "tel:";
	protected static final String SCHEME_WTAI = "wtai://wp/mc;";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, and initLayout sets the content
		// at its end.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	//自定义标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		initLayout();	//初始化布局
		
		firstUrl = getIntent().getStringExtra("url");
		initSetting();
		// A missing extra or a non-http(s) value loads nothing, so the page stays blank.
		if(isWebUrl(firstUrl)) {
			wv.loadUrl(firstUrl);
		}
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith(TEL)) {
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					startActivity(intent);
				}
				else if(url.startsWith(SCHEME_WTAI)) {
					String reciNum = url.replace(SCHEME_WTAI, TEL);
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(reciNum));
					startActivity(intent);
				}
				else if(isWebUrl(url)) {
					view.loadUrl(url);
				}
				// Returning true for every URL stops the WebView from navigating on its own; only
				// http and https are reloaded here, and any other scheme is ignored.
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgressMessage("\ufffd\ufffd\ufffd\u06bc\ufffd\ufffd\ufffd\u04b3\ufffd\ufffd...");
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if(p != null) {
					p.dismiss();
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if(p != null) {
					p.dismiss();
				}
			}
			
		});
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		RelativeLayout root = new RelativeLayout(this);
		root.setBackgroundColor(Color.WHITE);
		int windowColor  =Color.parseColor("#2C2C2C");	//标题栏背景色
		
		//标题栏
		RelativeLayout rl_title = new RelativeLayout(this);
		rl_title.setBackgroundColor(windowColor);
		
		LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		
		btnBackPage = new Button(this);
		btnBackPage.setText("\ufffd\ufffd\ufffd\ufffd");
		btnBackPage.setHeight(20);
		// Build.VERSION.SDK is a numeric string. Above API level 3 the button is centred
		// vertically; otherwise a fixed 9-pixel top margin places it.
		if(Integer.valueOf(Build.VERSION.SDK) > 3)
		{
			params1.setMargins(13, 0,0,0);
			params1.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		}
		else
			params1.setMargins(13, 9,0,0);
		
		rl_title.addView(btnBackPage, params1);
		btnBackPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				wv.goBack();
			}
		});
		params1 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		if(Integer.parseInt(Build.VERSION.SDK) > 3)
		{
			params1.setMargins(0, 0, 13, 0);
			params1.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		}
		else
			params1.setMargins(0, 5, 13, 0);

		btnBackGame = new Button(this);
		btnBackGame.setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03f7");
		btnBackGame.setHeight(20);
		rl_title.addView(btnBackGame,params1);
		btnBackGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_OK);
				finish();
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		// The title bar needs an id so the WebView's BELOW rule can refer to it.
		rl_title.setId(1111);
		root.addView(rl_title, lp);
		
		//WebView的布局
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW,rl_title.getId());
		wv = new WebView(this);
		root.addView(wv, lp);
		setContentView(root);
	}
	
	
	private static boolean isWebUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}
	
	/**
	 * The dialog is built once and reused, so it keeps the message from the first call. show is
	 * skipped while the dialog is already up, so repeated page starts do not stack dialogs.
	 */
	private void showProgressMessage(String message){
		if (p == null) {
			p = new ProgressDialog(this);
			p.setMessage(message);
			p.setIndeterminate(true);
			
		}
		if (!p.isShowing()) {
			p.show();
		}
	}
	
	/**
	 * WebView 的属性设置
	 */
	@SuppressLint("SetJavaScriptEnabled") 
	private void initSetting(){
		final WebSettings settings = wv.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		// 1024*1024*8 caps the application cache at 8,388,608 bytes.
		settings.setAppCacheMaxSize(1024*1024*8);
		settings.setAppCacheEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setCacheMode(WebSettings.LOAD_NORMAL);
		settings.setRenderPriority(RenderPriority.HIGH);
		settings.setAllowFileAccess(true);
		settings.setLightTouchEnabled(true);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean stopDefaultHandler = true;
		// Back finishes the activity instead of going back in the WebView history, and returning
		// true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		} else {
			stopDefaultHandler = super.onKeyDown(keyCode, event);
		}
		return stopDefaultHandler;
	}
}
