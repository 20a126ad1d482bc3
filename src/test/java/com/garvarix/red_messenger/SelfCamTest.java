package com.garvarix.red_messenger;

import android.hardware.Camera;
import android.view.WindowManagerImpl;

import com.garvarix.red_messenger.Stream.SelfCamVideoPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** Search "ca" opens the camera preview popup. */
@RunWith(RobolectricTestRunner.class)
public class SelfCamTest {
	@Test
	public void searchCaOpensTheCameraPreviewPopup() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		AppDriver app = Screens.start();
		Screens.drawer(app, 2);
		app.type("searchfragment_edit_text", "ca");
		app.click("searchfragment_image_button");
		final WindowManagerImpl wm = (WindowManagerImpl) app.activity().getWindowManager();
		app.waitFor(() -> ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews().stream().anyMatch(v -> v instanceof SelfCamVideoPopup)
				&& ShadowCamera.getLastOpenedCameraId() == 0, 10);
	}
}
