package com.ucweb.h5runtime;

import android.content.Context;
import android.os.Message;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Posts the crash log left in the app's files folder, if any, as a script error message, then
 * deletes it.
 */
public class ErrorReporter {
	private static final String CRASH_LOG = "crash.log";
	private Context context;

	public ErrorReporter(Context context) {
		this.context = context;
	}

	public void checkAndPostCrashLog() {
		File log = new File(context.getFilesDir(), CRASH_LOG);
		if (!log.exists()) {
			return;
		}
		try {
			byte[] text = new byte[(int) log.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(log));
			in.readFully(text);
			in.close();
			Message m = new Message();
			m.what = H5runtimeActivity.HANDLER_JSERROR_MESSAGE;
			m.obj = new String(text, "UTF-8");
			H5runtimeActivity.handler.sendMessage(m);
			log.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
