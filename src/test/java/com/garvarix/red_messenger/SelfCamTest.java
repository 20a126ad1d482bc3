/*
 * Checks that searching "ca" adds a SelfCamVideoPopup window that opens a camera, previews it onto
 * one of its own surface views, takes a frame, and releases the camera once its window is removed.
 * The popup is looked up among the shadow window manager's views, and its private camera field is
 * read by reflection.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerImpl;

import com.garvarix.red_messenger.Stream.SelfCamVideoPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

/** Search "ca" opens the camera preview popup; it takes the camera's frames and frees the camera when it goes. */
@RunWith(RobolectricTestRunner.class)
public class SelfCamTest {
	@Test
	public void searchCaOpensTheCameraPreviewPopupUntilItGoes() throws Exception {
		// Registers one back-facing camera at index 0 with the shadow camera, so the popup has a
		// camera it can open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		AppDriver app = Screens.start();
		// Drawer position 2 is the search screen.
		Screens.drawer(app, 2);
		app.type("searchfragment_edit_text", "ca");
		app.click("searchfragment_image_button");
		// Popup windows are added through the window manager, not into the activity's view tree,
		// so its shadow is where they are looked for.
		final ShadowWindowManagerImpl wm = Shadow.extract((WindowManagerImpl) app.activity().getWindowManager());
		// popup() returns null until the window exists, so it serves as the wait condition.
		app.waitFor(() -> popup(wm) != null, 10);
		final Field camera = SelfCamVideoPopup.class.getDeclaredField("camera");
		camera.setAccessible(true);
		// The window can exist before its camera is opened and previewing, so this second wait
		// checks both.
		app.waitFor(() -> {
			try {
				Camera c = (Camera) camera.get(popup(wm));
				return c != null && Shadows.shadowOf(c).isPreviewing();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}, 10);
		final View shown = popup(wm);
		Camera c = (Camera) camera.get(shown);
		// The preview display must be the holder of a SurfaceView inside the popup, so frames go
		// to the popup's own surface.
		assertTrue(holds(shown, Shadows.shadowOf(c).getPreviewDisplay()));
		// One frame of 640 x 480 pixels at 12 bits per pixel, 460800 bytes, goes through the
		// popup's preview callback.
		Shadows.shadowOf(c).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// the activity goes (closed or turned): the system removes its windows
		app.activity().getWindowManager().removeViewImmediate(shown);
		assertTrue(Shadows.shadowOf(c).isReleased());
	}

	/** Whether a surface view under v has this holder. */
	private static boolean holds(View v, SurfaceHolder holder) {
		if (v instanceof SurfaceView && ((SurfaceView) v).getHolder() == holder)
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (holds(((ViewGroup) v).getChildAt(i), holder))
				return true;
		return false;
	}

	/**
	 * Returns the first SelfCamVideoPopup among the windows, or null when there is none.
	 */
	private static View popup(ShadowWindowManagerImpl wm) {
		for (View v : wm.getViews())
			if (v instanceof SelfCamVideoPopup)
				return v;
		return null;
	}
}
