/*
 * Hosts a native game engine that draws into an H5GLSurfaceView, with a hidden H5EditText laid
 * over it for text entry. On a launch where the stored version stamp differs from the installed
 * one, bundled assets/game.zip is unpacked to external storage on a worker thread, and setup
 * resumes only when that thread posts its result. Otherwise a downloaded APK with a different
 * version name is handed to the installer, or setup runs at once. Native code calls the static
 * *Message methods, which post to the shared handler so that UI work runs on the main thread.
 * Results go back to native through glView.queueEvent, so native callbacks run on the GL thread.
 */
package com.ucweb.h5runtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.uc.h5.tianjie.R;
import com.ucweb.h5runtime.utility.MethodCache;
import com.ucweb.h5runtime.utility.ParameterObject;
import com.ucweb.h5runtime.utility.UpdateApkUtility;
import com.ucweb.h5runtime.utility.ZipUtility;
import com.ucweb.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class H5runtimeActivity extends Activity implements TextView.OnEditorActionListener {

	/**
	 * Stays null until init runs, which never happens if storage is missing and is delayed while
	 * unzipping or installing, so lifecycle methods test it before use.
	 */
	private H5GLSurfaceView glView = null;
	private H5EditText editText;
	private PowerManager.WakeLock wakeLock;
	private Dialog progressDialog;
	private ProgressBar progressBar;

	private NotificationManager nm;
	private PendingIntent pendingIntent;
	private Notification notification;
	private Intent intent;

	/**
	 * Root of the unpacked game files: the app's external files dir plus "/Games/". It stays empty
	 * if that dir is unavailable.
	 */
	private String gameResRoot = "";
	/**
	 * Temporary archive that each downloaded update is written to, unzipped from and then deleted.
	 */
	private String gameUpdateResPath = "";

	/**
	 * SharedPreferences file that holds the "versionState" stamp compared on every launch.
	 */
	public static final String VERSION_CONFIG = "vesionConfig";

	// handler's messages
	private static final int HANDLER_SHOW_DIALOG = 1;
	/**
	 * HANDLER_OPEN_BROWSER and HANDLER_START_ACTIVITY double as startActivityForResult request
	 * codes, so onActivityResult matches on the same values.
	 */
	private static final int HANDLER_SHOW_EDITTEXT = 2;
	private static final int HANDLER_OPEN_BROWSER = 3;
	private static final int HANDLER_START_ACTIVITY = 4;
	private static final int HANDLER_COPY_FINISHED = 5;
	private static final int HANDLER_DOWNLOAD_RES = 6;
	private static final int HANDLER_DOWNLOADED_RES = 7;
	private static final int HANDLER_CALL_JAVA = 8;
	public static final int HANDLER_DOWNLOAD_PROGRESS = 9;
	public static final int HANDLER_JSERROR_MESSAGE = 10;
	/**
	 * Request code for the package installer; a cancelled result makes the game exit.
	 */
	public static final int INSTALL_APK_REQUEST = 11;
	private static final int HANDLER_COPY_FAILED = 12;
	private static final int HANDLER_TERMINATE_MESSAGE = 13;
	/**
	 * Shared by every static *Message sender and by worker threads. It is assigned only in
	 * onCreate after the storage check, so senders depend on that having happened.
	 */
	public static Handler handler;
	/**
	 * Copy buffer of 8 KiB used while streaming downloads to disk.
	 */
	private static final int BUFF_LENGTH = 8 * 1024;
	ProgressDialog p;

	/**
	 * Grows for the activity's lifetime; the whole list is attached to each error notification.
	 */
	private ArrayList<String> errorMsgs = new ArrayList<String>();
	private static String packageName;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this activity through the shared Utils.context field before anything else in
		// onCreate runs.
		Utils.context = this;
		
		// init the package resource path
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			nm = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
			// getExternalFilesDir can return null; the paths then stay empty and later file work
			// uses relative paths.
			File basdir = this.getExternalFilesDir(null);
			if (basdir != null) {
				this.gameResRoot = basdir.getAbsolutePath() + "/Games/";
				this.gameUpdateResPath = this.gameResRoot + "update.zip";

				File file = new File(gameResRoot);
				if (!file.exists())
					file.mkdir();
			}
		} else {
			// The dialog finishes the activity; returning here skips creating the handler and all
			// setup.
			this.showNoSdCardMsg();
			return;
		}
		// Created on the main thread, so every case below runs on the UI thread whichever thread
		// posted the message.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_SHOW_DIALOG: {
					showDialog(((DialogMessage) msg.obj).title,
							((DialogMessage) msg.obj).message);
				}
					break;
				case HANDLER_OPEN_BROWSER: {
					openBrowser(((String) msg.obj));
				}
					break;
				case HANDLER_START_ACTIVITY: {
					startActivity(((String) msg.obj));
				}
					break;
				case HANDLER_TERMINATE_MESSAGE: {
					H5runtimeActivity.terminateProcess();
				}
					break;
				case HANDLER_SHOW_EDITTEXT: {
					showEditText(((String) msg.obj));
				}
					break;
				case HANDLER_JSERROR_MESSAGE: {
					sendJavaScriptErrorNotification(((String) msg.obj));
				}
					break;
				case HANDLER_CALL_JAVA: {
					callJava(((String) msg.obj));
				}
					break;
				case HANDLER_DOWNLOAD_PROGRESS: {
					// A percentage from 0 to 100, computed by downloadResource.
					int progressCount = (Integer) msg.obj;
					progressBar.setProgress(progressCount);
				}
					break;
				case HANDLER_DOWNLOAD_RES: {
					downloadRes((String) msg.obj);
				}
					break;
				case HANDLER_COPY_FAILED: {
					initFailed();
				}
					break;
				case HANDLER_DOWNLOADED_RES: {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressBar.setProgress(100);
						progressDialog.dismiss();
					}

					// Native code expects this callback on the GL render thread, not the UI
					// thread.
					glView.queueEvent(new Runnable() {
						@Override
						public void run() {
							nativeOnDownloadedResCallback();
						}
					});
				}
					break;
				// Recording the version before init means the next launch skips unpacking. Passing
				// null to init makes it call NetInit.
				case HANDLER_COPY_FINISHED: {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressBar.setProgress(100);
						progressDialog.dismiss();
					}
					String currentVersion = getCurrentVersoin();
					saveVersionState(currentVersion);
					init(null);
				}
					break;
				}
			}
		};

		// An update APK is expected under gameResRoot/download/, named after this package with an
		// ".apk" suffix.
		String newApkPath = gameResRoot + "download/" + this.getPackageName()
				+ ".apk";
		// After an upgrade any leftover APK belongs to the old install, so it is deleted before
		// the bundled resources are unpacked. init waits for HANDLER_COPY_FINISHED.
		if (isNewVersion()) {
			File file = new File(newApkPath);
			if (file.exists()) {
				file.delete();
			}
			startToUnZipRes("解压资源中，无需任何流量，\n请稍候...");
		} else {
			// When an installable APK is present the installer is opened and init is skipped;
			// cancelling it leads to nativeExit in onActivityResult.
			boolean hasApk = this.hasNewAPK(newApkPath);
			if (!hasApk) {
				init(savedInstanceState);
			}
		}
	}

	private void startCheckCrash() {
		// Builds an ErrorReporter on this activity and asks it to check for and post a crash log.
		ErrorReporter reporter = new ErrorReporter(this);
		reporter.checkAndPostCrashLog();
	}

	/**
	 * Hands the resource root and APK path to native, then builds the views and takes the wake
	 * lock. NetInit runs only on a fresh start, when savedInstanceState is null.
	 */
	private void init(Bundle savedInstanceState) {
		H5runtimeActivity.nativeSetGameResPaths(gameResRoot);
		this.setPackageName(this.getPackageName());
		initLayout();
		initScreenLock();

		if (savedInstanceState == null) {
			Log.d("H5runtime", "activity creat savedInstanceState is null ");
			NetInit();
		} else {
			Log.d("H5runtime",
					"activity creat savedInstanceState is not null ");
		}
	}

	/**
	 * Encodes the active network as backtick-separated fields: "0" for none, "1`wifi",
	 * "3`extra[`host:port]" for a wap-like mobile link, else "2" or "2`extra". For example, mobile
	 * with extra info " My.WAP " becomes "my.wap", which contains "wap", so the result is
	 * "3`my.wap". If an exception is thrown, the value built so far is returned.
	 */
	public String getNetConnection() {
		String snetInfo = "0";
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (null != cm) {
				NetworkInfo netinfo = cm.getActiveNetworkInfo();
				if (null != netinfo && netinfo.isAvailable()) {
					int type_net = netinfo.getType();
					String sSubtypeName = netinfo.getExtraInfo();
					if (null == sSubtypeName) {
						sSubtypeName = "";
					} else {
						sSubtypeName = sSubtypeName.trim().toLowerCase();
					}
					// Default for any available network; the wifi and wap checks below may replace
					// it.
					snetInfo = "2";
					if (!"".equals(sSubtypeName)) {
						snetInfo = snetInfo + "`" + sSubtypeName;
					}
					if (ConnectivityManager.TYPE_WIFI == type_net) {
						snetInfo = "1`wifi";
					} else if (type_net == ConnectivityManager.TYPE_MOBILE) {
						// A "#777" extra counts as wap-like only when a default proxy host is set.
						if (sSubtypeName.contains("wap")
								|| (sSubtypeName.contains("#777") && (Proxy
										.getDefaultHost() != null))) {
							snetInfo = "3`" + sSubtypeName;
							// The proxy is appended only when both host and a positive port exist.
							if ((null != Proxy.getDefaultHost())
									&& Proxy.getDefaultPort() > 0) {
								snetInfo += "`" + Proxy.getDefaultHost() + ":"
										+ Proxy.getDefaultPort();
							}
						}
					}
				} else {
					// no net available.
					snetInfo = "0";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return snetInfo;
	}

	/**
	 * Both children fill the parent; the edit text is added after the GL view so it sits on top of
	 * it, but it starts invisible until showEditText.
	 */
	private void initLayout() {
		FrameLayout root = new FrameLayout(this);

		FrameLayout.LayoutParams glViewParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		this.glView = new H5GLSurfaceView(this);
		this.editText = new H5EditText(this);

		this.glView.setLayoutParams(glViewParams);
		root.setLayoutParams(glViewParams);

		// hide the edittext
		this.editText.setVisibility(EditText.INVISIBLE);
		this.editText.setLayoutParams(editParams);
		this.editText.setOnEditorActionListener(this);

		root.addView(this.glView);
		root.addView(this.editText);

		setContentView(root);
	}

	private boolean hasPhoneAbility() {
		// True when the telephony service reports any phone type other than none.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		int phoneType = telephonyManager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The Ok listener is empty because AlertDialog already dismisses itself on a button press.
	 */
	private void showDialog(String title, String message) {
		Dialog dialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message).setPositiveButton("Ok", // 设置按钮
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();// 创建

		dialog.show();
	}

	/**
	 * The static senders below can be called from any thread; they only package their argument
	 * into a Message for the handler.
	 */
	public static void showMessageBox(String title, String text) {
		Message m = new Message();
		m.what = HANDLER_SHOW_DIALOG;
		m.obj = new DialogMessage(title, text);
		H5runtimeActivity.handler.sendMessage(m);

	}

	public static void openBrowserMessage(String url) {
		Message m = new Message();
		m.what = HANDLER_OPEN_BROWSER;
		m.obj = url;
		H5runtimeActivity.handler.sendMessage(m);
	}

	/**
	 * The browser page URL travels in the "url" extra; a RESULT_OK return triggers
	 * nativeOnOpenBrowserCallback.
	 */
	public void openBrowser(String url) {
		Intent openBrowserIntent = new Intent();
		openBrowserIntent.putExtra("url", url);
		openBrowserIntent.setClass(this, H5BrowserActivity.class);
		this.startActivityForResult(openBrowserIntent, HANDLER_OPEN_BROWSER);
	}

	public static void startActivityMessage(String className) {
		Message m = new Message();
		m.what = HANDLER_START_ACTIVITY;
		m.obj = className;
		H5runtimeActivity.handler.sendMessage(m);
	}

	public static void terminateProcessMessage() {
		H5runtimeActivity.handler.sendEmptyMessage(HANDLER_TERMINATE_MESSAGE);
	}

	/**
	 * The class name is resolved within this app's package; its "name" result extra is passed back
	 * to native.
	 */
	public void startActivity(String className) {
		Intent ViewIntent = new Intent();
		ViewIntent.setClassName(this, className);
		this.startActivityForResult(ViewIntent, HANDLER_START_ACTIVITY);
	}

	public static void callJavaMessage(String jsonArgs) {
		Message m = new Message();
		m.what = HANDLER_CALL_JAVA;
		m.obj = jsonArgs;
		H5runtimeActivity.handler.sendMessage(m);
	}

	/**
	 * Hands the update description and the resource root to UpdateApkUtility, which performs the
	 * check.
	 */
	public void checkNeedToUpdateClient(JSONObject obj){
		UpdateApkUtility updateApkUtility = new UpdateApkUtility(this, this.gameResRoot, obj);
		updateApkUtility.check();
	}
	/**
	 * Dispatches a JSON request, parsed by ParameterObject into class, method and args. Methods
	 * are cached under "class_method", so class "a.B" with method "m" uses key "a.B_m". On a miss
	 * they are resolved through Class.forName and stored. Exceptions are printed and swallowed,
	 * and no callback reaches native then.
	 */
	public void callJava(String jsonArgs) {
		if (!"".equals(jsonArgs)) {
			ParameterObject po = new ParameterObject(jsonArgs);
			try {
				if (po != null) {
					String clzName = po.getClassName();
					if (jsonArgs == null || jsonArgs == "")
						return;
					try {
						String methodName = po.getMethodName();
						// This one name is handled by the activity itself instead of by
						// reflection.
						if(methodName.equals("checkNeedToUpdateClient")){
							this.checkNeedToUpdateClient(po.getArgs());
						}
						else {
						String key = clzName + "_" + methodName;
						Method method = MethodCache.getMethod(key);
						if (method == null) {
							Class<?> clzObj = Class.forName(clzName);
							if (clzObj != null) {
								method = MethodCache
										.getMethod(clzObj, methodName);
								MethodCache.addMethod(key, method);
							}
						}

						// The method is invoked statically with a null receiver. A method with
						// parameters receives the single args value however many it declares.
						if (method != null) {
							Object result = null;
							if (method.getParameterTypes().length > 0) {
								result = method.invoke(null, po.getArgs());
							} else {
								result = method.invoke(null);
							}

							// Only a non-null result is reported, as its toString, on the GL
							// thread.
							if (result != null) {
								final Object o = result;
								glView.queueEvent(new Runnable() {
									@Override
									public void run() {
										nativeOnCallJavaCallback(o
												.toString());
									}
								});
							}
						}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the screen on, dimmed, and wakes it on acquire; onPause releases the lock and onResume
	 * takes it again.
	 */
	private void initScreenLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "SimpleTimer");
		wakeLock.acquire();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK triggers the browser and start-activity callbacks; for the install
		// request only a cancel is acted on.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case HANDLER_OPEN_BROWSER: {
				// call back
				glView.queueEvent(new Runnable() {
					@Override
					public void run() {
						nativeOnOpenBrowserCallback();
					}
				});
			}
				break;
			case HANDLER_START_ACTIVITY: {
				// The started activity is expected to return a non-null intent carrying a "name"
				// extra.
				final String result = data.getStringExtra("name");
				// call back
				glView.queueEvent(new Runnable() {
					@Override
					public void run() {
						nativeOnStartActivityCallback(result);
					}
				});
			}
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case INSTALL_APK_REQUEST:
				this.nativeExit();
				break;
			}
		}
	}

	/**
	 * Clears and refills the field, switches it to single-line text and opens the soft keyboard.
	 * The entered text comes back through onEditorAction.
	 */
	public void showEditText(String text) {
		editText.setVisibility(EditText.VISIBLE);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.getEditableText().clear();
		editText.getEditableText().append(text);
		editText.setImeOptions(EditorInfo.IME_ACTION_GO);
		editText.setSingleLine(true);
		editText.setImeActionLabel("确定", EditorInfo.IME_ACTION_DONE);
		editText.requestFocus();

		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.showSoftInput(editText, 0);
	}

	public static void showEditTextMessage(String text) {
		Message m = new Message();
		m.what = HANDLER_SHOW_EDITTEXT;
		m.obj = text;
		H5runtimeActivity.handler.sendMessage(m);
	}

	public static void downloadResMessage(String urls) {
		Message m = new Message();
		m.what = HANDLER_DOWNLOAD_RES;
		m.obj = urls;
		H5runtimeActivity.handler.sendMessage(m);
	}

	public static void javaScriptErrorMessage(String errorMsg) {
		Message m = new Message();
		m.what = HANDLER_JSERROR_MESSAGE;
		m.obj = errorMsg;
		H5runtimeActivity.handler.sendMessage(m);
	}

	/**
	 * Notification id 0 is reused, so each error replaces the previous one, and
	 * FLAG_UPDATE_CURRENT refreshes the extras with the full list. The third error, for example,
	 * shows a count of 3.
	 */
	public void sendJavaScriptErrorNotification(String errorMsg) {
		errorMsgs.add(errorMsg);
		intent = new Intent(this, H5ErrorActivity.class);
		intent.putExtra("errorMsgs", this.errorMsgs);
		pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = "JavaScript错误";
		notification.defaults |= Notification.DEFAULT_SOUND; // 声音
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(this, // 上下文
				"JavaScript错误", // 标题
				" 错误数: " + errorMsgs.size() + " 内容: " + errorMsg, // 内容
				pendingIntent); // 意图
		nm.notify(0, notification); // 发送通知
	}

	/**
	 * Expects JSON such as {"urls":[{"url":...}]}. Archives are fetched one after another into the
	 * same temporary zip, unpacked into the resource root and deleted. A failed download stops the
	 * loop, yet HANDLER_DOWNLOADED_RES is sent in every case, so the dialog closes and native is
	 * notified even after a partial update.
	 */
	public void downloadRes(final String urls) {
		showProgressDialog("更新游戏资源中，请稍候...");
		Thread t = new Thread() {
			public void run() {
				try {

					JSONObject jsonObj = new JSONObject(urls);
					JSONArray jsonArray = jsonObj.getJSONArray("urls");
					int unCompressCount = 0;
					int totalCount = jsonArray.length();
					for (int i = 0; i < totalCount; i++) {
						String url = jsonArray.getJSONObject(i).getString(
								"url");
						if (!H5runtimeActivity.this.downloadResource(url,
								H5runtimeActivity.this.gameUpdateResPath,
								totalCount, unCompressCount)) {
							break;
						}
						ZipUtility
								.UnZipFolder(
										H5runtimeActivity.this.gameUpdateResPath,
										H5runtimeActivity.this.gameResRoot, null);
						unCompressCount++;
						File file = new File(
								H5runtimeActivity.this.gameUpdateResPath);
						file.delete();
					}
					H5runtimeActivity.handler
							.sendEmptyMessage(HANDLER_DOWNLOADED_RES);
				} catch (Exception e) {
					e.printStackTrace();
					H5runtimeActivity.handler
							.sendEmptyMessage(HANDLER_DOWNLOADED_RES);
				}
			}
		};
		t.start();
	}

	/**
	 * Ends the whole process at once, without finishing the activity or running onDestroy.
	 */
	public static void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Stores the name, looks up the installed APK path and passes it to native; if the package
	 * cannot be found a RuntimeException aborts startup.
	 */
	protected void setPackageName(String packageName) {
		this.packageName = packageName;
		final PackageManager packageManager = getApplication()
				.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (final NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		String path = applicationInfo.sourceDir;
		Log.w("apk path", path);
		H5runtimeActivity.nativeSetPaths(path);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back is consumed and asks for confirmation; only the positive button calls nativeExit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.title)).setMessage(
					getResources().getString(R.string.message)).setPositiveButton(
					getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							H5runtimeActivity.this.nativeExit();
						}
					}).setNegativeButton(getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			alertDialog.show();

			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * On the first run the stored default "-1" never matches, so the bundled resources are
	 * unpacked.
	 */
	private boolean isNewVersion() {
		String currentVersion = getCurrentVersoin();
		String oldVersion = getVersionState();
		return !currentVersion.equals(oldVersion);
	}

	public String getVersionState() {
		SharedPreferences configs = getSharedPreferences(VERSION_CONFIG,
				Activity.MODE_PRIVATE);
		return configs.getString("versionState", "-1");
	}

	/**
	 * Joins the numeric versionCode with the apkVersion string, for example 12 and "1.3" give
	 * "12_1.3". The result is empty if the package lookup fails.
	 */
	public String getCurrentVersoin() {
		String versionCode = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionCode = pinfo.versionCode + "_"
					+ getResources().getString(R.string.apkVersion);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public void saveVersionState(String versionCode) {
		SharedPreferences configs = getSharedPreferences(VERSION_CONFIG,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = configs.edit();
		editor.putString("versionState", versionCode);
		// commit writes synchronously, so the stamp is on disk before init runs.
		editor.commit();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any of these IME actions ends editing: the field is hidden and its text is sent to
		// native on the GL thread.
		if (actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_SEND
				|| actionId == EditorInfo.IME_ACTION_NEXT
				|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
			editText.setInputType(InputType.TYPE_NULL);
			editText.setVisibility(EditText.INVISIBLE);

			// Read into a final local so the GL-thread runnable gets a fixed copy of the text.
			final String content = editText.getText().toString();
			glView.queueEvent(new Runnable() {
				@Override
				public void run() {
					nativeSetText(content);
				}
			});

			return true;
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onPause() {
		super.onPause();
		// glView is null when init has not run, as after a missing-storage exit.
		if (glView != null)
			glView.onPause();
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The game is forced into landscape on every resume.
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if (glView != null)
			glView.onResume();
		if (wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();

		if (glView != null)
			glView.ActivityDestroyed();
	}

	/**
	 * Not cancelable, so confirming the dialog is the only way out, and it finishes the activity.
	 */
	private void initFailed() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.title)).setMessage(
				getResources().getString(R.string.init_failed)).setPositiveButton(
				getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						H5runtimeActivity.this.finish();
					}
				}).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	private void showNoSdCardMsg() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.title)).setMessage(
				getResources().getString(R.string.no_sdcard_message)).setPositiveButton(
				getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						H5runtimeActivity.this.finish();
					}
				}).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	private boolean hasUpgradeRes() {
		// True when a downloaded update archive is still on disk at the temporary path.
		File file = new File(this.gameUpdateResPath);
		return file.exists();
	}

	/**
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows the progress dialog first so UnZipResThread's handler messages have a dialog and
	 * progress bar to update.
	 */
	private void startToUnZipRes(String message) {
		showProgressDialog(message);
		UnZipResThread ct = new UnZipResThread();
		ct.start();
	}

	/**
	 * Rechecks storage, then unpacks assets/game.zip into the resource root, passing the shared
	 * handler to ZipUtility. It posts COPY_FINISHED on success, or COPY_FAILED when storage is
	 * missing or an exception is thrown.
	 */
	private class UnZipResThread extends Thread {
		@Override
		public void run() {
			try {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					InputStream is = H5runtimeActivity.this.getAssets().open(
							"game.zip");
					ZipUtility.UnZipFolder(is, H5runtimeActivity.this.gameResRoot,
							H5runtimeActivity.handler);
					H5runtimeActivity.handler
							.sendEmptyMessage(HANDLER_COPY_FINISHED);
				} else {
					H5runtimeActivity.handler
							.sendEmptyMessage(HANDLER_COPY_FAILED);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				H5runtimeActivity.handler.sendEmptyMessage(HANDLER_COPY_FAILED);
			}
		}
	}

	/**
	 * Replaces progressDialog with a non-cancelable AlertDialog built around the inflated
	 * progressbar layout. progressBar must be set here before the handler reports progress.
	 */
	private void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("信息提示");
		builder.setMessage(message);
		View v = LayoutInflater.from(H5runtimeActivity.this).inflate(
				R.layout.progressbar, null);
		progressBar = v.findViewById(R.id.update_progress);
		builder.setView(v);
		progressDialog = builder.create();
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void showProgressMessage(String msg) {
		// Shows an indeterminate, non-cancelable spinner held in the field p.
		p = new ProgressDialog(H5runtimeActivity.this);
		p.setCancelable(false);
		p.setMessage(msg);
		p.setIndeterminate(true);
		p.show();
	}

	/**
	 * Progress mixes finished archives and bytes of the current one. With totalCount 4 and
	 * unCompressCount 1, per is 25; after 500 of 1000 bytes, 500*100/1000/4 adds 12, giving 37. An
	 * unknown length of -1 adds nothing, and the long cast keeps the multiplication from
	 * overflowing int. Any exception returns false.
	 */
	private boolean downloadResource(String realUrl, String destFilePath,
			int totalCount, int unCompressCount) {

		try {
			URL url = new URL(realUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			InputStream in = conn.getInputStream();
			int fileSize = conn.getContentLength();
			int downLoadFileSize = 0;

			int per = (int) ((float) unCompressCount / totalCount * 100);
			File destFile = new File(destFilePath);
			// The same temporary path is reused for every archive, so a previous file is removed
			// first.
			if (destFile.exists()) {
				destFile.delete();
			}
			FileOutputStream out = new FileOutputStream(destFilePath);
			byte[] b = new byte[BUFF_LENGTH];
			int numread;
			while ((numread = in.read(b)) != -1) {
				out.write(b, 0, numread);
				downLoadFileSize += numread;
				int totalPer = per + (fileSize > 0 ? (int) ((long) downLoadFileSize
						* 100 / fileSize / totalCount) : 0);
				Message msg = new Message();
				msg.what = H5runtimeActivity.HANDLER_DOWNLOAD_PROGRESS;
				msg.obj = totalPer;
				H5runtimeActivity.handler.sendMessage(msg);
			}
			out.close();
			in.close();
			conn.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	private boolean hasNewAPK(String newAPKPath) {
		// Opens the system package installer on the file, with INSTALL_APK_REQUEST as the request
		// code.
		if (isValidApkFile(newAPKPath)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + newAPKPath),
					"application/vnd.android.package-archive");
			this.startActivityForResult(intent, INSTALL_APK_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Valid means the file exists, ends in ".apk" and parses with a versionName different from
	 * this build's apkVersion string. A file that cannot be parsed is deleted; one with the same
	 * version is kept but ignored.
	 */
	public boolean isValidApkFile(String apkPath) {
		boolean result = false;
		File apkFile = new File(apkPath);
		if (!apkFile.exists() || !apkPath.toLowerCase().endsWith(".apk")) {
			return result;
		}
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);
		String currentVersion = getResources().getString(R.string.apkVersion);
		if (packageInfo != null) {
			if (!packageInfo.versionName.equals(currentVersion)) {
				result = true;
			}
		} else {
			apkFile.delete();
		}
		return result;
	}

	/**
	 * Implemented in the h5accelerator library loaded by the static block below.
	 */
	private native void NetInit();

	public static native void nativeExit();

	private static native void nativeSetPaths(String s);

	private static native void nativeSetGameResPaths(String s);

	private static native void nativeOnOpenBrowserCallback();

	private static native void nativeOnDownloadedResCallback();

	private static native void nativeOnStartActivityCallback(String name);

	private static native void nativeOnCallJavaCallback(String result);

	private static native void nativeSetText(String text);

	static {
		// Runs when the class is initialized, so the library is present before any native method
		// is called.
		System.loadLibrary("h5accelerator");
	}
}
