/*
 * Holds the checked exception type that the RSA key generation methods declare for invalid
 * parameters.
 */
package com.garvarix.red_messenger.crypt.rsa;

public class Exceptions {

	public static class InvalidParametersException extends Exception {

		private static final long serialVersionUID = -2466533157614910663L;

		public InvalidParametersException(String s) {
			super(s);
		}

	}

}
