/*
 * Robolectric tests of H5runtimeActivity and the screens and helpers it drives, checked mostly
 * through the engine log, which holds one line per native call. Most tests start the game with
 * startGame, send one of the activity's static message calls as the engine would, run the main
 * looper with idle and then runQueued, since engine callbacks wait in the GL view's queue, before
 * reading the log. Others cover start failures, the browser, resource packs fetched from a local
 * HTTP server, script error notifications, touches, pause and resume, audio and network reporting.
 */
package com.ucweb.h5runtime;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.ucweb.h5runtime.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.uc.h5.tianjie.R;
import com.ucweb.game.RechargeActivity;
import com.ucweb.h5runtime.utility.MethodCache;
import com.ucweb.h5runtime.utility.ZipUtility;
import com.ucweb.stubs.StatusServer;
import com.ucweb.utils.JsStaticVar;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class H5runtimeActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The last AlertDialog that Robolectric saw shown, or null if none was.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(int button) {
		dialog().getButton(button).performClick();
		// The idle runs what the click posted, such as a finish or an engine call.
		idle();
	}

	@Test
	public void firstStartUnzipsTheGameAndStartsTheEngine() throws Exception {
		H5runtimeActivity game = startGame().get();
		// The game is unzipped into Games/ under the app's external files folder, the same path
		// later passed to nativeSetGameResPaths.
		String root = game.getExternalFilesDir(null) + "/Games/";
		assertTrue(new File(root, "index.html").isFile());
		// This is the version state stored once the first start has unzipped the game.
		assertEquals("1_1.0.0", game.getVersionState());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The paths reach the engine before NetInit, in this order.
		assertEquals("nativeSetGameResPaths(" + root + ")\nnativeSetPaths("
				+ game.getApplicationInfo().sourceDir + ")\nNetInit()\n", engineLog());
		assertTrue(gameLayout(game).getChildAt(0) instanceof H5GLSurfaceView);
		// The edit box, the layout's second child, stays hidden until the engine asks for it.
		assertEquals(View.INVISIBLE, gameLayout(game).getChildAt(1).getVisibility());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void laterStartSkipsTheUnzip() throws Exception {
		// Storing the version state that a first start would leave makes the activity treat the
		// game as unzipped, so no index.html appears and no dialog is shown.
		RuntimeEnvironment.getApplication().getSharedPreferences(H5runtimeActivity.VERSION_CONFIG, 0)
				.edit().putString("versionState", "1_1.0.0").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		H5runtimeActivity game = Robolectric.buildActivity(H5runtimeActivity.class).setup().get();
		assertTrue(engineLog().endsWith("NetInit()\n"));
		assertFalse(new File(game.getExternalFilesDir(null), "Games/index.html").exists());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void startFailuresShowTheirDialogsWhoseButtonFinishes() throws Exception {
		// Storage is not set mounted here, so the no-sdcard dialog is shown.
		H5runtimeActivity game = Robolectric.buildActivity(H5runtimeActivity.class).setup().get();
		assertEquals(game.getString(R.string.no_sdcard_message), shadowOf(dialog()).getMessage());
		click(BUTTON_POSITIVE);
		assertTrue(game.isFinishing());

		// A file where the game folder belongs keeps game.zip from being unzipped.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With a file where the Games folder belongs, unzipping fails; the init_failed dialog
		// comes from another thread, hence waitFor, and NetInit is never called.
		new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Games").createNewFile();
		final H5runtimeActivity broken = Robolectric.buildActivity(H5runtimeActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return broken.getString(R.string.init_failed).equals(shadowOf(dialog()).getMessage());
			}
		});
		click(BUTTON_POSITIVE);
		assertTrue(broken.isFinishing());
		assertFalse(engineLog().contains("NetInit"));

		try {
			// Bytes that are not a zip give no entry, which UnZipFolder turns into an IOException.
			ZipUtility.UnZipFolder(new ByteArrayInputStream("no zip".getBytes()), tmp.getRoot().getPath(), null);
			fail("a broken zip must throw");
		} catch (IOException expected) {
		}
	}

	@Test
	public void backKeyAsksAndYesExits() throws Exception {
		H5runtimeActivity game = startGame().get();
		// A true return means the back key was taken; a yes/no dialog asks before exiting, and yes
		// makes the engine exit.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(game.getString(R.string.title), shadowOf(dialog()).getTitle());
		assertEquals(game.getString(R.string.message), shadowOf(dialog()).getMessage());
		assertEquals(game.getString(R.string.no), dialog().getButton(BUTTON_NEGATIVE).getText());
		assertEquals(game.getString(R.string.yes), dialog().getButton(BUTTON_POSITIVE).getText());
		click(BUTTON_POSITIVE);
		assertTrue(engineLog().endsWith("nativeExit()\n"));
	}

	@Test
	public void engineShowsAMessageBox() throws Exception {
		startGame();
		// The message is posted to the UI thread, so the dialog only exists after idle.
		H5runtimeActivity.showMessageBox("公告", "今晚维护");
		idle();
		assertEquals("公告", shadowOf(dialog()).getTitle());
		assertEquals("今晚维护", shadowOf(dialog()).getMessage());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void browserLoadsWebPagesDialsAndClosesBackToTheEngine() throws Exception {
		H5runtimeActivity game = startGame().get();
		H5runtimeActivity.openBrowserMessage("http://127.0.0.1/news");
		idle();
		// Building the browser from the intent that the game started gives it the url extra.
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		H5BrowserActivity browser = Robolectric.buildActivity(H5BrowserActivity.class, started.intent)
				.setup().get();
		ShadowWebView web = shadowOf(browser.wv);
		assertEquals("http://127.0.0.1/news", web.getLastLoadedUrl());
		WebViewClient client = web.getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(browser.wv, "tel:10086"));
		assertEquals(Uri.parse("tel:10086"), shadowOf(browser).getNextStartedActivity().getData());
		client.shouldOverrideUrlLoading(browser.wv, "wtai://wp/mc;10010");
		assertEquals(Uri.parse("tel:10010"), shadowOf(browser).getNextStartedActivity().getData());
		client.shouldOverrideUrlLoading(browser.wv, "https://127.0.0.1/more");
		assertEquals("https://127.0.0.1/more", web.getLastLoadedUrl());

		// 1111 is the title bar's view id; its first child goes back while the WebView can, and
		// its second closes the browser with RESULT_OK.
		ViewGroup titleBar = (ViewGroup) browser.findViewById(1111);
		web.setCanGoBack(true);
		titleBar.getChildAt(0).performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(browser.isFinishing());
		titleBar.getChildAt(1).performClick();
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// Robolectric does not deliver results by itself, so receiveResult hands it to the game,
		// whose engine callback then waits in the GL queue.
		shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, null);
		runQueued(game);
		assertTrue(engineLog().endsWith("nativeOnOpenBrowserCallback()\n"));

		H5BrowserActivity other = Robolectric.buildActivity(H5BrowserActivity.class,
				new Intent().putExtra("url", "ftp://127.0.0.1/file")).setup().get();
		// An ftp url is not loaded at all, and the back key still finishes with RESULT_OK.
		assertNull(shadowOf(other.wv).getLastLoadedUrl());
		assertTrue(other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(other.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
	}

	@Test
	public void startedActivityHandsItsNameToTheEngine() throws Exception {
		H5runtimeActivity game = startGame().get();
		// With no payment info, RechargeActivity returns "back", which the engine gets as the
		// callback's argument.
		JsStaticVar.paymentInfo = null;
		H5runtimeActivity.startActivityMessage(RechargeActivity.class.getName());
		runStarted(game, RechargeActivity.class);
		assertTrue(engineLog().endsWith("nativeOnStartActivityCallback(back)\n"));
	}

	/**
	 * Builds a callJava request for a static method of JsStaticVar; the request is handled on the
	 * UI thread and its result callback is queued for the render thread, hence idle and then
	 * runQueued.
	 */
	private static String callJava(H5runtimeActivity game, String method, String args) throws Exception {
		H5runtimeActivity.callJavaMessage("{\"className\":\"com.ucweb.utils.JsStaticVar\",\"methodName\":\""
				+ method + "\",\"args\":" + args + "}");
		idle();
		runQueued(game);
		return engineLog();
	}

	@Test
	public void callJavaRunsTheNamedStaticMethodAndReturnsItsResult() throws Exception {
		H5runtimeActivity game = startGame().get();
		// The callback gets 0 when the args hold what the method needs and 1 when they lack it,
		// which leaves the old value; the method is cached under className_methodName once looked
		// up.
		assertTrue(callJava(game, "setVersionid", "{\"sid\":\"2.0.1\"}").endsWith("nativeOnCallJavaCallback(0)\n"));
		assertEquals("2.0.1", JsStaticVar.versionId);
		assertNotNull(MethodCache.getMethod("com.ucweb.utils.JsStaticVar_setVersionid"));
		assertTrue(callJava(game, "setVersionid", "{}").endsWith("nativeOnCallJavaCallback(1)\n"));
		assertEquals("2.0.1", JsStaticVar.versionId);

		assertTrue(callJava(game, "setPayMentInfo", "{\"price\":\"6\",\"goodId\":\"g1\"}")
				.endsWith("nativeOnCallJavaCallback(0)\n"));
		assertNotNull(JsStaticVar.paymentInfo);
		assertTrue(callJava(game, "setPayMentInfo", "{\"goodId\":\"g1\"}").endsWith("nativeOnCallJavaCallback(1)\n"));

		String before = engineLog();
		// An empty request, one that is not JSON and one naming an unknown class each give no
		// callback, so the log stays the same.
		H5runtimeActivity.callJavaMessage("");
		H5runtimeActivity.callJavaMessage("no json");
		H5runtimeActivity.callJavaMessage("{\"className\":\"no.SuchClass\",\"methodName\":\"run\",\"args\":{}}");
		idle();
		runQueued(game);
		assertEquals(before, engineLog());
	}

	@Test
	public void editBoxShowsTheTextAndSendsItOnTheImeAction() throws Exception {
		H5runtimeActivity game = startGame().get();
		H5runtimeActivity.showEditTextMessage("勇者");
		idle();
		EditText edit = (EditText) gameLayout(game).getChildAt(1);
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("勇者", edit.getText().toString());
		edit.getEditableText().append("2");
		// The IME done action hides the box and queues nativeSetText with the whole text, the
		// shown text plus the typed "2".
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(View.INVISIBLE, edit.getVisibility());
		runQueued(game);
		assertTrue(engineLog().endsWith("nativeSetText(勇者2)\n"));
	}

	/** Asks for the pack at url, as the engine does, and waits until the download is over. */
	private static void downloadPack(String url) throws Exception {
		// The request lists packs under "urls", here only one; the progress dialog closing marks
		// the end of the download, failed or not.
		H5runtimeActivity.downloadResMessage("{\"urls\":[{\"url\":\"" + url + "\"}]}");
		idle();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	@Test
	public void resourcePacksAreDownloadedUnzippedAndDeleted() throws Exception {
		H5runtimeActivity game = startGame().get();
		// A pack with a single entry, maps/town.json, written to the folder the local server
		// serves from.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp.newFile("pack.zip")));
		zip.putNextEntry(new ZipEntry("maps/town.json"));
		zip.write("{}".getBytes());
		zip.close();
		String root = game.getExternalFilesDir(null) + "/Games/";

		// A transfer that breaks off, here after the pack's bytes, leaves the pack unzipped.
		final byte[] pack = Files.readAllBytes(new File(tmp.getRoot(), "pack.zip").toPath());
		// A loopback socket that gives one raw HTTP answer, so the transfer can be cut short on
		// purpose.
		final ServerSocket broken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try (Socket socket = broken.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Reads the request headers up to the blank line that ends them.
					while (!request.readLine().isEmpty()) {
					}
					OutputStream out = socket.getOutputStream();
					// The chunk size announced is one byte more than is sent, and the socket then
					// closes, so the body breaks off; a 150-byte pack is announced as 97, which is
					// 151.
					out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
							+ Integer.toHexString(pack.length + 1) + "\r\n").getBytes());
					out.write(pack);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		downloadPack("http://127.0.0.1:" + broken.getLocalPort() + "/pack.zip");
		broken.close();
		// Nothing from the broken transfer is unzipped.
		assertFalse(new File(root, "maps/town.json").exists());

		HttpServer server = StatusServer.start(0, null, tmp.getRoot());
		try {
			downloadPack("http://127.0.0.1:" + server.getAddress().getPort() + "/pack.zip");
		} finally {
			server.stop(0);
		}
		assertTrue(new File(root, "maps/town.json").isFile());
		// The pack, saved as update.zip under the game root, is deleted after unzipping.
		assertFalse(new File(root, "update.zip").exists());
		runQueued(game);
		// The download callback waits in the GL queue until runQueued.
		assertTrue(engineLog().endsWith("nativeOnDownloadedResCallback()\n"));
	}

	@Test
	public void scriptErrorsAreCountedAndListed() throws Exception {
		H5runtimeActivity game = startGame().get();
		// After two errors, notification 0 counts them and its intent opens H5ErrorActivity, which
		// lists both joined with \r\n.
		H5runtimeActivity.javaScriptErrorMessage("a is undefined");
		H5runtimeActivity.javaScriptErrorMessage("b is undefined");
		idle();
		Notification notification = shadowOf(game.getSystemService(NotificationManager.class)).getNotification(0);
		assertTrue(shadowOf(notification).getContentText().toString().contains("错误数: 2"));
		// Without FLAG_UPDATE_CURRENT a device keeps the extras of the first error's intent.
		assertNotEquals(0, shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_UPDATE_CURRENT);
		Intent errors = shadowOf(notification.contentIntent).getSavedIntent();
		H5ErrorActivity list = Robolectric.buildActivity(H5ErrorActivity.class, errors).setup().get();
		assertEquals("a is undefined\r\nb is undefined\r\n",
				((TextView) list.findViewById(R.id.errorTextView)).getText().toString());
	}

	@Test
	public void engineEndsTheProcess() throws Exception {
		startGame();
		// After the posted message runs, the process has been killed.
		H5runtimeActivity.terminateProcessMessage();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * Turns x,y pairs into a MotionEvent where pointer i gets id i; touch(ACTION_MOVE, 11, 21, 31,
	 * 41.5f) gives pointer 0 at (11, 21) and pointer 1 at (31, 41.5).
	 */
	private static MotionEvent touch(int action, float... xy) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesPauseAndResumeReachTheEngine() throws Exception {
		ActivityController<H5runtimeActivity> controller = startGame();
		H5runtimeActivity game = controller.get();
		H5GLSurfaceView glView = (H5GLSurfaceView) gameLayout(game).getChildAt(0);
		// Shifting the index into the action's pointer-index bits makes POINTER_DOWN and
		// POINTER_UP refer to pointer index 1.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		glView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		glView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		glView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41.5f));
		glView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41.5f));
		glView.onTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		glView.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 2));
		String before = engineLog();
		// Touches are queued for the render thread, so nothing is logged until runQueued; downs
		// and ups pass the one pointer that acted, while moves and cancels pass every pointer's
		// ids and coordinates as arrays.
		runQueued(game);
		assertEquals("nativeTouchesBegin(0, 10, 20)\nnativeTouchesBegin(1, 30, 40)\n"
				+ "nativeTouchesMove([0, 1], [11, 31], [21, 41.5])\nnativeTouchesEnd(1, 31, 41.5)\n"
				+ "nativeTouchesEnd(0, 11, 21)\nnativeTouchesCancel([0], [1], [2])\n",
				engineLog().substring(before.length()));

		// The render thread, which has no surface here, takes the pause and the resume.
		controller.pause();
		// Pausing releases the wake lock.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The view runs as the render thread here; the pause and the resume reach the engine only
		// once that loop has run.
		Thread render = new Thread(glView);
		render.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return engineLog().endsWith("nativeOnPause()\n");
			}
		});
		controller.resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return engineLog().endsWith("nativeOnPause()\nnativeOnResume()\n");
			}
		});
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// ActivityDestroyed lets the render loop end, and join checks that the thread exits within
		// five seconds.
		glView.ActivityDestroyed();
		render.join(5000);
		assertFalse(render.isAlive());
	}

	@Test
	public void audioEventsReachTheEngineWithTheirId() throws Exception {
		startGame();
		MyAudioCallback audio = new MyAudioCallback();
		// The id set first tags each later event, the error's what and extra included; onError
		// returns false.
		audio.onSetAudioId(7);
		audio.onPrepared(null);
		audio.onCompletion(null);
		assertFalse(audio.onError(null, 1, -1004));
		assertTrue(engineLog().endsWith("OnMediaPrepared(7)\nOnMediaplayCompleted(7)\nonError(7, 1, -1004)\n"));
	}

	@Test
	public void networkKindIsReportedToTheEngine() throws Exception {
		H5runtimeActivity game = startGame().get();
		ConnectivityManager cm = game.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		// The answer is "0" with no network, "1`wifi" on wifi, "2`" and the lower-cased APN on
		// mobile, and for a wap APN "3`", the APN, "`" and the proxy host:port from the system
		// properties.
		assertEquals("0", game.getNetConnection());
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		assertEquals("1`wifi", game.getNetConnection());
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(mobile).setExtraInfo("CMNET");
		shadowOf(cm).setActiveNetworkInfo(mobile);
		assertEquals("2`cmnet", game.getNetConnection());
		shadowOf(mobile).setExtraInfo("cmwap");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8080");
		try {
			assertEquals("3`cmwap`127.0.0.1:8080", game.getNetConnection());
		} finally {
			// Clearing the properties keeps the proxy from reaching other tests.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
