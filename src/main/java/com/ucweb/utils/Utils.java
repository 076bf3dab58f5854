package com.ucweb.utils;

import android.content.Context;

public class Utils {
	public static Context context;
    // true为测试模式，false为正式模式
	public static boolean isDev = false;

	/**
	 * JsStaticVar uses TEST_SERVERID while isDev is true, and SERVERID otherwise.
	 */
	public static int TEST_CPID = 1;
	public static int TEST_GAMEID = 78;
	public static int TEST_SERVERID = 82;
	public static int CPID = 658;
	public static int GAMEID = 500029;
	public static int SERVERID = 1347;
}
