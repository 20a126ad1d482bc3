package com.garvarix.red_messenger.Stream;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

public class SelfCamVideoPopup extends VideoPopup {

	private Camera camera;
	/**
	 * Frames from the preview are forwarded to pushFrame for drawing.
	 */
	CameraPreview.OnNewFrameListener onNewFrameListener = new CameraPreview.OnNewFrameListener() {

		@Override
		public void onNewFrame(byte[] data) {
			pushFrame(data);
		}
	};
	/**
	 * Opening the camera runs on this thread, not the UI thread. A Thread can be started only
	 * once, so a second start() throws.
	 */
	private Thread thread = new Thread() {
		public void run() {
			threadCommands();

		}
	};
	private CameraPreview cameraPreview;

	public SelfCamVideoPopup(final Activity act) {
		super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, act);

		act.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The preview creates views, so it is built and attached on the UI thread. The
				// thread starts only afterwards, so cameraPreview is set when threadCommands runs.
				cameraPreview = new CameraPreview(act, onNewFrameListener);
				rl.addView(cameraPreview);
				start();

			}
		});

	}

	@Override
	protected void onSurfaceCreated(SurfaceHolder surfaceHolder) {

	}

	public void start() {
		thread.start();
	}

	/**
	 * The popup's window is gone (dismissed, or its activity ended), so the camera is freed.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		releaseCameraAndPreview();
	}

	private void releaseCameraAndPreview() {
		cameraPreview.setCamera(null);
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Returns false, after logging, when opening throws or no camera is returned.
	 */
	private boolean safeCameraOpen() {
		boolean qOpened = false;

		try {
			releaseCameraAndPreview();
			camera = Camera.open();
			qOpened = (camera != null);
		} catch (Exception e) {
			Log.e("SelfCamVideoPopup", "safeCameraOpen", e);
		}

		return qOpened;
	}

	private void threadCommands() {

		// The result is ignored. On failure camera stays null, so setCamera(null) just frees the
		// preview's camera.
		safeCameraOpen();
		cameraPreview.setCamera(camera);

	}

}
