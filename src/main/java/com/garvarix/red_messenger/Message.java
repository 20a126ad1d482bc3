package com.garvarix.red_messenger;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One chat item, also a row of the Messages and PendingItems tables.
 * Types: -1 "load older" row, 0/1 text in/out, 2/3 picture in/out, 4/5 record in/out,
 * 7 key exchange, 9 key request, 10 DH operation, 11 AES test.
 * Source and target default to "0" (target "0" = incoming), since the tables store them as
 * numbers.
 */
public class Message {
	Context context;
	private int type;
	private String source = "0";
	private String target = "0";
	private String text;
	private String imageURI = "";
	private String recordURI;
	private boolean animated = false;
	private boolean downloaded = false;
	private boolean pendingOutputItem = false;
	private long messageID = 0;
	private long time = 0;
	private String timeText = "";

	public Message(Context context, int type) {
		this.context = context;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImageURI() {
		return imageURI;
	}

	public void setImageURI(String imageURI) {
		this.imageURI = imageURI;
	}

	public String getRecordURI() {
		return recordURI;
	}

	public void setRecordURI(String recordURI) {
		this.recordURI = recordURI;
	}

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setIsDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setIsPendingOuputItem(boolean pendingOutputItem) {
		this.pendingOutputItem = pendingOutputItem;
	}

	/**
	 * The local database id (_id), 0 while the message is not stored.
	 */
	public long getMessageID() {
		return messageID;
	}

	public void setMessageID(long messageID) {
		this.messageID = messageID;
	}

	public long getId() {
		return messageID;
	}

	/**
	 * Sets the time to now, with its clock text.
	 */
	public Message setTime() {
		setTime(System.currentTimeMillis());
		return this;
	}

	public void setTime(long time) {
		this.time = time;
		this.timeText = new SimpleDateFormat("H:mm", Locale.GERMANY).format(new Date(time));
	}

	public long getTime() {
		return time;
	}

	public String getTimeText() {
		return timeText;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	/**
	 * The type of a pushed or polled message, sent as a decimal string; -2 if it is none.
	 */
	public static int typeStringToInt_incomming(String type) {
		try {
			return Integer.parseInt(type.trim());
		} catch (Exception e) {
			return -2;
		}
	}

	/**
	 * Label of a pending outgoing item.
	 */
	public static String intToTypeString_outgoing(int type) {
		switch (type) {
			case 1:
				return "Text";
			case 3:
				return "Bild";
			case 5:
				return "Aufnahme";
			case 7:
				return "Schlüsselaustausch";
			case 9:
				return "Schlüsselanfrage";
			default:
				return "Unbekannt";
		}
	}

	/**
	 * Stored messages are equal when they have the same database id, so a reloaded pending item
	 * can be removed from a list that holds another copy of it.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Message)) {
			return false;
		}
		Message other = (Message) o;
		return messageID != 0 && other.messageID != 0 && messageID == other.messageID;
	}

	@Override
	public int hashCode() {
		return (messageID != 0) ? (int) (messageID ^ (messageID >>> 32)) : System.identityHashCode(this);
	}
}
