/*
 * Holds one drawer entry's title, icon resource id and counter text; the counter is only meant to
 * show when isCounterVisible is true.
 */
package com.garvarix.red_messenger.navbar;

/**
 * One entry of the navigation drawer: title, icon and an optional counter.
 */
public class NavDrawerItem {
	private String title;
	private int icon;
	/**
	 * With the two-argument constructor, the counter stays at "0" and hidden, so the entry shows
	 * no counter.
	 */
	private String count = "0";
	private boolean isCounterVisible = false;

	public NavDrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public NavDrawerItem(String title, int icon, boolean isCounterVisible, String count) {
		this.title = title;
		this.icon = icon;
		this.isCounterVisible = isCounterVisible;
		this.count = count;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public String getCount() {
		return count;
	}

	public boolean getCounterVisibility() {
		return isCounterVisible;
	}
}
