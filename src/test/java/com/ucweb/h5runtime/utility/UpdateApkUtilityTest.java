/*
 * Tests the client update flow of H5runtimeActivity against a local StatusServer that serves files
 * from a temporary folder. The offer helper sends the activity the same checkNeedToUpdateClient
 * JSON message that the game sends, then reads back the dialog that appeared. The first test walks
 * from offer through download to install request, and then a forced offer whose download fails.
 * The second test seeds a saved version state and a waiting APK, so that the install is requested
 * during start-up and stale files are removed.
 */
package com.ucweb.h5runtime.utility;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.ucweb.h5runtime.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.uc.h5.tianjie.R;
import com.ucweb.h5runtime.H5runtimeActivity;
import com.ucweb.stubs.StatusServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkUtilityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the message by plain concatenation, so version and url must not contain quotes. It
	 * idles before reading the dialog so that the dialog is already built.
	 */
	private static AlertDialog offer(String version, String url, boolean force) throws Exception {
		H5runtimeActivity.callJavaMessage("{\"methodName\":\"checkNeedToUpdateClient\",\"args\":{\"version\":\""
				+ version + "\",\"url\":\"" + url + "\",\"force\":" + force + "}}");
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerClientIsOfferedDownloadedAndInstalled() throws Exception {
		final H5runtimeActivity game = startGame().get();
		FileOutputStream out = new FileOutputStream(tmp.newFile("client.apk"));
		out.write("apk".getBytes());
		out.close();
		// Port 0 picks a free port, and tmp's root is served, so base + "client.apk" answers with
		// the 3-byte file written above.
		HttpServer server = StatusServer.start(0, null, tmp.getRoot());
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Version 1.0.0 must leave no dialog showing, while 1.1.0 below must show one.
			assertFalse(offer("1.0.0", base + "client.apk", false).isShowing());

			AlertDialog optional = offer("1.1.0", base + "client.apk", false);
			assertEquals(game.getString(R.string.check), shadowOf(optional).getMessage());
			assertEquals(game.getString(R.string.next_remind), optional.getButton(BUTTON_NEGATIVE).getText());
			optional.getButton(BUTTON_POSITIVE).performClick();
			// The download finishes asynchronously, so the test polls until the install activity
			// has been started.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(game).peekNextStartedActivityForResult() != null;
				}
			});
			IntentForResult install = shadowOf(game).getNextStartedActivityForResult();
			assertEquals(H5runtimeActivity.INSTALL_APK_REQUEST, install.requestCode);
			File apk = new File(game.getExternalFilesDir(null), "Games/download/com.uc.h5.tianjie.apk");
			assertEquals(Uri.parse("file://" + apk.getPath()), install.intent.getData());
			// 3 is the byte count of "apk", which proves the served file was saved to the download
			// path.
			assertEquals(3, apk.length());

			// missing.apk does not exist under tmp, so the server answers 404 and the download
			// must fail with the down_failed toast.
			AlertDialog forced = offer("1.1.0", base + "missing.apk", true);
			assertEquals(game.getString(R.string.update_force_msg), shadowOf(forced).getMessage());
			assertEquals(View.GONE, forced.getButton(BUTTON_NEGATIVE).getVisibility());
			forced.getButton(BUTTON_POSITIVE).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return game.getString(R.string.down_failed).equals(ShadowToast.getTextOfLatestToast());
				}
			});
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void waitingNewerApkIsOfferedAtStartAndStaleOnesAreDeleted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A saved state of "1_1.0.0", together with the archive info of 1.1.0 below, marks the
		// waiting APK as installable at start-up.
		app.getSharedPreferences(H5runtimeActivity.VERSION_CONFIG, 0).edit()
				.putString("versionState", "1_1.0.0").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File apk = new File(app.getExternalFilesDir(null), "Games/download/com.uc.h5.tianjie.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		PackageInfo newer = new PackageInfo();
		newer.versionName = "1.1.0";
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), newer);

		H5runtimeActivity game = Robolectric.buildActivity(H5runtimeActivity.class).setup().get();
		// No dialog is clicked here; setup alone must request the install.
		IntentForResult install = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(H5runtimeActivity.INSTALL_APK_REQUEST, install.requestCode);
		assertEquals(Uri.parse("file://" + apk.getPath()), install.intent.getData());
		// Cancelling the forced install must shut the engine down.
		shadowOf(game).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
		assertTrue(engineLog().endsWith("nativeExit()\n"));

		File broken = new File(apk.getParentFile(), "broken.apk");
		broken.createNewFile();
		// broken.apk has no archive info registered, so it is judged invalid and deleted.
		assertFalse(game.isValidApkFile(broken.getPath()));
		assertFalse(broken.exists());

		// With the saved state cleared, the next start treats the waiting APK as stale and deletes
		// it.
		app.getSharedPreferences(H5runtimeActivity.VERSION_CONFIG, 0).edit().clear().commit();
		startGame();
		assertFalse(apk.exists());
	}
}
