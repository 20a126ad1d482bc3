/*
 * Checks the app's Base64 against android.util.Base64 DEFAULT output: line layout, decoding across
 * line breaks, round trips and truncated input.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garvarix.red_messenger.crypt.Util.Base64;

import org.junit.Test;

import java.util.Arrays;

public class Base64Test {
	private static final String TEXT = "Red Messenger: jede Nachricht wird vor dem Senden mit AES verschluesselt!";
	// android.util.Base64 DEFAULT: lines of 76 characters, each ending in "\n", the last one too
	private static final String ENCODED =
			"UmVkIE1lc3NlbmdlcjogamVkZSBOYWNocmljaHQgd2lyZCB2b3IgZGVtIFNlbmRlbiBtaXQgQUVT\n"
			+ "IHZlcnNjaGx1ZXNzZWx0IQ==\n";

	@Test
	public void encodesLikeAndroidDefault() {
		assertEquals(ENCODED, Base64.encodeToString(TEXT.getBytes(), 0));
	}

	@Test
	public void fullLastLineGetsOneNewline() {
		// 57 bytes are 19 groups of three and give 76 characters, exactly one full line, which
		// must end in a single newline and no empty line.
		String line = "";
		for (int i = 0; i < 19; i++) {
			line += "eHh4";
		}
		byte[] data = new byte[57];
		Arrays.fill(data, (byte) 'x');
		assertEquals(line + "\n", Base64.encodeToString(data, 0));
	}

	@Test
	public void decodeSkipsLineBreaks() {
		assertArrayEquals(TEXT.getBytes(), Base64.decode(ENCODED, 0));
	}

	@Test
	public void roundTripForEveryPaddingLength() {
		// Lengths 0 to 99 cover every remainder modulo 3, so every padding case (none, one or two
		// '=') makes a round trip.
		for (int len = 0; len < 100; len++) {
			byte[] data = new byte[len];
			for (int i = 0; i < len; i++) {
				data[i] = (byte) (i * 37 + len);
			}
			assertArrayEquals(data, Base64.decode(Base64.encode(data, 0), 0));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void truncatedInputThrows() {
		// Five characters leave one over after a group of four, and one character cannot make a
		// byte, so decode must throw.
		Base64.decode("QUJDR", 0);
	}
}
