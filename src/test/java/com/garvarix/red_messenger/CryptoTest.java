/*
 * Round-trips data through the app's crypto classes: a file key derived from a password, RSA on
 * UTF-8 text, and AES after a Diffie-Hellman exchange wrapped in RSA.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.garvarix.red_messenger.crypt.cryptTest.Alice;
import com.garvarix.red_messenger.crypt.cryptTest.Client;
import com.garvarix.red_messenger.crypt.rsa.RSA;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;

import org.junit.Test;

import java.util.Arrays;

public class CryptoTest {
	private static final byte[] DATA = "1234567<key>".getBytes();

	@Test
	public void fileEncodedWithAPasswordsKeyDecodesWithTheKeyMadeAgain() throws Exception {
		byte[] file = Crypto.encodeFile(Crypto.generateKey("geheim"), DATA);

		assertArrayEquals(DATA, Crypto.decodeFile(Crypto.generateKey("geheim"), file));
	}

	@Test
	public void wrongPasswordsKeyThrows() throws Exception {
		byte[] file = Crypto.encodeFile(Crypto.generateKey("geheim"), DATA);
		try {
			// fail throws an AssertionError, which is an Error and not an Exception, so the catch
			// below cannot swallow it.
			Crypto.decodeFile(Crypto.generateKey("falsch"), file);
			fail("a wrong key must throw");
		} catch (Exception expected) {
		}
	}

	@Test
	public void rsaGivesBackATextThatStartsWithAnUmlaut() throws Exception {
		RsaKey key = OtherUser.rsaKey();
		// In UTF-8 Ä takes two bytes, the first above 0x7F and so negative as a Java byte; the
		// round trip must keep it.
		byte[] text = "Ärger".getBytes("UTF-8");
		RSA rsa = new RSA();

		assertArrayEquals(text, rsa.decrypt(key.getPrivateKey(), rsa.encrypt(key.getPublicKey(), text)));
	}

	@Test
	public void aesMessagesAfterOneKeyExchangeDifferAndDecrypt() throws Exception {
		Alice alice = new Alice("Alice");
		// Alice gets her own fresh RSA key as Bob's, so she can answer her own DH request.
		alice.setBobsPublicKey(alice.genRsa());
		alice.rsaDecryptDiffieResponse(alice.initDiffie());
		byte[] first = alice.encryptAES(DATA), second = alice.encryptAES(DATA);
		// The same 12 bytes encrypt differently twice, so AES output is not fixed by key and text
		// alone, yet the second copy still decrypts.
		assertFalse(Arrays.equals(first, second));
		assertArrayEquals(DATA, alice.decryptAES(second, "Alice"));

		Client client = new Client("4711");
		RsaKey key = OtherUser.rsaKey();
		client.setOwnRSARsaKey(key);
		client.setTargetPublicKey(key.getPublicKey());
		client.rsaDecryptDiffieResponse(client.initDiffie());
		first = client.encryptAES(DATA);
		second = client.encryptAES(DATA);
		assertFalse(Arrays.equals(first, second));
		assertArrayEquals(DATA, client.decryptAES(second, "4711"));
	}
}
