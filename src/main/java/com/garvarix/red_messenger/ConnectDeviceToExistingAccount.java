/*
 * An activity with no members of its own; all its behavior comes from Activity.
 */
package com.garvarix.red_messenger;

import android.app.Activity;

public class ConnectDeviceToExistingAccount extends Activity {
}
