/*
 * Builds a gallery of ten drawable thumbnails under a large preview. selectedBG starts at the
 * stored background, and each tap overwrites it. Only the accept menu action writes it back, so it
 * saves whichever background was tapped last. Leaving the screen any other way keeps the stored
 * background unchanged.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Lets the user pick the chat background from the bg drawables. A tap previews it, the accept
 * action stores it with Settings.setCurrentBG.
 */
public class BackgroundSelector extends Activity {
	int backgrounds[] = {R.drawable.bg1, R.drawable.bg3, R.drawable.bg7, R.drawable.bg9, R.drawable.bg10,
			R.drawable.bg11, R.drawable.bg15, R.drawable.bg17, R.drawable.bg19, R.drawable.bg21};
	ImageView preview;
	LinearLayout gallery;
	Settings settings;
	int selectedBG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backgroundselector);

		preview = (ImageView) findViewById(R.id.backgroundSelector_bg);
		gallery = (LinearLayout) findViewById(R.id.backgroundSelector_gallery_container);
		settings = new Settings(this);

		// A stored value that is not one of the listed drawables is still previewed, and it is
		// saved again on accept unless another is tapped.
		selectedBG = settings.getCurrentBG();
		preview.setImageResource(selectedBG);

		LayoutInflater inflater = getLayoutInflater();
		for (final int bg : backgrounds) {
			// Inflated against the gallery but not attached, so the item gets the container's
			// layout params; addView below attaches it.
			ImageView item = (ImageView) inflater.inflate(R.layout.backgroundselectoritem, gallery, false);
			item.setImageResource(bg);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// bg is final per iteration, so each listener captures its own drawable id.
					selectedBG = bg;
					preview.setImageResource(bg);
				}
			});
			gallery.addView(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.backgroundselector, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_backgroundselector_accept) {
			settings.setCurrentBG(selectedBG);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
