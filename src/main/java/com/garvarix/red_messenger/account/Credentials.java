package com.garvarix.red_messenger.account;

import android.util.Log;

import com.garvarix.red_messenger.exceptions.Exceptions;

/**
 * Holds the pair of user id and oAUTH string.
 */
public class Credentials {

	/** The id of the user to identify in the database **/
	String id;

	/**
	 * The oAUTH-String to identify the user identifiable to the server
	 **/
	String oAUTH;

	/**
	 * Creates new Credentials
	 * 
	 * @param id
	 *            the id to identify the account
	 * @param oAUTH
	 *            the oAUTH to determine if you are really the account
	 */

	public Credentials(String id, String oAUTH) {
		this.id = id;
		this.oAUTH = oAUTH;

	}

	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public void setOAUTH(String oAUTH) {
		this.oAUTH = oAUTH;
	}

	public String getOAUTH() {
		return oAUTH;
	}

	/**
	 * Both values must be non-null and made only of ASCII digits, at least one digit: "0123"
	 * passes, while "" and "12a" throw. oAUTH is checked first, so when both are bad the message
	 * names oAUTH. The method never returns false.
	 */
	public static boolean isValidLoggedin(String id, String oAUTH)
			throws Exceptions.InvalidCredentialsException {
		if (oAUTH != null && oAUTH.matches("^[0-9]+$")) {
			Log.d("Credentials", "oAUTH MATCHES");
		} else {
			throw new Exceptions.InvalidCredentialsException("oAUTH dont Match");
		}
		if (id != null && id.matches("^[0-9]+$")) {
			Log.d("Credentials", "ID MATCHES");
		} else {
			throw new Exceptions.InvalidCredentialsException("ID dont Match");
		}
		return true;
	}

}
