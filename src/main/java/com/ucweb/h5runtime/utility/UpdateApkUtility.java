/*
 * Reads an update offer from a JSON object and, when its version differs from the app's apkVersion
 * string, shows a dialog whose positive button starts the download. A forced offer has no negative
 * button and cannot be cancelled. download shows a spinner on the UI thread, fetches the APK on a
 * new thread into the download folder under gameResRoot, then goes back to the UI thread to hand
 * the file to the package installer or to show a failure toast.
 */
package com.ucweb.h5runtime.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.uc.h5.tianjie.R;
import com.ucweb.h5runtime.H5runtimeActivity;

import java.io.File;

import org.json.JSONObject;

/**
 * Offers the client update that the engine names: {"version": ..., "url": ..., "force": ...}.
 * The APK is saved where H5runtimeActivity looks for it at start.
 */
public class UpdateApkUtility {
	private Activity activity;
	private String gameResRoot;
	private String version;
	private String url;
	private boolean force;

	public UpdateApkUtility(Activity activity, String gameResRoot, JSONObject obj) {
		this.activity = activity;
		this.gameResRoot = gameResRoot;
		// A missing version becomes "", and a missing force becomes false, so a bare object gives
		// an optional offer.
		this.version = obj.optString("version");
		this.url = obj.optString("url");
		this.force = obj.optBoolean("force");
	}

	public void check() {
		// An equal version means the client is current, and no dialog is shown.
		if (version.equals(activity.getString(R.string.apkVersion))) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.title)
				.setMessage(force ? R.string.update_force_msg : R.string.check)
				.setPositiveButton(R.string.update_now,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								download();
							}
						});
		if (!force) {
			builder.setNegativeButton(R.string.next_remind, null);
		}
		// When forced, the dialog cannot be dismissed by back or by an outside tap, which leaves
		// update_now as the only way out.
		builder.setCancelable(!force).show();
	}

	private void download() {
		final ProgressDialog p = new ProgressDialog(activity);
		p.setMessage(activity.getString(R.string.updating));
		p.setIndeterminate(true);
		p.setCancelable(false);
		p.show();
		// gameResRoot is joined without a separator, so it has to end with "/".
		final String dir = gameResRoot + "download/";
		final String apkPath = dir + activity.getPackageName() + ".apk";
		new Thread() {
			public void run() {
				new File(dir).mkdirs();
				// The download blocks, so it runs on this thread; ok is final so that the UI
				// Runnable can read it.
				final boolean ok = DownloadUtility.downloadResource(url, apkPath);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						p.dismiss();
						if (ok) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse("file://" + apkPath),
									"application/vnd.android.package-archive");
							// The installer is started for result under INSTALL_APK_REQUEST, so
							// its answer comes back to the activity under that code.
							activity.startActivityForResult(intent,
									H5runtimeActivity.INSTALL_APK_REQUEST);
						} else {
							Toast.makeText(activity, R.string.down_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}
}
