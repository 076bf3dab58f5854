/*
 * Passes MediaPlayer prepared, completion and error events to native code, each tagged with the
 * audio id set through onSetAudioId. Buffering progress is only logged.
 */
package com.ucweb.h5runtime;

import android.media.MediaPlayer;
import android.util.Log;

public class MyAudioCallback implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener {
	/**
	 * Stays 0 until onSetAudioId is called, so any earlier event reaches native code with id 0.
	 */
	private int iAudioId = 0;

	public void onPrepared(MediaPlayer mp) {
		Log.w("audio", " onPrepared: " + iAudioId);
		OnMediaPrepared(iAudioId);
	}

	public void onCompletion(MediaPlayer mp) {
		Log.w("audio", " onCompletion: " + iAudioId);
		OnMediaplayCompleted(iAudioId);
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.w("audio", " OnMediaBufferingUpdate: " + percent);
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w("audio", " onError: " + iAudioId);
		onError(iAudioId, what, extra);
		// Returning false makes MediaPlayer go on to call onCompletion, so native code sees the
		// error and then a completion.
		return false;
	}

	public void onSetAudioId(int id) {
		this.iAudioId = id;
		Log.d("audio", "iAudioId :" + iAudioId);

	}

	public native void onError(int iAudioId, int what, int extra);

	public native void OnMediaPrepared(int iAudioId);

	public native void OnMediaplayCompleted(int iAudioId);

	public native void OnMediaBufferingUpdate(int iAudioId, int percent);
}
