package com.garvarix.red_messenger.Stream;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/** A basic Camera preview class */
class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	/**
	 * The preview wraps one child SurfaceView and holds at most one Camera, which it stops and
	 * releases before it takes another.
	 */
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private OnNewFrameListener onNewFrameListener;
	private SurfaceView mSurfaceView = null;

	/**
	 * Must run on the UI thread because it creates and adds views. This object registers itself as
	 * the holder callback, but those callbacks do nothing.
	 */
	CameraPreview(Context context, OnNewFrameListener onNewFrameListener) {
		super(context);
		Log.d("CameraPreview", "Konstructor called");
		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView);
		this.onNewFrameListener = onNewFrameListener;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		// Deprecated. On newer Android versions the surface type is set automatically and this
		// call has no effect.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * This is a class, not an interface, so callers override onNewFrame. The default does nothing
	 * with the raw preview bytes.
	 */
	static class OnNewFrameListener {
		public void onNewFrame(byte[] data) {
			// Hook for onNewFrame

		}
	}

	@SuppressWarnings("deprecation")
	private void stopPreviewAndFreeCamera() {

		// This does nothing when no camera is held, so repeated calls are harmless.
		if (mCamera != null) {
			// Call stopPreview() to stop updating the preview surface.
			mCamera.stopPreview();

			// Important: Call release() to release the camera for use by other
			// applications.
			mCamera.release();

			// Cleared so that a later call does not stop or release the same camera again.
			mCamera = null;
		}
	}

	@SuppressWarnings("deprecation")
	public void setCamera(Camera camera) {
		Log.d("CameraPreview", "setting Camera");
		// This is a reference comparison. Passing the camera already held, or null when none is
		// held, returns without restarting the preview.
		if (mCamera == camera) {
			Log.d("CameraPreview", "setting Camera Error:(");
			/* same camera - nothing to change */
			return;
		}

		// The old camera is stopped and released first, so setCamera(null) frees the current
		// camera.
		stopPreviewAndFreeCamera();
		Camera.PreviewCallback cp = new Camera.PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				Log.d("CameraPreview", "send new frame");
				onNewFrameListener.onNewFrame(data);

			}
		};

		mCamera = camera;

		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(mHolder);
				Log.d("CameraPreview", "setting Camera Callback");
				mCamera.setPreviewCallbackWithBuffer(cp);

				Log.d("CameraPreview", "setting Camera Callback done;)");

			} catch (Exception e) {
				// A failure to set the display or register the buffered callback is only logged,
				// and the preview is still started.
				Log.e("CameraPreview", "setCamera", e);
			}
			mCamera.startPreview();
			// Registered after startPreview. Each preview frame then reaches onNewFrameListener as
			// a byte array.
			mCamera.setPreviewCallback(cp);
			Log.d("CameraPreview", "setting Camera started");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mSurfaceView.layout(0, 0, r - l, b - t);
	}
}
