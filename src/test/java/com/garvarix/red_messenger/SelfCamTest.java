package com.garvarix.red_messenger;

import android.hardware.Camera;
import android.view.View;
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

/** Search "ca" opens the camera preview popup. */
@RunWith(RobolectricTestRunner.class)
public class SelfCamTest {
	@Test
	public void searchCaOpensTheCameraPreviewPopup() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		AppDriver app = Screens.start();
		Screens.drawer(app, 2);
		app.type("searchfragment_edit_text", "ca");
		app.click("searchfragment_image_button");
		final ShadowWindowManagerImpl wm = Shadow.extract((WindowManagerImpl) app.activity().getWindowManager());
		app.waitFor(() -> popup(wm) != null, 10);
		final Field camera = SelfCamVideoPopup.class.getDeclaredField("camera");
		camera.setAccessible(true);
		app.waitFor(() -> {
			try {
				Camera c = (Camera) camera.get(popup(wm));
				return c != null && Shadows.shadowOf(c).isPreviewing();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}, 10);
	}

	private static View popup(ShadowWindowManagerImpl wm) {
		for (View v : wm.getViews())
			if (v instanceof SelfCamVideoPopup)
				return v;
		return null;
	}
}
