// Plain stand-in for Google Play services' GoogleCloudMessaging: the GCM client is not served by
// any registry and GCM itself can't be had here. Only the members the app calls are present;
// register() hands back a locally generated registration id and nothing is delivered through it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Returns a registration id made on this device from the package name and a random UUID.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("no sender id");
		}
		return context.getPackageName() + ":" + UUID.randomUUID().toString();
	}

	/**
	 * The type a push intent carries in its "message_type" extra; a plain push has none and is a
	 * message.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
	}
}
