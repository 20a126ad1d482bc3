/*
 * Declares an empty public class with no fields or methods.
 */
package com.garvarix.red_messenger.crypt;

public class info {
}
