/*
 * Builds an RSA key from two 2048-bit probable primes, which give N and phi. getE then picks a
 * public exponent coprime to phi, and getD takes its inverse modulo phi. The key is checked by
 * encrypting and decrypting 19 test numbers, and a failure starts generateRsaKey over. Most steps
 * print progress.
 */
package com.garvarix.red_messenger.crypt.rsa;

import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

public class RsaGen {

	/**
	 * Computes b^e by recursion on e, with one multiplication and one printed line per step, so
	 * the recursion depth equals e; any e of zero or less gives 1.
	 */
	public BigInteger pow(BigInteger b, BigInteger e) {

		BigInteger re = BigInteger.ONE;

		System.out.println("POW: B:" + b.toString() + " E: " + e.toString());
		// b^e
		if (e.compareTo(BigInteger.valueOf(0)) == 1) {
			re = b.multiply(pow(b, e.subtract(BigInteger.ONE)));
		}

		return re;
	}

	BigInteger primzahlGenerieren() {
		SecureRandom secureRandom = new SecureRandom();
		try {
			// If SHA1PRNG is unavailable, the default SecureRandom made above is kept.
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		}

		System.out.println("Benutze Algorythmus: "
				+ secureRandom.getAlgorithm());

		BigInteger re, i = BigInteger.ONE;

		System.out.println("generating (this may take a while;)");
		// Each prime has 2048 bits, so their product N has 4095 or 4096 bits.
		re = BigInteger.probablePrime(2048, secureRandom);

		return re;
	}

	BigInteger getE(BigInteger phi) {

		phi.divide(BigInteger.valueOf(2));
		BigInteger i = BigInteger.valueOf(65535);
		BigInteger re = BigInteger.ONE;
		boolean done = false;

		// first odd value from 65535 upwards that is coprime to phi
		while (!done && i.compareTo(phi) < 0) {

			// Example: if gcd(65535, phi) is 3, i steps to 65537 and is tested again; the loop
			// also ends once i is no longer below phi.
			re = i.gcd(phi);
			if (re.compareTo(BigInteger.ONE) != 0) {
				i = i.add(BigInteger.valueOf(2));
			} else {
				done = true;
			}
		}
		System.out.println("Next 1 ggt: " + i);

		return i;
	}

	BigInteger getD(BigInteger e, BigInteger phi)
			throws Exceptions.InvalidParametersException {

		BigInteger a = e;
		BigInteger b = phi;

		boolean done = false;

		ArrayList<Row> list = new ArrayList<Row>();

		BigInteger q = a.divide(b);
		BigInteger r = a.mod(b);

		list.add(new Row(a, b, q, r));

		// When e is smaller than phi, the first quotient is 0, so the next row divides phi by e.
		if (q.compareTo(BigInteger.ZERO) == 0) {
			a = b;
			b = e;
		} else {
			a = b;
			b = r;
		}

		while (!done) {
			q = a.divide(b);
			r = a.mod(b);

			list.add(new Row(a, b, q, r));

			if (r.compareTo(BigInteger.ZERO) == 0) {
				done = true;
			} else {
				a = b;
				b = r;
			}
		}

		Row row;
		BigInteger x = BigInteger.ZERO, y = BigInteger.ZERO, tmpX;

		row = list.get(list.size() - 1);
		y = row.b;

		int i = 2;
		while (i <= list.size()) {
			row = list.get(list.size() - i);
			i++;
			
			tmpX = x;
			
			x = y;
			y = tmpX.subtract(row.q.multiply(y));
		}

		// d is the inverse of e modulo phi, so e·d mod phi is 1; modInverse throws
		// ArithmeticException if e and phi share a factor.
		return e.modInverse(phi);
	}

	boolean rsaTester(BigInteger N, BigInteger phi, BigInteger e, BigInteger d,
			BigInteger testValue) {

		BigInteger i = testValue, ende;
		System.out.println("Testing value: " + testValue.toString());

		System.out.print(".");

		BigInteger c = i.modPow(e, N);

		ende = c.modPow(d, N);

		System.out.println("Ergebniss: " + ende.toString() + "\n");

		// The round trip c = v^e mod N, then c^d mod N, must give v back, which holds only for v
		// below N.
		if (testValue.compareTo(ende) == 0) {
			return true;
		} else {
			return false;
		}

	}

	public RsaKey generateRsaKey() throws Exceptions.InvalidParametersException {
		RsaGen crypto = new RsaGen();
		// p, q Primzahlen; N=pq; phi=(p-1)*(q-1); e; d
		BigInteger p, q, N, phi, e, d;

		System.out.println("Generating Prim 1");
		p = crypto.primzahlGenerieren();
		System.out.println("Generating Prim 2");
		q = crypto.primzahlGenerieren();

		N = p.multiply(q);
		phi = (p.subtract(BigInteger.ONE))
				.multiply((q.subtract(BigInteger.ONE)));
		e = crypto.getE(phi);
		d = crypto.getD(e, phi);

		RsaKey rsaKey = new RsaKey(N, phi, e, d, p, q);

		boolean realKey = true;
		System.out.print("Testing");
		for (int i = 0; i < 19; i++) {

			// Test values are ((i+4)/2)^i with integer division: i=0 gives 1, i=1 gives 2, i=2
			// gives 3^2=9, up to 11^18 at i=18, which still fits in a long.
			realKey = crypto.rsaTester(N, phi, e, d,
					BigInteger.valueOf((long) Math.pow((i + 4) / 2, i)));

			if (realKey == false) {
				System.out.println("Leider keine chiffre!");
				break;
			}
		}
		System.out.print("\n\n");

		if (realKey) {
			System.out.println("Key wurde erfolgreich erstellt und hat alle tests bestanden");
		} else {
			System.out.println("Neuer Key wird erstellt!");
			// A failed test rebuilds the whole key, new primes included, and that key replaces
			// this one.
			rsaKey = generateRsaKey();
		}

		return rsaKey;
	}

	public static void main(String[] args) {
		System.out.println("NOW generate rsa;)\n\n\n");
		RsaGen crypto = new RsaGen();
		RsaKey rsaKey = null;
		try {
			rsaKey = crypto.generateRsaKey();
		} catch (Exceptions.InvalidParametersException e) {
			e.printStackTrace();
		}

		rsaKey.print();

		try {
			// The files get the toString forms, so privateKey.txt holds N and D as decimal text.
			PrintWriter writer = new PrintWriter("publicKey.txt", "UTF-8");
			writer.println(rsaKey.getPublicKey().toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			PrintWriter writer = new PrintWriter("privateKey.txt", "UTF-8");
			writer.println(rsaKey.getPrivateKey().toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out
				.println("Key wurde in datei geschrieben [publicKey.txt,privateKey.txt]");

	}

	/**
	 * One step of the Euclidean table built in getD: dividend a, divisor b, quotient q and
	 * remainder r.
	 */
	class Row {
		private BigInteger a, b, r, q;

		Row(BigInteger a, BigInteger b, BigInteger q, BigInteger r) {
			this.a = a;
			this.b = b;
			this.r = r;
			this.q = q;
		}

		public void print() {
			System.out.println("*ROW A: " + a.toString() + " B: "
					+ b.toString() + " Q: " + q.toString() + " R: "
					+ r.toString());
		}
	}

}
