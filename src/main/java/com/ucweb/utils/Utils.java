/*
 * Static settings for the test/online switch, the status server addresses, and the test and online
 * CP, game and server ids.
 */
package com.ucweb.utils;

import android.content.Context;

public class Utils {
	public static Context context;
    // true为测试模式，false为正式模式
	public static boolean isDev = false;

	/**
	 * The status server addresses of CheckVersionActivity and CheckVersionActivityBak, in test
	 * mode and online; the client's version is appended.
	 */
	public static String STATUS_URL_DEV = "http://203.0.113.10:18061/ServerStatus/status/getClientVersion.do?fromWhere=01&version=";
	public static String STATUS_URL = "http://game-status.example:8090/ServerStatus/status/getClientVersion.do?fromWhere=01&version=";
	public static String STATUS_BAK_URL_DEV = "http://203.0.113.10:18045/ServerStatus/status/getClientVersion.do?fromWhere=01&version=";
	public static String STATUS_BAK_URL = "http://game-update.example:8090/ServerStatus/status/getClientVersion.do?fromWhere=01&version=";

	/**
	 * The TEST_ ids go with isDev true and the others with false. For example,
	 * JsStaticVar.setPayMentInfo gives an order server id 82 in test mode and 1347 online.
	 */
	public static int TEST_CPID = 1;
	public static int TEST_GAMEID = 78;
	public static int TEST_SERVERID = 82;
	public static int CPID = 658;
	public static int GAMEID = 500029;
	public static int SERVERID = 1347;
}
