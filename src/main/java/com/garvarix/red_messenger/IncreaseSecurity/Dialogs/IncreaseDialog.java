/*
 * Base builder for the security dialogs. Its constructor runs the subclass hooks in a fixed order:
 * initVariables, inflate, setViews and setListeners. It then stores the partner ID, attaches the
 * inflated view and creates the Settings object. Subclasses may read partnerID and getSettings
 * only inside listeners, because those run after construction has finished.
 */
package com.garvarix.red_messenger.IncreaseSecurity.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garvarix.red_messenger.Settings;

public abstract class IncreaseDialog extends AlertDialog.Builder {
	
	
	private Activity activity;
	private View rootView;
	protected AlertDialog alertDialog;
	private Settings settings;
	protected long partnerID;
	
	/**
	 * Builds the dialog from the given layout for the given partner
	 * @param activity
	 */
	public IncreaseDialog(Activity activity,long partnerID, int layoutId, int layoutRootId) {
		super(activity);
		// Runs first so that activity is set before inflate uses it.
		initVariables(activity);
		inflate(layoutId, layoutRootId);
		setViews(rootView);
		setListeners();
		this.partnerID = partnerID;
		setView(rootView);
		settings = new Settings(activity);
	}
	
	
	protected void inflate(int layoutId, int layoutRootId){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(layoutId, (ViewGroup)getActivity().findViewById(layoutRootId));
	}
	
	
	protected void initVariables(Activity activity){
		this.activity = activity;
		setTitle("Sicherheit Erhöhen");
	}
	
	
	protected abstract void setViews(View rootView);
	
	
	protected abstract void setListeners();
	
	@Override
	public AlertDialog create() {
		// Keeps the created dialog so that dismiss can close it; calling dismiss before create
		// would throw a NullPointerException.
		alertDialog = super.create();
		return alertDialog;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	public View getRootView() {
		return rootView;
	}
	
	protected String readStringFromEditText(EditText editText){
    	return editText.getText().toString();
    }
	
	public void dismiss(){
		alertDialog.dismiss();
	}
	
	public Settings getSettings() {
		return settings;
	}
	
}
