/*
 * Shows a dialog that displays a 128-character code, generated when the dialog is built, for the
 * user to pass to the partner, and reads the partner's code back. On OK, the entered code must
 * differ from the generated one, ignoring case, and be at least five characters long. The
 * generated code and the entered code are then stored as a code-type MAC for the partner, and the
 * partner's status is set to finished before the dialog closes. Setup runs through the base
 * constructor's hooks in order: initVariables, then setViews, then setListeners.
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
import com.garvarix.red_messenger.random.AlphaNumeric;
import com.garvarix.red_messenger.sql.Types.MAC;

public class CodeDialog extends IncreaseDialog{

	private TextView errorView;
	private Button cancelButton;
	private Button okButton;
	private EditText codeInView;
	private TextView codeForPartnerView;
	/**
	 * Filled by initVariables during the base constructor. These fields must keep no initializers,
	 * since initializers would run after the base constructor and overwrite the values it set.
	 */
	private String randomString;
	private AlphaNumeric alphaNumericRandom;
	
	public CodeDialog(Activity activity, long partnerID) {
		super(activity, partnerID, R.layout.codedialog, R.id.codedialog_rootview);
	}

	protected void setViews(View rootView) {
		errorView = (TextView) rootView.findViewById(R.id.passdialog_error);
		cancelButton = (Button) rootView.findViewById(R.id.codedialog_cancel);
		okButton = (Button) rootView.findViewById(R.id.codedialog_ok);
		codeInView = (EditText) rootView.findViewById(R.id.passdialog_edittext);
		
		codeForPartnerView = (TextView) rootView.findViewById(R.id.codedialog_hash);
		
		// Relies on initVariables having already generated the code, which the base constructor
		// calls before setViews.
		codeForPartnerView.setText(randomString);
	}

	protected void initVariables(Activity activity){
		super.initVariables(activity);
		alphaNumericRandom = new AlphaNumeric();
		randomString = alphaNumericRandom.getRandomString((short) 128);
	}
	
	
	protected void setListeners(){
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String inCode = readStringFromEditText(codeInView);
				
				// Rejects the user's own code typed back, compared case-insensitively, so only a
				// code that differs from the generated one is stored.
				if (isSameInputAsGenerated(inCode)) {
					setErrorView(false, "Der eingegebene Code darf nicht mit ihrem generierten code übereinstimmen");
				}else{
					// The length must exceed four, so a four-character input like abcd is refused
					// and abcde is accepted.
					if (inCode.length() > 4) {
						MAC mac = new MAC(MAC.MAC_TYPE_CODE, randomString, inCode, partnerID);
						// Saving new MAC
						getSettings().setMacsById(mac);
		
						//success prompt
						setErrorView(true, "Erfolgreich");
						
						//Connection Status
						getSettings().setDHStatusById(Long.valueOf(partnerID).toString(), Settings.DHStatus.SECURITY_PLUS_FINISHED);
						dismiss();
					}else{
						setErrorView(false, "Der eingegebene Code ist zu kurz");
					}
				}
			}
		});
	}	
	
	private boolean isSameInputAsGenerated(String inCode){
		return randomString.equalsIgnoreCase(inCode);
	}
	
	public void setErrorView(boolean success, String text){
		// Makes the message view visible with the given text, green on success and red on error.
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
