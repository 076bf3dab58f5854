package com.ucweb.h5runtime;

/**
 * Hands the GL view's frames, size, pause and resume and touches to the engine. Called on the
 * render thread only.
 */
public class H5Renderer {

	public void setScreenWidthAndHeight(int width, int height) {
		nativeResize(width, height);
	}

	/**
	 * Draws one frame. Returns true when the engine drew, so the buffers are to be swapped.
	 */
	public boolean onRender() {
		return nativeRender();
	}

	public void handleOnPause() {
		nativeOnPause();
	}

	public void handleOnResume() {
		nativeOnResume();
	}

	public void handleActionDown(int id, float x, float y) {
		nativeTouchesBegin(id, x, y);
	}

	public void handleActionUp(int id, float x, float y) {
		nativeTouchesEnd(id, x, y);
	}

	public void handleActionMove(int[] ids, float[] xs, float[] ys) {
		nativeTouchesMove(ids, xs, ys);
	}

	public void handleActionCancel(int[] ids, float[] xs, float[] ys) {
		nativeTouchesCancel(ids, xs, ys);
	}

	private static native void nativeResize(int width, int height);

	private static native boolean nativeRender();

	private static native void nativeOnPause();

	private static native void nativeOnResume();

	private static native void nativeTouchesBegin(int id, float x, float y);

	private static native void nativeTouchesEnd(int id, float x, float y);

	private static native void nativeTouchesMove(int[] ids, float[] xs, float[] ys);

	private static native void nativeTouchesCancel(int[] ids, float[] xs, float[] ys);
}
