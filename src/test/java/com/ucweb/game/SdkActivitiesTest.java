/*
 * Robolectric tests of the login, recharge and user-centre activities, whose SDK answers are
 * steered by UCGameSDK's static loginAnswer and payAnswer and whose init depends on Utils.CPID.
 * Each activity finishes with its result in the "name" extra of the result intent. restore puts
 * those statics back after every test so that one test's answers do not leak into the next.
 */
package com.ucweb.game;

import static com.ucweb.h5runtime.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.uc.gamesdk.UCGameSDK;

import com.ucweb.h5runtime.H5runtimeActivity;
import com.ucweb.utils.JsStaticVar;
import com.ucweb.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkActivitiesTest {
	/**
	 * Taken once when the class loads, before any test changes Utils.CPID.
	 */
	private static final int CPID = Utils.CPID;

	@After
	public void restore() {
		Utils.CPID = CPID;
		UCGameSDK.loginAnswer = 0;
		// These are the answers the tests start from: 0 lets login succeed and -500 makes payment
		// come back as "back".
		UCGameSDK.payAnswer = -500;
	}

	private static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	private static String result(Activity activity) {
		// The result intent is read only once the activity has finished.
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getResultIntent().getStringExtra("name");
	}

	@Test
	public void loginReturnsTheSessionIdToTheGame() throws Exception {
		H5runtimeActivity game = startGame().get();
		H5runtimeActivity.startActivityMessage(LoginActivity.class.getName());
		runStarted(game, LoginActivity.class);
		String sid = UCGameSDK.defaultSDK().getSid();
		assertFalse(sid.isEmpty());
		assertTrue(engineLog().endsWith("nativeOnStartActivityCallback(" + sid + ")\n"));
	}

	@Test
	public void loginQuitReturnsEmptyAndAFailedInitStays() {
		// A login answer of -600 finishes with an empty result; a CPID of 0 makes init fail, so
		// the activity stays open and shows a toast.
		UCGameSDK.loginAnswer = -600;
		assertEquals("", result(start(LoginActivity.class)));
		Utils.CPID = 0;
		assertFalse(start(LoginActivity.class).isFinishing());
		assertEquals("初始化失败,请稍后再试.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paymentReturnsBackUnlessPaid() throws Exception {
		JsStaticVar.setPayMentInfo(new JSONObject("{\"price\":\"6\",\"goodId\":\"g1\"}"));
		assertEquals("back", result(start(RechargeActivity.class)));
		UCGameSDK.payAnswer = 0;
		assertEquals("success", result(start(RechargeActivity.class)));
	}

	@Test
	public void userCentreNeedsInitAndLoginThenCloses() {
		Utils.CPID = 0;
		start(LoginActivity.class);
		// UserInfoActivity depends on what the last LoginActivity left: after a failed init it
		// stays open with one toast, after a quit login it stays open with another, and only after
		// a successful login does it finish with "".
		assertFalse(start(UserInfoActivity.class).isFinishing());
		assertEquals("游戏未初始化,请退出猴戏重试.", ShadowToast.getTextOfLatestToast());
		Utils.CPID = CPID;
		UCGameSDK.loginAnswer = -600;
		start(LoginActivity.class);
		assertFalse(start(UserInfoActivity.class).isFinishing());
		assertEquals("登陆信息过期,请重新登录后重试。", ShadowToast.getTextOfLatestToast());
		UCGameSDK.loginAnswer = 0;
		start(LoginActivity.class);
		assertEquals("", result(start(UserInfoActivity.class)));
	}
}
