/*
 * Interface without any methods.
 */
package com.garvarix.red_messenger.interfaces;

public interface IncreaseDialogInterface {
}
