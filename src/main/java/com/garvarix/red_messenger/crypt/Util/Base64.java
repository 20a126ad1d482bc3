package com.garvarix.red_messenger.crypt.Util;

import java.io.UnsupportedEncodingException;

/**
 * Pure Java Base64 with the semantics of android.util.Base64 and flag DEFAULT (0), so the crypt
 * package runs on a plain JVM: the encoder pads with '=', ends every line of 76 characters with
 * "\n" and also ends the last line with "\n"; the decoder skips characters outside the alphabet
 * (line breaks, spaces) and throws IllegalArgumentException on bad input. Only DEFAULT is used in
 * the app, so no other flag is supported.
 */
public class Base64 {
	public static final int DEFAULT = 0;

	private static final int LINE_LENGTH = 76;
	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	private static final int[] DECODE = new int[256];

	static {
		for (int i = 0; i < DECODE.length; i++) {
			DECODE[i] = -1;
		}
		for (int i = 0; i < ALPHABET.length; i++) {
			DECODE[ALPHABET[i]] = i;
		}
	}

	private Base64() {
	}

	public static byte[] decode(String str, int flags) {
		return decode(str.getBytes(), flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		checkFlags(flags);
		byte[] out = new byte[input.length * 3 / 4 + 3];
		int op = 0;
		int bits = 0;
		int count = 0;
		int padding = 0;
		for (byte b : input) {
			int c = b & 0xff;
			if (c == '=') {
				// '=' may only follow 2 or 3 characters of a group, and at most 2 of them
				if (padding == 0 && count < 2 || padding > 0 && count + padding != 3) {
					throw new IllegalArgumentException("bad base-64");
				}
				padding++;
				continue;
			}
			int value = DECODE[c];
			if (value < 0) {
				continue;
			}
			if (padding > 0) {
				throw new IllegalArgumentException("bad base-64");
			}
			bits = (bits << 6) | value;
			count++;
			if (count == 4) {
				out[op++] = (byte) (bits >> 16);
				out[op++] = (byte) (bits >> 8);
				out[op++] = (byte) bits;
				bits = 0;
				count = 0;
			}
		}
		if (count == 1 || padding == 1 && count == 2) {
			throw new IllegalArgumentException("bad base-64");
		}
		if (count == 2) {
			out[op++] = (byte) (bits >> 4);
		} else if (count == 3) {
			out[op++] = (byte) (bits >> 10);
			out[op++] = (byte) (bits >> 2);
		}
		byte[] result = new byte[op];
		System.arraycopy(out, 0, result, 0, op);
		return result;
	}

	public static byte[] encode(byte[] input, int flags) {
		checkFlags(flags);
		StringBuilder sb = new StringBuilder();
		int lineLength = 0;
		for (int i = 0; i < input.length; i += 3) {
			int remaining = input.length - i;
			int bits = (input[i] & 0xff) << 16;
			if (remaining > 1) {
				bits |= (input[i + 1] & 0xff) << 8;
			}
			if (remaining > 2) {
				bits |= input[i + 2] & 0xff;
			}
			sb.append(ALPHABET[(bits >> 18) & 0x3f]);
			sb.append(ALPHABET[(bits >> 12) & 0x3f]);
			sb.append(remaining > 1 ? ALPHABET[(bits >> 6) & 0x3f] : '=');
			sb.append(remaining > 2 ? ALPHABET[bits & 0x3f] : '=');
			lineLength += 4;
			if (lineLength == LINE_LENGTH) {
				sb.append('\n');
				lineLength = 0;
			}
		}
		if (lineLength > 0) {
			sb.append('\n');
		}
		try {
			return sb.toString().getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	public static String encodeToString(byte[] input, int flags) {
		try {
			return new String(encode(input, flags), "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	private static void checkFlags(int flags) {
		if (flags != DEFAULT) {
			throw new IllegalArgumentException("only Base64.DEFAULT is supported");
		}
	}
}
