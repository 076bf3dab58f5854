/*
 * Holds the version id and the pending payment order as static state. Each setter fills its value
 * from a JSON object and returns 0 on success or 1 on failure.
 */
package com.ucweb.utils;

import cn.uc.gamesdk.info.PaymentInfo;

import org.json.JSONObject;

public class JsStaticVar {
	public static PaymentInfo paymentInfo;
	public static String  versionId="1.0.0.0";

	public static int setVersionid(JSONObject jsonObject){
		int ret = 1;
		try {
			String sid = jsonObject.getString("sid");
			versionId = sid;
			ret = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;	
	}
	
	public static int setPayMentInfo(JSONObject jsonObject){
		int ret = 1;
		// Each call replaces any earlier order, with the server id chosen by Utils.isDev. If price
		// or goodId is missing, or price is not numeric (for example "abc"), the order keeps only
		// some of its fields and the call returns 1.
		paymentInfo = null;
		paymentInfo = new PaymentInfo();
        if (Utils.isDev) 
        {
            paymentInfo.setServerId(Utils.TEST_SERVERID);
        }
        else
        {
        	paymentInfo.setServerId(Utils.SERVERID);
        }	
		try {
			String price = jsonObject.getString("price");
			String goodId = jsonObject.getString("goodId");
			paymentInfo.setAllowContinuousPay(true);
			paymentInfo.setCustomInfo(goodId);     //此处设置游戏自定义信息
			paymentInfo.setAmount(Float.parseFloat(price));
			ret = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;			
	}
}
