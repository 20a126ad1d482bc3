/*
 * A list entry that shows a title, clicks, type and description, and opens its URL when tapped.
 * The constructor inflates the layout into the element and fills the texts. It then attaches the
 * click listener, which needs rootLayout and url to be set first. A tap sends an ACTION_VIEW
 * intent; when no installed app can handle it, a short toast is shown instead of the exception
 * escaping.
 */
package com.garvarix.red_messenger.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvarix.red_messenger.R;

public class LinkElement extends HomeElement {
	
	TextView titleView,klicksView,typeView,descriptionView;
	String url;
	View rootLayout;
	
	public LinkElement(final Context context,String title,String klicks,String type,String description,String url) {
		super(context);
		
		LayoutInflater layoutInflater
        	= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this element itself, so the listener below
		// covers the whole entry.
		rootLayout = layoutInflater.inflate(R.layout.linkelement, this, true);
		
		titleView = (TextView) rootLayout.findViewById(R.id.linkElementTitle);
		klicksView = (TextView) rootLayout.findViewById (R.id.linkElementClicks);
		typeView = (TextView) rootLayout.findViewById(R.id.linkElementType);
		descriptionView = (TextView) rootLayout.findViewById(R.id.linkElementDescription);
		
		titleView.setText(title);
		klicksView.setText(klicks);
		typeView.setText(type);
		descriptionView.setText(description);
		Type = HomeElement.Link;
		this.title = title;
		this.url = url;
		// Must stay after rootLayout is assigned, since setListener uses it at once.
		setListener(context);
	}

	@Override
	public void insertInLinearLayout(LinearLayout mainList) {
		mainList.addView(this);
		
	}

	@Override
	public void delete(LinearLayout mainList) {
		mainList.removeView(this);
		
	}

	@Override
	public void setListener(final Context context) {
		rootLayout.setClickable(true);
		rootLayout.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				// The url is only read here, at tap time, so a later change to the field affects
				// the next tap.
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The url is parsed at click time; if no app handles it (e.g. no scheme), a toast
				// says so.
				Uri u = Uri.parse(url);
				i.setData(u);
				try {
					context.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "Link kann nicht ge\u00f6ffnet werden", Toast.LENGTH_SHORT).show();
				}
					
			}
		});
		
	}

}
