/*
 * Shows a dialog where the user enters a shared password for a partner. OK accepts passwords of
 * six or more characters: it stores a MAC built from the password, shows a success message, marks
 * the partner's status as finished and closes the dialog. Shorter input shows a red error and
 * keeps the dialog open. Cancel only closes the dialog.
 */
package com.garvarix.red_messenger.IncreaseSecurity.Dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.sql.Types.MAC;

public class PassDialog extends IncreaseDialog {
	
	private TextView errorView;
	private Button cancelButton;
	private Button okButton;
	private EditText codeInView;
	
	public PassDialog(Activity activity, long partnerID){
		super(activity, partnerID, R.layout.passdialog, R.id.passdialog_rootview);
	}

	@Override
	protected void setViews(View rootView) {
		cancelButton = (Button) rootView.findViewById(R.id.passdialog_cancel);
		okButton = (Button) rootView.findViewById(R.id.passdialog_ok);
		codeInView = (EditText) rootView.findViewById(R.id.passdialog_edittext);
		errorView = (TextView) rootView.findViewById(R.id.passdialog_error);
	}
	
	@Override
	protected void setListeners() {
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String codeIn = readStringFromEditText(codeInView);
				
				// The length must exceed five, so abcde with five characters is refused and abcdef
				// is accepted.
				if (codeIn.length() > 5) {
					// The password fills both code slots of the MAC, unlike the code dialog, which
					// stores its own code and the partner's code separately.
					MAC mac = new MAC(0, codeIn, codeIn, partnerID);
					// Saving new MAC
					getSettings().setMacsById(mac);
	
					//success prompt
					setErrorView(true, "Erfolgreich");
					
					//Connection Status
					getSettings().setDHStatusById(Long.valueOf(partnerID).toString(), Settings.DHStatus.SECURITY_PLUS_FINISHED);
					// Closes through the base class, which needs create to have been called on
					// this builder.
					dismiss();
				}else {
					setErrorView(false, "Das Passwort muss mindestens 6 Zeichen lang sein");
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();			
			}
		});
	}	
	
	/**
	 * Makes the message view visible with the text, green on success and red on error.
	 */
	public void setErrorView(boolean success, String text){
		if (success) {
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(text);
			errorView.setTextColor(Color.GREEN);
		}else{
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(text);
			errorView.setTextColor(Color.RED);
		}
	}
}
