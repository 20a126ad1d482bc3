/*
 * Two constants naming a left and a right side.
 */
package com.garvarix.red_messenger;

enum Side {
	LEFT,RIGHT

}
