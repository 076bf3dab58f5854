/*
 * Plain stand-in for the platform's sign-in and billing SDK (cn.uc.gamesdk), which no registry
 * serves and which is not rebuilt here: only the members that the game calls.
 */
package cn.uc.gamesdk;

import android.content.Context;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.UUID;

/**
 * Shows no screens: each call answers its listener at once. A new initSDK ends the session. A payment answers unpaid (-500)
 * unless a test has set payAnswer; a test may set loginAnswer too.
 */
public class UCGameSDK {
	public static int payAnswer = -500;
	public static int loginAnswer = 0;

	private static UCGameSDK sdk = new UCGameSDK();
	private boolean initialized;
	private String sid;

	public static UCGameSDK defaultSDK() {
		return sdk;
	}

	/** The stand-in shows no screens, so the style changes nothing. */
	public void setUIStyle(UCUIStyle uiStyle) {
	}

	public void initSDK(Context context, UCLogLevel logLevel, boolean debugMode,
			GameParamInfo info, UCCallbackListener<String> listener) {
		sid = null;
		initialized = info.getCpId() != 0 && info.getGameId() != 0
				&& info.getServerId() != 0;
		listener.callback(initialized ? 0 : -100, initialized ? "" : "bad game parameters");
	}

	public void login(Context context, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		if (loginAnswer == 0) {
			sid = UUID.randomUUID().toString();
		}
		listener.callback(loginAnswer, loginAnswer == 0 ? sid : "");
	}

	public String getSid() {
		return sid;
	}

	public void enterUserCenter(Context context, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		listener.callback(!initialized ? -10 : sid == null ? -11 : 0, "");
	}

	public void pay(Context context, PaymentInfo info, UCCallbackListener<OrderInfo> listener) {
		listener.callback(payAnswer, payAnswer == 0 ? new OrderInfo() : null);
	}
}
