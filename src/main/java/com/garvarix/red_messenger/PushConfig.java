package com.garvarix.red_messenger;

/**
 * Constants for GCM setup. GOOGLE_SENDER_ID is read into Push.SENDER_ID and passed to
 * gcm.register.
 */
public class PushConfig {
    // Sender ID
    static final String GOOGLE_SENDER_ID = "YOUR_GCM_SENDER_ID";


    // Tag used on log messages.
    static final String TAG = "GCM";

    // Message from Messeger server
    static final String EXTRA_MESSAGE = "message";

    // Display message in main activity
    static final String DISPLAY_MESSAGE_ACTION = "com.garvarix.red_messenger.DISPLAY_MESSAGE";
}
