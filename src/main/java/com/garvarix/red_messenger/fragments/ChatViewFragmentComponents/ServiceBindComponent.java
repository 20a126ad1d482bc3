/*
 * Connects the chat screen to BGService. bindService starts the service and then binds to it
 * through the activity. On connection, the service is taken from its local binder and this
 * component registers itself with it. isBound follows the connection so that unbindService only
 * unbinds while bound, and getBGService binds again whenever no service is held. Callers receive
 * null from getBGService until onServiceConnected has run.
 */
package com.garvarix.red_messenger.fragments.ChatViewFragmentComponents;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.garvarix.red_messenger.BGService;
import com.garvarix.red_messenger.fragments.ChatViewFragment;

public class ServiceBindComponent {
	private Activity activity;
	private ServiceConnection myConnection;
	private BGService myService;
	private boolean debug;
	private boolean isBound;
	private ChatViewFragment chatViewFragment;
	public ServiceBindComponent(Activity activity, boolean debug, ChatViewFragment chatViewFragment) {
		this.debug = debug;
		this.activity = activity;
		myConnection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				isBound=false;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d("ChatView", "Binding to Service");
				// The cast only succeeds for the in-process binder that BGService returns.
				BGService.MyLocalBinder binder = (BGService.MyLocalBinder) service;
				myService = binder.getService();
				isBound = true;
				myService.setServiceBindComponent(serviceBindComponent);
			}
		};
	}
	/**
	 * Used from inside the anonymous ServiceConnection, where this means the connection; field
	 * initializers run before the constructor body, so it is already set.
	 */
	private ServiceBindComponent serviceBindComponent = this;
	
	public void bindService() {
		Intent i = new Intent(getActivity(), BGService.class);
		// Starting the service before binding means it keeps running after unbindService until it
		// is stopped.
		getActivity().startService(i);
		getActivity().bindService(i, myConnection, Context.BIND_AUTO_CREATE);
	}
	public void unbindService() {
		try {
			// Any exception from unbinding is swallowed.
			if(isBound) getActivity().unbindService(myConnection);
		} catch(Exception e) {}
	}
	
	public BGService getBGService() {
		if(debug)
			if(isBound) Log.d("ChatView", "is Bound");
		// Binding is asynchronous: this returns the current myService, which stays null until
		// onServiceConnected runs. The one connection is bound through the activity, as in
		// bindService, so that unbindService releases it.
		if(myService==null || isBound==false) {		    	   
				Intent i = new Intent(getActivity(), BGService.class);
				getActivity().startService(i);
		    	if(debug) Log.d("ChatView", "starting connection to Service");
		    	getActivity().bindService(i, myConnection, Context.BIND_AUTO_CREATE);
		}
		return myService;
		
	}
	private Activity getActivity() {
		return activity;
	}

}
