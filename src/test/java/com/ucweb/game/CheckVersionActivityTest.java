/*
 * Robolectric tests of CheckVersionActivity and CheckVersionActivityBak against a local HTTP
 * status server on a free port. They cover the server's answer reaching the engine, the offline
 * dialog, a notice dialog, the retry dialog after each kind of failure, and the backup check's
 * loading indicator. Utils.STATUS_URL and STATUS_BAK_URL are static, so each address a test sets
 * is what every later check reads.
 */
package com.ucweb.game;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.ucweb.h5runtime.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.uc.h5.tianjie.R;
import com.ucweb.h5runtime.H5runtimeActivity;
import com.ucweb.stubs.StatusServer;
import com.ucweb.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionActivityTest {
	/**
	 * The engine log ends with this line once the status answer has been handed to the game
	 * through the start-activity callback.
	 */
	private static final String ANSWER = "nativeOnStartActivityCallback({\"errorCode\":\"0\",\"status\":\"0\"})\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;

	/**
	 * Starts the status server stand-in, which also serves busy.do, a page that isn't JSON; returns
	 * its status address up to the query.
	 */
	private String serve(String notice) throws Exception {
		Files.writeString(new File(tmp.getRoot(), "busy.do").toPath(), "<html>busy</html>");
		// Port 0 lets the system choose a free port, which getAddress then reports; the notice is
		// what the server answers with, and null is passed where no notice is wanted.
		server = StatusServer.start(0, notice, tmp.getRoot());
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ServerStatus/status/getClientVersion.do?";
	}

	@After
	public void stopServer() {
		// Every test calls serve, so server is set here; stop(0) frees the port at once.
		server.stop(0);
	}

	/** Runs what is queued, such as the last click, then waits for the dialog. */
	private static AlertDialog awaitDialog(final String title) throws Exception {
		idle();
		// One idle is not enough when the dialog is shown after a network answer from another
		// thread, so waitFor keeps idling until the latest dialog shows the wanted title.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog.isShowing() && title.equals(shadowOf(dialog).getTitle());
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void statusCheckReturnsTheServersAnswerToTheGame() throws Exception {
		Utils.STATUS_URL = serve(null) + "fromWhere=01&version=";
		H5runtimeActivity game = startGame().get();
		// The game starts the check for result; runStarted runs it until it finishes and passes
		// its result back to the game.
		H5runtimeActivity.startActivityMessage(CheckVersionActivity.class.getName());
		runStarted(game, CheckVersionActivity.class);
		assertTrue(engineLog().endsWith(ANSWER));
	}

	@Test
	public void statusCheckOffersSettingsNoticeAndRetry() throws Exception {
		H5runtimeActivity game = startGame().get();
		ConnectivityManager cm = game.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the activity sees no connection; the old network is kept so it
		// can be put back.
		shadowOf(cm).setActiveNetworkInfo(null);
		CheckVersionActivity offline = Robolectric.buildActivity(CheckVersionActivity.class).setup().get();
		// Per the asserts, the negative button on the offline dialog finishes the activity and
		// makes the engine exit.
		awaitDialog("网络连接").getButton(BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(offline.isFinishing());
		assertTrue(engineLog().endsWith("nativeExit()\n"));
		shadowOf(cm).setActiveNetworkInfo(network);

		// With a notice, the server's answer is shown in the announcement dialog, and its positive
		// button finishes the activity.
		Utils.STATUS_URL = serve("今晚维护") + "fromWhere=01&version=";
		CheckVersionActivity notice = Robolectric.buildActivity(CheckVersionActivity.class).setup().get();
		AlertDialog announcement = awaitDialog("游戏公告");
		assertEquals("今晚维护", shadowOf(announcement).getMessage());
		announcement.getButton(BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(notice.isFinishing());
		server.stop(0);

		// An error answer, no server at all, a 404 and a page that isn't JSON each offer a retry;
		// then the server answers.
		String status = serve(null);
		// This address lacks fromWhere=01, which gives the error answer listed first in the
		// comment above.
		Utils.STATUS_URL = status + "version=";
		CheckVersionActivity retry = Robolectric.buildActivity(CheckVersionActivity.class).setup().get();
		awaitDialog("连接失败").getButton(BUTTON_POSITIVE).performClick();
		server.stop(0);
		// A click's retry is queued on the main looper and only runs at the next idle in
		// awaitDialog, so the address set after the click is the one the retry uses; with the
		// server stopped, it finds none.
		Utils.STATUS_URL = status + "fromWhere=01&version=";
		awaitDialog("连接失败").getButton(BUTTON_POSITIVE).performClick();
		status = serve(null);
		// An unknown page on the running server gives the 404 case.
		Utils.STATUS_URL = status.replace("getClientVersion", "noSuchPage") + "fromWhere=01&version=";
		awaitDialog("连接失败").getButton(BUTTON_POSITIVE).performClick();
		// Replacing the whole path sends the request to busy.do, the HTML page that serve wrote.
		Utils.STATUS_URL = status.replace("ServerStatus/status/getClientVersion", "busy") + "fromWhere=01&version=";
		awaitDialog("连接失败").getButton(BUTTON_POSITIVE).performClick();
		// The last retry reaches the real status page, so the activity finishes.
		Utils.STATUS_URL = status + "fromWhere=01&version=";
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return retry.isFinishing();
			}
		});
		// The server's JSON comes back as the "name" extra of the result intent.
		assertEquals("{\"errorCode\":\"0\",\"status\":\"0\"}", shadowOf(retry).getResultIntent().getStringExtra("name"));
	}

	@Test
	public void backupStatusCheckShowsItsLoadingIndicatorAndReturnsTheAnswer() throws Exception {
		Utils.STATUS_BAK_URL = serve(null) + "fromWhere=01&version=";
		H5runtimeActivity game = startGame().get();
		H5runtimeActivity.startActivityMessage(CheckVersionActivityBak.class.getName());
		CheckVersionActivityBak bak = runStarted(game, CheckVersionActivityBak.class);
		// The indicator is still visible after the check has finished.
		assertEquals(View.VISIBLE, bak.findViewById(R.id.fullscreen_loading_indicator).getVisibility());
		assertTrue(engineLog().endsWith(ANSWER));
		// Pointing the backup address at busy.do makes the backup check show the same failure
		// dialog.
		Utils.STATUS_BAK_URL = Utils.STATUS_BAK_URL.replace("ServerStatus/status/getClientVersion", "busy");
		Robolectric.buildActivity(CheckVersionActivityBak.class).setup();
		awaitDialog("连接失败");
	}
}
