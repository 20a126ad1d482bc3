/*
 * Builds a chooser dialog listing three ways to raise security with a partner: code, QR code and
 * password, each drawn as a clickable row. Clicking a row highlights it, clears the highlight on
 * the others and enables OK. OK runs the selected row's onOk, which may open a follow-up dialog,
 * and then closes this one. Cancel is handed to the hosting activity, which must implement
 * MAC_AUTH_POPUP_INTERFACE or construction fails. The shared selectedElement field links row
 * clicks to the OK handler.
 */
package com.garvarix.red_messenger.IncreaseSecurity.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.interfaces.MAC_AUTH_POPUP_INTERFACE;

import java.util.ArrayList;

public class MAC_AUTH_POPUP extends AlertDialog.Builder {
	
	protected MAC_AUTH_POPUP_INTERFACE macAuthPopupInterface;
	protected Activity activity;
	protected View rootView;
	protected TextView Title;
	protected LinearLayout macAuthOptions;
	protected Button cancelButton;
	protected Button okButton;
	protected ArrayList<Element> macOptions;
	protected Element selectedElement;
	protected MAC_AUTH_POPUP macAuthPopup;
	protected AlertDialog alertDialog;
	protected long partnerID;
	/**
	 * Builds the MAC_AUTH_POPUP and adds the elements to the layout
	 * @param activity
	 */
	public MAC_AUTH_POPUP(Activity activity,long partnerID) {
		super(activity);
		// initVariables must come first because the later steps read activity. setViews must
		// precede addElements and setListeners, which use the views it finds.
		initVariables(activity, partnerID);
		initInterfaces();
		setViews();
		addElements(macAuthOptions);
		setListeners();
		setView(rootView);
		getActivity();
		setStyle();
	}
	
	
    private void initVariables(Activity activity, long partnerID){
    	macOptions = new ArrayList<Element>();
    	macAuthPopup = this;
    	this.activity = activity;
    	this.partnerID = partnerID;
    }
    
    private void initInterfaces(){
    	// Fails fast with IllegalArgumentException when the activity cannot receive the cancel
    	// callback.
    	if(!(getActivity() instanceof MAC_AUTH_POPUP_INTERFACE)){
    		throw new IllegalArgumentException(getActivity() + " must implement interface MAC_AUT_POPUP_INTERFACE");
    	}
    	
    	macAuthPopupInterface = (MAC_AUTH_POPUP_INTERFACE) getActivity();
    }
    
    private void setViews(){
    	LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.macauthpopup, (ViewGroup)activity.findViewById(R.id.macauthpopup_root));
		Title = (TextView) rootView.findViewById(R.id.macauthpopup_title);
		macAuthOptions = (LinearLayout) rootView.findViewById(R.id.macauthpopup_linearlayout);

		//Cancel and OK Button
		cancelButton = (Button) rootView.findViewById(R.id.mac_auth_popup_cancel);
		okButton = (Button) rootView.findViewById(R.id.mac_auth_popup_ok);
    	// OK stays disabled until the user clicks a row, even though selectedElement already
    	// points at the code row.
    	okButton.setEnabled(false);
    }
    
    private void setListeners(){
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing is left to the activity, which receives the dialog; this handler does
				// not dismiss it.
				macAuthPopupInterface.onMacAuthPopupCancelButtonPressed(alertDialog);
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs the chosen option before closing. dismiss uses the stored alertDialog, so
				// create must have been called first.
				selectedElement.onOk();
				dismiss();
			}
		});
    }
    
    private void setStyle(){
    	
    }
    
	private Activity getActivity(){
		return activity;
	}
    
	private void addElements(LinearLayout ll){
		CodeElement codeElement = new CodeElement(getActivity());
		macOptions.add(codeElement);
		ll.addView(codeElement);
		// This is the default selection before any click, with no highlight and OK still disabled.
		selectedElement = codeElement;
		
		QRElement qrElement = new QRElement(getActivity());
		macOptions.add(qrElement);
		ll.addView(qrElement);
		
		PassElement passElement = new PassElement(getActivity());
		macOptions.add(passElement);
		ll.addView(passElement);
	}
	
	private void unCheckItems(){
		// Clears the highlight and checked flag on every row; setChecked calls this before marking
		// one row.
		for (Element element : macOptions) {
			element.setChecked(false);
		}
	}
	
	
	
	public void dismiss(){
		alertDialog.dismiss();
	}
    
	@Override
	public AlertDialog create() {
		alertDialog = super.create();
		return alertDialog;
	}
	

	
	/**
	 * One clickable option row. It inflates its own layout into itself and forwards clicks to
	 * onElementClick, while subclasses supply the title, description and icon and define onOk.
	 */
	abstract class Element extends RelativeLayout{

		Activity activity;
		private boolean isChecked = false;
		private String title;
		private String description;
		private int image;
		private View rootView;
		private TextView titleView;
		private ImageView iv;
		private TextView descriptionView;
		
		public Element(Activity activity, String title, String description, int image) {
			super(activity);
			this.activity = activity;
			this.title = title;
			this.description = description;
			this.image = image;
			initializeView();
			this.setBackgroundResource(R.drawable.macpopelementborder);
			
			setTitle(title);
			setDescription(description);
			setImage(image);
			setClickable(true);
			this.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onElementClick();
				}
			});
		}
		
		private void initializeView(){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(R.layout.macauthpopupelement, this);
			titleView = (TextView) rootView.findViewById(R.id.macauthpopupelement_title);
			iv = (ImageView) rootView.findViewById(R.id.macauthpopupelement_icon);
			descriptionView = (TextView) rootView.findViewById(R.id.macauthpopupelement_description);
		}

		public void onElementClick(){
			Log.d("MAC_AUTH_POPUP", "MAC Option clicked");
			// The highlight change and OK enabling are posted to the UI thread, while
			// selectedElement is updated at once. Clicking a row that is already checked changes
			// nothing visible.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (!isChecked) {
						setChecked(true);
						okButton.setEnabled(true);
					}
					
				}
			});
			selectedElement = this;
		}	
		public abstract void onOk();
		
		public void setChecked(boolean check){
			// Checking first unchecks every row, this one included, and then sets the blue border,
			// so exactly one row is highlighted.
			if (check) {
				unCheckItems();
				this.setBackgroundResource(R.drawable.macpopelementborder_blue);
				
			}else{
				this.setBackgroundResource(R.drawable.macpopelementborder);
			}
			// This flag is what onElementClick tests to skip re-checking a row that is already
			// highlighted.
			this.isChecked = check;
		}
		
		public void setTitle(String title){
			this.title = title;
			titleView.setText(title);
		}
		
		public void setDescription(String description){
			this.description = description;
			descriptionView.setText(description);
		}
		
		public void setImage(int image){
			iv.setImageResource(image);
			this.image = image;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getDescription() {
			return description;
		}
		
		public int getImageID() {
			return image;
		}
	}
	
	class CodeElement extends Element{

		public CodeElement(Activity activity) {
			super(activity, "Code", "Erhöhen Sie die sicherheit anhand eines Persönlichen Code austausches", R.drawable.macelementcode);
		}

		@Override
		public void onOk() {
			// Opens the code exchange dialog for the same partner. create runs before show so that
			// the new dialog's dismiss has a dialog to close.
			CodeDialog cd = new CodeDialog(getActivity(), partnerID);
			AlertDialog ad = cd.create();
			ad.show();
		}
		
	}

	
	class QRElement extends Element{

		public QRElement(Activity activity) {
			super(activity, "QR-Code", "Erhöhen Sie die sicherheit anhand eines QR-Codes", R.drawable.macelementcode);
		}

		@Override
		public void onOk() {
			
		}
	}

	class PassElement extends Element{

		public PassElement(Activity activity) {
			super(activity, "Passwort", "Erhöhen Sie die sicherheit anhand eines gemeinsamen Passwortes", R.drawable.macelementcode);
		}

		@Override
		public void onOk() {
			// Opens the shared-password dialog for the same partner, created before it is shown.
			PassDialog pd = new PassDialog(getActivity(), partnerID);
			AlertDialog ad = pd.create();
			ad.show();
		}
	}
}
