package com.ucweb.h5runtime;

import static com.ucweb.h5runtime.GameHarness.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the program as the host does: the manifest's launcher activity with storage mounted,
 * through its first start; then prints what the engine stand-in received. The plain test run
 * leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return engineLog().contains("NetInit()");
			}
		});
		System.out.print(engineLog().replaceAll("(?m)^", "engine: "));
	}
}
