package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (GCM can't be had here). It makes registration IDs
 * itself and reads the message type of a received push intent.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context _context) {
		context = _context;
	}

	public static GoogleCloudMessaging getInstance(Context _context) {
		return new GoogleCloudMessaging(_context);
	}

	/**
	 * A new registration ID for this app and sender.
	 */
	public String register(String _senderID) throws IOException {
		if (_senderID == null || _senderID.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		return context.getPackageName() + ":" + _senderID + ":" + UUID.randomUUID();
	}

	/**
	 * The message type of a received intent; a plain message where it names none.
	 */
	public String getMessageType(Intent _intent) {
		String _type = _intent.getStringExtra("message_type");
		return _type == null ? MESSAGE_TYPE_MESSAGE : _type;
	}
}
