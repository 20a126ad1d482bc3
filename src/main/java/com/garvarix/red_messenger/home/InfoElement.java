/*
 * A list entry that inflates its layout into itself and shows four given texts (title, clicks,
 * type and description), with no click action.
 */
package com.garvarix.red_messenger.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvarix.red_messenger.R;

public class InfoElement extends HomeElement {

	TextView titleView,klicksView,typeView,descriptionView;
	
	public InfoElement(Context context,String title,String klicks,String type,String description) {
		super(context);
		
		LayoutInflater layoutInflater
        	= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the layout becomes a child of this element, so the element itself
		// is what gets added to or removed from the list.
		View rootLayout = layoutInflater.inflate(R.layout.infoelement, this, true);
		
		titleView = (TextView) rootLayout.findViewById(R.id.infoElementTitle);
		klicksView = (TextView) rootLayout.findViewById (R.id.infoElementClicks);
		typeView = (TextView) rootLayout.findViewById(R.id.infoElementType);
		descriptionView = (TextView) rootLayout.findViewById(R.id.infoElementDescription);
		
		titleView.setText(title);
		klicksView.setText(klicks);
		typeView.setText(type);
		descriptionView.setText(description);
		Type = HomeElement.Info;
		this.title = title;
	}

	@Override
	public void insertInLinearLayout(LinearLayout mainList) {
		mainList.addView(this);
		
	}

	@Override
	public void delete(LinearLayout mainList) {
		mainList.removeView(this);
	}

	/**
	 * Does nothing, so the entry does not react to taps.
	 */
	@Override
	public void setListener(Context context) {
		
	}

}
