/*
 * Drives an H5Renderer on its own thread with hand-managed EGL. Surface callbacks, onPause,
 * onResume and ActivityDestroyed run on the UI thread and only change flags under renderLock and
 * call notifyAll. The render loop reads those flags under the same lock to create or drop the EGL
 * context and surface, to sleep while paused, and to stop. Touch input and other UI-side work
 * reach the renderer only as Runnables passed to queueEvent, so every renderer method call happens
 * on the render thread. The one-argument constructor creates the thread, and the first
 * surfaceCreated starts it.
 */
package com.ucweb.h5runtime;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView
 */
public class H5GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * True between surfaceCreated and surfaceDestroyed; the loop creates or destroys the EGL
	 * surface to match it.
	 */
	private boolean mHasSurface = false;
	/**
	 * Set in InitThread and cleared by ActivityDestroyed; once false, the loop exits and releases
	 * EGL.
	 */
	private boolean rendering = false;
	private boolean threadPause = false;

	/**
	 * Guards the flags, the event queue and the size fields, and is the monitor the render thread
	 * waits on while paused.
	 */
	private final Object renderLock = new Object();
	
	/**
	 * Last known surface size, passed to the renderer when the EGL surface is created.
	 */
	private int mW = 0;
	private int mH = 0;

	private H5Renderer renderer;
	
	private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
	
	private Thread renderThread = null;
	
	H5EglHelper mEglHelper = new H5EglHelper();
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mW = this.getWidth();
		mH = this.getHeight();
		Log.d("H5runtime", "surfaceCreated mW:" + mW + ";h:" + mH + "threadPause:"+threadPause + " notifyAll");
		synchronized (renderLock) {
			mHasSurface = true;
			// The thread is started on the first surface; later surfaces only wake it through
			// notifyAll.
			boolean isAlive = renderThread.isAlive();
			Log.d("H5runtime", "is alive :"+isAlive);
			if(!isAlive){
				renderThread.start();
			}
			renderLock.notifyAll();
		}

	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, final int width,
			final int height) {
		Log.d("H5runtime", "surfaceChanged...");
		synchronized (renderLock) {
			// A surface made later takes the new size; one that stands gets it on the render thread.
			mW = width;
			mH = height;
			if(mEglHelper.mEglSurfaceCreated){
				queueEvent(new Runnable(){
					@Override
					public void run() {
						renderer.setScreenWidthAndHeight(width, height);
					}
				});
			}
			if(!threadPause && mEglHelper.mEglSurfaceCreated){
				Log.d("H5runtime", " egl notifyAll");
				renderLock.notifyAll();
			}
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (renderLock) {
			// The EGL surface is not destroyed here; the render thread destroys it on its next
			// pass.
			mHasSurface = false;
			Log.d("H5runtime", "surfaceDestroyed threadPause "+threadPause+ " notifyAll");
			renderLock.notifyAll();
		}
	}
	
	/**
	 * After this, the loop clears pending events and destroys the surface before the context.
	 */
	public void ActivityDestroyed() {
		
		synchronized (renderLock) {
			rendering = false;
			Log.d("H5runtime", "ActivityDestroyed notifyAll ");
			renderLock.notifyAll();
		}
	}
	
	public H5GLSurfaceView(Context context) {
		super(context);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		InitThread();
		Log.d("H5runtime","H5GLSurfaceView isAlive: ");
	}
	
	/**
	 * Registers no holder callback and creates neither renderer nor thread, so only the
	 * one-argument constructor sets up rendering.
	 */
	public H5GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d("H5runtime", "H5GLSurfaceView 2...");
	}
	
	/**
	 * Only logs; the render size comes from surfaceCreated and surfaceChanged.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.d("H5runtime", "onSizeChanged w:"+w+";h:"+h);
	}
	
	// activity onPause时所调用的该方法
	public void onPause() {
		// The render thread notices this on its next pass, calls handleOnPause and waits.
		synchronized (renderLock) {
			threadPause = true;
			Log.d("H5runtime", " egl pause ");
		}
	}
	
	// activity onResume时所调用的该方法
	public void onResume() {
		// Queued behind any events already waiting, so it runs only after onResume has cleared the
		// pause and the thread has drained those events.
		queueEvent(new Runnable(){
			@Override
			public void run() {
				renderer.handleOnResume();
			}
		});

		synchronized (renderLock) {
			threadPause = false;
			renderLock.notifyAll();
		}
	}
	
	private void InitThread() {
		synchronized (renderLock) {
			renderer = new H5Renderer();
			rendering = true;
			renderThread = new Thread(this);
		}
	}

	@Override
	public void run() {
		Log.d("H5runtime", "into running...");
		Runnable event = null;
		// Each pass, under the lock: check for stop, create the context and then the surface if
		// needed, drop the surface if it is gone, wait if paused, and take at most one event.
		// Outside the lock: run that event, then draw.
		while(true){
			synchronized (renderLock) {
				if(!rendering){
					break;
				}
				// The context is kept when the surface goes away, so a new surface reuses it.
				if(mHasSurface && !mEglHelper.mEglContextCreated){
					Log.d("H5runtime", ">> egl mEglContextCreated ");
					mEglHelper.createContext();
				}
				if(mHasSurface && !mEglHelper.mEglSurfaceCreated){
					Log.d("H5runtime", ">> egl surface create ");
					mEglHelper.createSurface(getHolder());
					renderer.setScreenWidthAndHeight(mW, mH);
				}
				
				if(!mHasSurface && mEglHelper.mEglSurfaceCreated){
					Log.d("H5runtime", ">> egl surface destroy : "+mEglHelper.mEglSurfaceCreated);
					mEglHelper.destroySurface();
				}
				
				// handleOnPause runs on every wakeup that finds the thread still paused. For
				// example, surfaceDestroyed's notifyAll during a pause calls it a second time.
				if (threadPause) {
					try {
						Log.d("H5runtime", "wait...");
						renderer.handleOnPause();
						renderLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Starting the pass again applies surface changes made during the pause before
					// waiting again.
					continue;
				}

				// One event per pass, so a burst of N touch events takes N passes to reach the
				// renderer.
				if(!mEventQueue.isEmpty()){
					event = mEventQueue.remove(0);
				}
			}
			// The event runs outside the lock so the UI thread can keep queueing meanwhile.
			if(event != null)
			{
				event.run();
				event = null;
			}
			
			// Frames are drawn without any wait while unpaused; a frame is shown only when
			// onRender returns true.
			if(mEglHelper.mEglSurfaceCreated)
			{			
				// 画当前帧
				if(renderer.onRender()){
					// 交换buffer,到屏幕上显示
					mEglHelper.swapBuffer();
				}
			}

		}
		Log.d("H5runtime", "Stop rendering...");
		synchronized (renderLock) {
			mEventQueue.clear();
		}
		if(mEglHelper.mEglSurfaceCreated){
			mEglHelper.destroySurface();
		}
		if(mEglHelper.mEglContextCreated){
			mEglHelper.destroyContext();
		}
	}

	/**
	 * 在主线程中通过queueEvent向GLThread中queue一个runnable
	 * @param r runnable
	 */
	public void queueEvent(Runnable r) {
		if(r != null){
			synchronized (renderLock) {
				mEventQueue.add(r);
			}
		}
	}
	
	/**
	 * Used only as the monitor for the timed wait below. Nothing notifies it, so each touch event
	 * blocks its caller for the full TIME.
	 */
	final private byte[] touchlock = new byte[0];
	/**
	 * Milliseconds.
	 */
	final private int TIME = 100; 
	public boolean onTouchEvent(MotionEvent event) {		
		// Masking drops the pointer-index bits, so a POINTER_DOWN or POINTER_UP for any index
		// matches its case.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {		  
		// 第一个点触摸屏幕	
		case MotionEvent.ACTION_DOWN: {	
			final int idDown = event.getPointerId(0);	
			final float xDown = event.getX(0);	
			final float yDown = event.getY(0);	
			queueEvent(
				new Runnable(){
					@Override
					public void run() {
						renderer.handleActionDown(idDown,xDown,yDown);
					}
				}
			);
		} 
		break;
		//多点触摸
		case MotionEvent.ACTION_POINTER_DOWN: {
			// 多点触摸时，获得一个新加入的点，进行相关处理
			final int indexPointerDown = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			// The shift leaves the pointer index, e.g. getAction() 0x0105 gives index 1. The
			// renderer is given the stable pointer id, not the index.
			final int idPointerDown = event.getPointerId(indexPointerDown);
			final float xPointerDown = event.getX(indexPointerDown);
			final float yPointerDown = event.getY(indexPointerDown);

			queueEvent(new Runnable() {
				@Override
				public void run() {
					renderer.handleActionDown(idPointerDown, xPointerDown,
							yPointerDown);
				}

			});

		}
			break;
		case MotionEvent.ACTION_UP:
			final int idUp = event.getPointerId(0);	
			final float xUp = event.getX(0);	
			final float yUp = event.getY(0);	
			queueEvent(
				new Runnable(){
					@Override
					public void run() {
						renderer.handleActionUp(idUp, xUp, yUp);					
					}
				}
			);
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			// 当多点触摸时，一个点抬起，做相关处理
			final int indexPointUp = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int idPointerUp = event.getPointerId(indexPointUp);
			final float xPointerUp = event.getX(indexPointUp);
			final float yPointerUp = event.getY(indexPointUp);
			queueEvent(new Runnable(){
				@Override
				public void run() {
					renderer.handleActionUp(idPointerUp, xPointerUp, yPointerUp);
				}
			});
			break;

		case MotionEvent.ACTION_MOVE:
			// A move event carries every active pointer. The arrays are new for each event, so the
			// queued Runnable keeps its own values.
			final int[] ids = new int[event.getPointerCount()];
			final float[] xs = new float[ids.length];
			final float[] ys = new float[ids.length];
			
			for(int i = 0; i < ids.length; i++) {
				ids[i] = event.getPointerId(i);
				xs[i] = event.getX(i);
				ys[i] = event.getY(i); 
			}
	
			queueEvent(
				new Runnable() {
					@Override
					public void run() {
						renderer.handleActionMove(ids,xs,ys);
					}
				}
			);
			break;
		//多点触摸事件意外取消时，做相关处理
		case MotionEvent.ACTION_CANCEL:
			final int[] cancelIds = new int[event.getPointerCount()];
			final float[] cancelXs = new float[cancelIds.length];
			final float[] cancelYs = new float[cancelIds.length];

			for(int i = 0; i < cancelIds.length; i++) {
				//记录触控事件的Id，具体操作参考Android多点触摸的索引机制
				cancelIds[i] = event.getPointerId(i);
				cancelXs[i] = event.getX(i);
				cancelYs[i] = event.getY(i);
			}
			
			queueEvent(new Runnable() {
				@Override
				public void run() {
					renderer.handleActionCancel(cancelIds, cancelXs, cancelYs);
				}

			});
			break;
		default:
			break;
		}
		
		//每次触摸事件后等待TIME毫秒，限制事件频率
		synchronized (touchlock) {
			try {
				touchlock.wait(TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Returning true claims the gesture, so its later events keep arriving here.
		return true; 
	} 

	
	/**
	 * Keeps the EGL objects and two flags that the render loop checks. The calls go createContext,
	 * createSurface, swapBuffer per frame, destroySurface, then destroyContext.
	 */
	private class H5EglHelper{
		
		public boolean mEglSurfaceCreated = false;
		public boolean mEglContextCreated = false;
		
		private EGL10 egl = null;
		private EGLDisplay disp = null;
		private EGLSurface surf = null;
		private EGLContext contx = null;
		private EGLConfig config = null;
		
		public void createContext(){
			egl = (EGL10) EGLContext.getEGL();

			disp = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(disp, new int[2]);
		
			// Asks only for a 16-bit depth buffer and takes the first config EGL returns.
			int[] eglAttribs = new int[] { EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_NONE, };
			EGLConfig[] configs = new EGLConfig[1];

			int[] nEglConfigs = new int[1];
			egl.eglChooseConfig(disp, eglAttribs, configs, 1, nEglConfigs);
			config = configs[0];
			// Create a egl context
			contx = egl.eglCreateContext(disp, config,
					EGL10.EGL_NO_CONTEXT, null);
			mEglContextCreated = true;
			Log.d("H5runtime", ">> egl context create success");
		}

		public GL10 createSurface(SurfaceHolder holder){
			GL10 gl = null;
			if(mEglContextCreated){
				surf = egl.eglCreateWindowSurface(disp, config,
						holder, null);
				
				// Binding makes the context current on the calling thread, which is the render
				// thread, so GL calls must come from that thread.
				egl.eglMakeCurrent(disp, surf, surf, contx);
				gl = (GL10) contx.getGL();
				mEglSurfaceCreated = true;
				Log.d("H5runtime", ">> egl surface create success");
			}
			return gl;
		}
		
		public void destroySurface(){
			if(mEglSurfaceCreated){
				// The surface is unbound from the context before it is destroyed.
				egl.eglMakeCurrent(disp, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(disp, surf);
				mEglSurfaceCreated = false;
				surf = null;
			}
		}
		
		public void destroyContext(){		
			if(mEglContextCreated){
				egl.eglDestroyContext(disp, contx);
				// The display is terminated as well, so the next createContext initializes it
				// again.
				egl.eglTerminate(disp);
				mEglContextCreated = false ;
				disp = null;
			}
		}
		
		
		public void swapBuffer(){
			if(egl != null){
				egl.eglSwapBuffers(disp, surf);
			}
		}
		
	}
	
}
