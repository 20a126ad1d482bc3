/*
 * Pairs a public and a private key built from the same six numbers and converts them to and from
 * two formats. The text form is a run of Base64 fields, each followed by a tag. The byte form is
 * six length headers followed by the raw bytes. Each number is stored as BigInteger.toByteArray
 * output, two's complement with a sign byte where needed, so the BigInteger(byte[]) constructor
 * reads it back unchanged.
 */
package com.garvarix.red_messenger.crypt.rsa.keyManagement;

import com.garvarix.red_messenger.crypt.Util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class RsaKey {

	private PublicKey publicKey;
	private PrivateKey privateKey;

	/**
	 * phi comes before e in this argument order, unlike the export order N, E, D, phi.
	 */
	public RsaKey(BigInteger N, BigInteger phi, BigInteger e, BigInteger d,
			BigInteger primOne, BigInteger primTwo) {

		publicKey = new PublicKey(N, e);

		privateKey = new PrivateKey(N, phi, e, d, primOne, primTwo);

	}

	@Override
	public String toString() {
		return publicKey.toString() + "\n" + privateKey.toString();
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void print() {
		publicKey.print();
		privateKey.print();
	}

	/**
	 * Gives the same output as the static exportToBase64String applied to this key.
	 */
	public String exportToBase64String() {
		return encodeBigInteger(getPublicKey().getN()) + "<N>"
				+ encodeBigInteger(getPublicKey().getE()) + "<E>"
				+ encodeBigInteger(getPrivateKey().getD()) + "<D>"
				+ encodeBigInteger(getPrivateKey().getPhi()) + "<phi>"
				+ encodeBigInteger(getPrivateKey().getPrimOne()) + "<prim1>"
				+ encodeBigInteger(getPrivateKey().getPrimTwo()) + "<prim2>";

	}

	public static String exportToBase64String(RsaKey rsaKey) {

		return encodeBigInteger(rsaKey.getPublicKey().getN())
				+ "<N>"
				+ encodeBigInteger(rsaKey.getPublicKey().getE())
				+ "<E>"
				+ encodeBigInteger(rsaKey.getPrivateKey().getD())
				+ "<D>"
				+ encodeBigInteger(rsaKey.getPrivateKey().getPhi())
				+ "<phi>"
				+ encodeBigInteger(rsaKey.getPrivateKey().getPrimOne())
				+ "<prim1>" + encodeBigInteger(rsaKey.getPrivateKey().getPrimTwo()) + "<prim2>";

	}

	/**
	 * Expects tags in the order N, E, D, phi, prim1, prim2, and each field is the text before its
	 * tag; a missing tag before <prim2> throws ArrayIndexOutOfBoundsException.
	 */
	public static RsaKey importFromBase64String(String keyString) {

		BigInteger N = decodeBigInteger(keyString.split("<N>")[0]);
		BigInteger E = decodeBigInteger(keyString.split("<N>")[1].split("<E>")[0]);
		BigInteger D = decodeBigInteger(keyString.split("<N>")[1].split("<E>")[1].split("<D>")[0]);
		BigInteger phi = decodeBigInteger(keyString.split("<N>")[1].split("<E>")[1].split("<D>")[1].split("<phi>")[0]);
		BigInteger prim1 = decodeBigInteger(keyString.split("<N>")[1].split("<E>")[1].split("<D>")[1].split("<phi>")[1].split("<prim1>")[0]);
		BigInteger prim2 = decodeBigInteger(keyString.split("<N>")[1].split("<E>")[1].split("<D>")[1].split("<phi>")[1].split("<prim1>")[1].split("<prim2>")[0]);
		
		return new RsaKey(N, phi, E, D, prim1, prim2);
	}

	private static String encodeBigInteger(BigInteger bigInteger) {
		// Base64 text of the two's-complement bytes, from the project's Base64 helper with flag 0;
		// decodeBigInteger reverses it.
		return Base64.encodeToString(bigInteger.toByteArray(), 0);
	}
	
	private static BigInteger decodeBigInteger(String encoded) {
		return new BigInteger(Base64.decode(encoded, 0));
	}
	
	public static RsaKey importFromByteArray(byte[] bytes) {
		
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// Six 4-byte big-endian lengths come first, then the fields in the same order; ByteBuffer
		// throws BufferUnderflowException if the array is shorter than they state.
		int lenN = bb.getInt();
		int lenE = bb.getInt();
		int lenD = bb.getInt();
		int lenPHI = bb.getInt();
		int lenPRIM1 = bb.getInt();
		int lenPRIM2 = bb.getInt();

		byte[] N = new byte[lenN];
		byte[] E = new byte[lenE];
		byte[] D = new byte[lenD];
		byte[] PHI = new byte[lenPHI];
		byte[] prim1 = new byte[lenPRIM1];
		byte[] prim2 = new byte[lenPRIM2];
		
		bb.get(N);
		bb.get(E);
		bb.get(D);
		bb.get(PHI);
		bb.get(prim1);
		bb.get(prim2);

		BigInteger n = new BigInteger(N);
		BigInteger e = new BigInteger(E);
		BigInteger d = new BigInteger(D);
		BigInteger phi = new BigInteger(PHI);
		BigInteger PRIM1 = new BigInteger(prim1);
		BigInteger PRIM2 = new BigInteger(prim2);
		
		return new RsaKey(n, phi, e, d, PRIM1, PRIM2);
	}

	public static byte[] exportToByteArray(RsaKey rsaKey) {
		// N,E,D,PHI,PRIM1,PRIM2;

		byte[] N = rsaKey.getPublicKey().getN().toByteArray();
		byte[] E = rsaKey.getPublicKey().getE().toByteArray();
		byte[] D = rsaKey.getPrivateKey().getD().toByteArray();
		byte[] phi = rsaKey.getPrivateKey().getPhi().toByteArray();
		byte[] prim1 = rsaKey.getPrivateKey().getPrimOne().toByteArray();
		byte[] prim2 = rsaKey.getPrivateKey().getPrimTwo().toByteArray();

		// Each length is a 4-byte big-endian int; for example, E = 65537 is the three bytes 01 00
		// 01, so its header is 00 00 00 03.
		byte[] lenN = ByteBuffer.allocate(4).putInt(N.length).array();
		byte[] lenE = ByteBuffer.allocate(4).putInt(E.length).array();
		byte[] lenD = ByteBuffer.allocate(4).putInt(D.length).array();
		byte[] lenPHI = ByteBuffer.allocate(4).putInt(phi.length).array();
		byte[] lenPRIM1 = ByteBuffer.allocate(4).putInt(prim1.length).array();
		byte[] lenPRIM2 = ByteBuffer.allocate(4).putInt(prim2.length).array();
		
		// 24 bytes cover the six length headers and the rest is the sum of the field lengths, so
		// the puts below fill the buffer exactly.
		ByteBuffer bb = ByteBuffer.allocate(N.length + 24 +
				+ E.length + D.length + phi.length
				+ prim1.length + prim2.length);
		
		bb.put(lenN);
		bb.put(lenE);
		bb.put(lenD);
		bb.put(lenPHI);
		bb.put(lenPRIM1);
		bb.put(lenPRIM2);
	
		bb.put(N);
		bb.put(E);
		bb.put(D);
		bb.put(phi);
		bb.put(prim1);
		bb.put(prim2);
		
		return bb.array();
	}

}
