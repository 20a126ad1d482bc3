/*
 * Returns a SecureRandom number of length bits as base-36 text, so length counts bits, not
 * characters.
 */
package com.garvarix.red_messenger.random;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class AlphaNumeric {

    private SecureRandom random = new SecureRandom();

    public String getRandomString(short length) {
        return new BigInteger(length, random).toString(36);
    }

}
