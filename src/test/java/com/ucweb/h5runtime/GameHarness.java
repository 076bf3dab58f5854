package com.ucweb.h5runtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays the host's and the engine's part for the tests. */
public class GameHarness {

	/** Starts the launcher activity with storage mounted and lets its start finish. */
	public static ActivityController<H5runtimeActivity> startGame() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<H5runtimeActivity> game = Robolectric
				.buildActivity(H5runtimeActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return engineLog().contains("NetInit()");
			}
		});
		return game;
	}

	/** The game's own layout: the GL view, then the edit box. */
	public static ViewGroup gameLayout(Activity game) {
		return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; engine log: " + engineLog());
			}
			Thread.sleep(20);
			idle();
		}
	}

	/** Every call that the engine stand-in logged, a line each. */
	public static String engineLog() {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("h5accelerator")) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}

	/** Runs what the GL view queued for the render thread, as that thread would. */
	@SuppressWarnings("unchecked")
	public static void runQueued(H5runtimeActivity game) throws Exception {
		Field glView = H5runtimeActivity.class.getDeclaredField("glView");
		glView.setAccessible(true);
		Field queue = H5GLSurfaceView.class.getDeclaredField("mEventQueue");
		queue.setAccessible(true);
		ArrayList<Runnable> events = (ArrayList<Runnable>) queue.get(glView.get(game));
		while (!events.isEmpty()) {
			events.remove(0).run();
		}
	}

	/**
	 * Starts the activity that the game asked for, lets it run until it finishes, and hands its
	 * result back to the game.
	 */
	public static <T extends Activity> T runStarted(H5runtimeActivity game, Class<T> cls)
			throws Exception {
		idle();
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		final T activity = Robolectric.buildActivity(cls, started.intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		shadowOf(game).receiveResult(started.intent, shadowOf(activity).getResultCode(),
				shadowOf(activity).getResultIntent());
		runQueued(game);
		return activity;
	}
}
