/*
 * Holds static constants for the version number, version name and code name.
 */
package com.garvarix.red_messenger.crypt.about;

public class Version {

    public static int number = 5;
    public static String versionName = "0.5";
    public static String  codeName = "Happy crypto";
    public static String author = "Jane Doe";
}
