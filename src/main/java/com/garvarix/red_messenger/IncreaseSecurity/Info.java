/*
 * Declares the Info class in the IncreaseSecurity package; it has no members.
 */
package com.garvarix.red_messenger.IncreaseSecurity;

public class Info {

}
