/*
 * Lazily builds one process-wide holder of two Apache DefaultHttpClient instances: one direct, and
 * one routed through the system default HTTP proxy. Both clients use 15-second connect and read
 * timeouts, a 4096-byte socket buffer, TCP_NODELAY, a plain http scheme on port 80, a thread-safe
 * connection manager and one shared retry handler. getHttpClient creates the holder on its first
 * call and then returns one client or the other depending on the flag set through setUseProxy.
 * getInstance returns null until getHttpClient has run once.
 */
package com.ucweb.h5runtime;

import android.net.Proxy;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * HttpClient 单例类
 */
public class HttpClientWrapper {
	private DefaultHttpClient mHttpClient;
	private DefaultHttpClient mHttpClientProxy;
	private static final int DEFAULT_CONNECTION_TIMEOUT = 15000; // 15 seconds
	private static final int DEFAULT_SOCKET_TIMEOUT = 15000; // 15 seconds
	private static final int DEFAULT_PROXY_PORT = 80;
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 4096;
	/**
	 * Fallback used when Proxy.getDefaultHost gives null or an empty string, with port 80 when the
	 * default port is not positive.
	 */
	private static final String DEFAULT_PROXY_HOST = "127.0.0.1";
	/**
	 * Only stored and read; nothing here acts on it.
	 */
	private boolean mNetworkAvailable;
	private boolean mShouldUseProxy;

	private static HttpClientWrapper mInstance = null;
	private HttpRequestRetryHandler mRetryHandler; 

	// CMWAP network
	public static final String CMWAP = "cmwap";
	public static final String UNIWAP = "uniwap";

	private static void createHttpClientWrapper() {
		mInstance = new HttpClientWrapper();
		// Retries timeouts, missing responses and socket errors while executionCount is 5 or less.
		// With count 5 a retry is allowed; with 6 it stops, so a request runs at most six times.
		// Any other IOException is not retried.
		mInstance.mRetryHandler = new HttpRequestRetryHandler() {
			@Override
			public boolean retryRequest(IOException exception, int executionCount,
					HttpContext context) {

				if (executionCount > 5) {
					return false;
				}
				return exception instanceof SocketTimeoutException
						|| exception instanceof ConnectTimeoutException
						|| exception instanceof NoHttpResponseException
						|| exception instanceof SocketException;
			}
		};

		// Runs after mInstance and the retry handler are set, because both builders write into
		// mInstance and attach that handler.
		createHttpClient();
		createHttpClientProxy();
	}

	private static void createHttpClientProxy() {
		HttpParams params = new BasicHttpParams();

		// These read the platform's default proxy settings, which give null and -1 when no proxy
		// is configured.
		String defaultProxyHost = Proxy.getDefaultHost();
		int defaultProxyPort = Proxy.getDefaultPort();

		if (defaultProxyHost == null || defaultProxyHost.length() == 0) {
			defaultProxyHost = DEFAULT_PROXY_HOST;
		}

		if (defaultProxyPort <= 0) {
			defaultProxyPort = DEFAULT_PROXY_PORT;
		}

		// Set proxy for client
		HttpHost proxy = new HttpHost(defaultProxyHost, defaultProxyPort);
		// DEFAULT_PROXY routes every request made by this client through the chosen proxy host.
		params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		HttpConnectionParams.setConnectionTimeout(params,
				DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params,
				DEFAULT_SOCKET_BUFFER_SIZE);
		HttpConnectionParams.setTcpNoDelay(params, true);

		HttpParams mangrParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(mangrParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(mangrParams, "utf-8");
		HttpProtocolParams.setUseExpectContinue(mangrParams, true);

		SchemeRegistry mangSchemeReg = new SchemeRegistry();
		mangSchemeReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		ClientConnectionManager mgr = new ThreadSafeClientConnManager(
				mangrParams, mangSchemeReg);

		mInstance.mHttpClientProxy = new DefaultHttpClient(mgr, params);
		mInstance.mHttpClientProxy.setHttpRequestRetryHandler(mInstance.mRetryHandler);
	}

	/**
	 * Same settings as createHttpClientProxy, but without the proxy route.
	 */
	private static void createHttpClient() {

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params,
				DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params,
				DEFAULT_SOCKET_BUFFER_SIZE);
		HttpConnectionParams.setTcpNoDelay(params, true);

		HttpParams mangrParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(mangrParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(mangrParams, "utf-8");
		HttpProtocolParams.setUseExpectContinue(mangrParams, true);

		SchemeRegistry mangSchemeReg = new SchemeRegistry();
		mangSchemeReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		ClientConnectionManager mgr = new ThreadSafeClientConnManager(
				mangrParams, mangSchemeReg);

		mInstance.mHttpClient = new DefaultHttpClient(mgr, params);
		 mInstance.mHttpClient.setHttpRequestRetryHandler(mInstance.mRetryHandler);

	}

	private HttpClientWrapper() {
	}

	/**
	 * Class-level synchronization makes sure only one holder is created even when threads race on
	 * the first call.
	 */
	public static synchronized DefaultHttpClient getHttpClient() {
		if (mInstance == null) {
			createHttpClientWrapper();
		}
		// mShouldUseProxy starts false, so the direct client is returned until setUseProxy(true)
		// is called.
		return mInstance.shouldUseProxy() ? mInstance.mHttpClientProxy
				: mInstance.mHttpClient;
	}

	public static HttpClientWrapper getInstance() {
		return mInstance;
	}

	public synchronized void setNetworkAvailability(boolean available) {
		mNetworkAvailable = available;
	}

	public synchronized void setUseProxy(boolean useProxy) {
		mShouldUseProxy = useProxy;
	}

	public synchronized boolean shouldUseProxy() {
		return mShouldUseProxy;
	}

	public synchronized boolean isNetworkAvailable() {
		return mNetworkAvailable;
	}

}
