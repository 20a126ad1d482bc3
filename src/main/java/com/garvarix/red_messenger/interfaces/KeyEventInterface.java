/*
 * Callback for a key release, with key code and event.
 */
package com.garvarix.red_messenger.interfaces;

import android.view.KeyEvent;

public interface KeyEventInterface {
	public boolean onKeyUP(int keyCode,KeyEvent event);
}
