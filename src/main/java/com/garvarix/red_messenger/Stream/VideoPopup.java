/*
 * Hosts a drawing surface inside an inflated layout, and can add itself to the activity's window
 * manager as a floating, translucent view at the top-left corner. The constructor inflates the
 * layout into rl and puts a MySurfaceView in it. pushFrame then locks that surface's canvas,
 * repacks the bytes of a frame and draws them. Surface creation is forwarded to onSurfaceCreated
 * so subclasses can react to it.
 */
package com.garvarix.red_messenger.Stream;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.garvarix.red_messenger.R;

public class VideoPopup extends RelativeLayout {
	protected MySurfaceView surfaceView;
	/**
	 * Assigned by the MySurfaceView constructor, not here.
	 */
	SurfaceHolder.Callback sc;
	protected Activity activity;
	/**
	 * Root of the inflated layout; the drawing surface is added to it, and subclasses add their
	 * own views to it.
	 */
	RelativeLayout rl;

	public VideoPopup(int width, int height, Activity act) {
		super(act);
		this.activity = act;

		LayoutInflater layoutInflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without attaching, so rl is the videopopup_root view, added as this popup's child.
		rl = (RelativeLayout) layoutInflater.inflate(
				R.layout.videopoup, this, false);
		addView(rl);
		// Runs after activity is set, since the surface is built with it as its context.
		initSurface(rl);
	}

	public void show() {
		WindowManager manager = (WindowManager) activity
				.getSystemService(Activity.WINDOW_SERVICE);
		WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				PixelFormat.TRANSLUCENT);
		localLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		localLayoutParams.x = 0;
		// Places the view 100 pixels down from the top edge.
		localLayoutParams.y = 100;
		manager.addView(this, localLayoutParams);
	}

	protected void pushFrame(byte[] data) {
		Log.d("Camera", "Got a frame");
		Canvas c = null;
		if (surfaceView.getHolder() != null) {

			try {
				// Locking on the holder keeps two callers from drawing at once; the finally block
				// posts the canvas only when one was obtained.
				synchronized (surfaceView.getHolder()) {
					c = surfaceView.getHolder().lockCanvas(null);
					if (c != null) {
						Log.d("VideoPopup", "datalen=" + data.length);
						byte[] rgbbuffer = new byte[data.length];
						int ycount = 160;
						int bwCounter = 0;
						int yuvsCounter = 0;

						// copy 240-byte rows of the frame into rows with a stride of 256
						for (int y = 0; y < ycount; y++) {
							System.arraycopy(data, yuvsCounter, rgbbuffer,
									bwCounter, 240);
							yuvsCounter += 240;
							bwCounter += 256;
						}
						int[] dat = new int[rgbbuffer.length];
						for (int i = 0; i < rgbbuffer.length; i++) {
							// Each byte is widened with its sign, so a byte of -1 stays -1, and
							// that int is used directly as a color value.
							dat[i] = rgbbuffer[i];
						}
						c.drawBitmap(dat, 0, 256, 0, 0, 256, 256, false,
								new Paint());
						Log.d("SOMETHING", "Got Bitmap");

					}
				}
			} finally {
				if (c != null) {
					surfaceView.getHolder().unlockCanvasAndPost(c);
				}
			}
		}

	}

	protected void onSurfaceCreated(SurfaceHolder surfaceHolder) {

	}

	private void initSurface(RelativeLayout rl) {
		MySurfaceView mSurfaceView = null;

		mSurfaceView = new MySurfaceView(activity);
		rl.addView(mSurfaceView);
		surfaceView = mSurfaceView;

	}

	// A surface we can draw the preview on.
	class MySurfaceView extends SurfaceView {
		SurfaceHolder sh;

		public MySurfaceView(Context context) {
			super(context);

			sh = getHolder();
			// Create the callbacks
			sc = new SurfaceHolder.Callback() {

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
					Log.d("VideoPopup", "surfaceChanged");

				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					onSurfaceCreated(holder);
					Log.d("VideoPopup", "surfaceCreated");
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {

				}
			};

			getHolder().addCallback(sc);
		}

	}

}
