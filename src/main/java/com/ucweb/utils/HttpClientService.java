package com.ucweb.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ucweb.h5runtime.HttpClientWrapper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Posts to the game's servers through the shared HttpClientWrapper, over the carrier's proxy on a
 * cmwap or uniwap network.
 */
public class HttpClientService {
	private static HttpClientService instance = new HttpClientService();

	public static HttpClientService getInstance() {
		return instance;
	}

	/**
	 * Returns the body of a 200 answer as UTF-8 text, and "" for any other answer or error.
	 */
	public String doSimplePost(String url) {
		try {
			// The first getHttpClient creates the wrapper that getInstance returns.
			HttpClientWrapper.getHttpClient();
			HttpClientWrapper.getInstance().setUseProxy(isWapNetwork());
			HttpResponse response = HttpClientWrapper.getHttpClient().execute(
					new HttpPost(url));
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return body;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private boolean isWapNetwork() {
		ConnectivityManager cm = (ConnectivityManager) Utils.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE
				|| info.getExtraInfo() == null) {
			return false;
		}
		String apn = info.getExtraInfo().toLowerCase();
		return apn.contains(HttpClientWrapper.CMWAP)
				|| apn.contains(HttpClientWrapper.UNIWAP);
	}
}
