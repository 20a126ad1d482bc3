package com.garvarix.red_messenger.interfaces;

import android.app.AlertDialog;

/**
 * Both callbacks receive the popup dialog itself, letting the listener act on it.
 */
public interface MAC_AUTH_POPUP_INTERFACE  {
	/**
	 * Interface Functions fro the Mac Auth Popup
	 */

	public void onMacAuthPopupVisible(AlertDialog popupDialog);
	public void onMacAuthPopupCancelButtonPressed(AlertDialog popupDialog);
	
}
