/*
 * Declares the QRDialog class in the dialogs package; it has no members.
 */
package com.garvarix.red_messenger.IncreaseSecurity.Dialogs;

public class QRDialog {
}
