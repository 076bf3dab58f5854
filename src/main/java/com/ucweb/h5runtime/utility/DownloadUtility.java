/*
 * Downloads a URL over HttpURLConnection into a local file. It returns true only when the whole
 * response body has been copied.
 */
package com.ucweb.h5runtime.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtility {

	private static final int BUFF_LENGTH = 8192;

	public static boolean downloadResource(String realUrl, String destFilePath) {
		boolean isSuccess = false;
		// The do-while(false) runs once, and any exception breaks out with isSuccess still false.
		do {
			try {
				URL url = new URL(realUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(60 * 1000);
				conn.setReadTimeout(60 * 1000);
				InputStream in = conn.getInputStream();
				File destFile = new File(destFilePath);
				// Any existing file at the destination is deleted before writing, so it is gone
				// even if the download then fails.
				if (destFile.exists()) {
					destFile.delete();
				}
				FileOutputStream out = new FileOutputStream(destFilePath);
				byte[] b = new byte[BUFF_LENGTH];
				int count;
				while ((count = in.read(b))>0) {
					out.write(b, 0, count);
				}
				out.close();
				in.close();
				conn.disconnect();
				isSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}

		} while (false);

		return isSuccess;

	}

}
