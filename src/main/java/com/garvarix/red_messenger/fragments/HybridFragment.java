/*
 * Base class for the app's fragments: the host activity must implement OnFragmentChangedListener,
 * and each attach reports the fragment to it. It also inflates root views with a left padding set
 * through setTabletPadding, and makes subclasses supply back-press and key-up handling.
 */
package com.garvarix.red_messenger.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.garvarix.red_messenger.interfaces.KeyEventInterface;
import com.garvarix.red_messenger.interfaces.Listeners.BackPressListener;
import com.garvarix.red_messenger.interfaces.Listeners.OnFragmentChangedListener;

import java.security.InvalidParameterException;

public abstract class HybridFragment extends Fragment implements BackPressListener, KeyEventInterface{
	protected OnFragmentChangedListener onFragmentChangedListener;
	protected int tabletPadding = 0;
	
	/**
	 * Pads only the left edge; setTabletPadding must be called before the view is made for the
	 * padding to apply.
	 */
	protected View inflateRootView(LayoutInflater inflater, int id, ViewGroup container){

        Log.d("HybridFragment", "inflateRootView() padding="+tabletPadding);
		View rootView = inflater.inflate(id, container, false);
		rootView.setPadding(tabletPadding, 0, 0, 0);
		
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Any other host throws InvalidParameterException; a valid host is notified on every
		// attach, including re-attaches.
		if(activity instanceof OnFragmentChangedListener == false){
			throw new InvalidParameterException(""+activity+" has to import OnFragmentChangedListener");
		}else{
			onFragmentChangedListener = (OnFragmentChangedListener) activity;
			onFragmentChangedListener.onFragmentChanged(this);
		}
		
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	public void onRestart(){}
	public void setTabletPadding(int i){
		tabletPadding = i;
	}
	
	
	/**
	 * Height of the status bar, taken as the gap between the visible frame top and the content
	 * view top, plus the action bar height; e.g. 25 and 0 with a 48 pixel action bar gives 73.
	 */
	private int getStatusPadding() {
		Rect rectangle = new Rect();
		Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int statusBarHeight = rectangle.top;
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		int statusbarHeight =  Math.abs(statusBarHeight-contentViewTop);
		
		ActionBar ab = getActivity().getActionBar();
		return statusbarHeight + ab.getHeight();
	}
	
	@Override
	public abstract boolean onKeyUP(int keyCode, KeyEvent event);
	@Override
	public abstract void onBackPressed();

}
