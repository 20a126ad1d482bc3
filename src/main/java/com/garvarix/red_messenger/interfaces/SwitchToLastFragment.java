package com.garvarix.red_messenger.interfaces;

/**
 * Common interface to switch back to the previous fragment.
 */
public interface SwitchToLastFragment {
	/**
	 * Takes no arguments; the implementer tracks which fragment came before.
	 */
	public void switchToLastFragment();
}
