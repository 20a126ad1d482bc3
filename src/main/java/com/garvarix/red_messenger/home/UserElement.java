/*
 * A list entry for a contact: it shows a name, the given ID, a fixed type label and a description.
 * A tap opens a dialog asking whether to add that ID. The constructor inflates the layout into the
 * element, looks up the inner root layout, fills the texts and only then calls setListener, which
 * needs rootLayout.
 */
package com.garvarix.red_messenger.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvarix.red_messenger.R;

public class UserElement extends HomeElement {

	TextView titleView,klicksView,typeView,descriptionView;
	RelativeLayout rootLayout;
	View rootView;
	Context context;
	private String uid;
	
	public UserElement(Context context,String title,String uid,String description) {
		super(context);
		this.title = title;
		this.uid = uid;
		this.context = context;
		LayoutInflater layoutInflater
        	= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = layoutInflater.inflate(R.layout.userelement, this, true);
		// Inner root of the inflated layout; the click listener is set on it, not on the element.
		rootLayout = (RelativeLayout)rootView.findViewById(R.id.userelement_root);
		titleView = (TextView) rootView.findViewById(R.id.userElementTitle);
		klicksView = (TextView) rootView.findViewById (R.id.userElementID);
		typeView = (TextView) rootView.findViewById(R.id.userElementType);
		descriptionView = (TextView) rootView.findViewById(R.id.userElementDescription);	
		titleView.setText(title);
		// The ID string is shown as given, unformatted.
		klicksView.setText(uid);
		typeView.setText("Kontakt");
		descriptionView.setText(description);
		Type = HomeElement.User;
		this.title = title;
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
				Log.d("UserElement","OnClick Called!");
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// This builder message is replaced by the setMessage call below, so the dialog
				// shows the add question instead.
				builder.setMessage("Are you sure you want to exit?")
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Cancel closes the dialog through a cancel event.
										dialog.cancel();
									}
								})
						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
				AlertDialog alertDialog = builder.create();
				// Title and message are set on the built dialog before show(), so they override
				// the builder's values.
				alertDialog.setTitle("Hinzuf\u00fcgen");
				alertDialog.setMessage("M\u00f6chten Sie " + uid + " hinzuf\u00fcgen?");
				
				alertDialog.show();
			}
		});
		
		
	}

}
