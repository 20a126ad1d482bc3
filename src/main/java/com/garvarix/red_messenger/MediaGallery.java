package com.garvarix.red_messenger;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Opens the device's gallery on a picture: the file is handed to the media scanner, and the
 * content uri it returns is shown with ACTION_VIEW, from where the user can browse the folder.
 */
public class MediaGallery implements MediaScannerConnection.OnScanCompletedListener {
	private Context context;

	public MediaGallery(Context context, File file) {
		this.context = context;
		MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, this);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		if (uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "image/*");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		}
	}
}
