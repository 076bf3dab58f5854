/*
 * Extracts a zip archive, given as a path or as a stream, into a folder and can report progress to
 * a handler. The path overload opens the file and closes it even when extraction throws; the
 * stream overload leaves closing the stream to its caller.
 */
package com.ucweb.h5runtime.utility;

import android.os.Handler;
import android.os.Message;

import com.ucweb.h5runtime.H5runtimeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtility {

	private static final int BUFF_LENGTH = 8192;

	public static void UnZipFolder(String zipPath, String outPath, Handler handler)
			throws IOException {
		FileInputStream in = new FileInputStream(zipPath);
		try {
			UnZipFolder(in, outPath, handler);
		} finally {
			in.close();
		}
	}

	/**
	 * Extracts every entry under outPath. A handler gets a HANDLER_DOWNLOAD_PROGRESS message with
	 * the percent of the stream read after each entry. A stream that holds no entry throws.
	 */
	public static void UnZipFolder(InputStream in, String outPath, Handler handler)
			throws IOException {
		// The bytes available before reading count as the total, and progress compares them with
		// what is still available. For 200 bytes with 50 left after an entry, the message carries
		// (200 - 50) * 100 / 200 = 75. A total of 0 sends no messages.
		int total = in.available();
		ZipInputStream zip = new ZipInputStream(in);
		byte[] b = new byte[BUFF_LENGTH];
		int entries = 0;
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			entries++;
			File file = new File(outPath, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				int count;
				while ((count = zip.read(b)) > 0) {
					out.write(b, 0, count);
				}
				out.close();
			}
			if (handler != null && total > 0) {
				Message msg = new Message();
				msg.what = H5runtimeActivity.HANDLER_DOWNLOAD_PROGRESS;
				// The 100L makes the product a long, so it cannot overflow int for large archives.
				msg.obj = (int) ((total - in.available()) * 100L / total);
				handler.sendMessage(msg);
			}
		}
		// ZipInputStream finds no entry in bytes that are not a zip, so zero entries is how a bad
		// archive is caught; an empty archive throws as well.
		if (entries == 0) {
			throw new IOException("not a zip archive");
		}
	}
}
