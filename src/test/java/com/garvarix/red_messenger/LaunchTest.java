package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;

import com.garvarix.red_messenger.appinit.WellcomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void freshInstallShowsTheWelcomeScreen() {
		AppDriver app = new AppDriver().launch();
		assertEquals(WellcomeView.class, app.activity().getClass());
	}
}
