/*
 * Base for views that are listed in a LinearLayout; each subclass inflates its own layout, records
 * a title and one of the type codes below, and adds or removes itself.
 */
package com.garvarix.red_messenger.home;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class HomeElement extends RelativeLayout {
	
	public static int Group = 0;
	public static int Info = 1;
	public static int Dummy = -2;
	public static int Cathegory = 2;
	public static int Link = 3;
	public static int AppPromotion = 4;
	public static int User = 5;
	
	protected String title;
	/**
	 * Set by each subclass constructor to one of the codes above.
	 */
	protected int Type;
	
	public HomeElement(Context context) {
		super(context);
	} 
	
	public abstract void insertInLinearLayout(LinearLayout mainList);
	public abstract void delete(LinearLayout mainList);
	public abstract void setListener(Context context);
}
