/*
 * Dialog for picking one color and saving it to Settings. Before showing it, the host sets the
 * activity, the starting color, the StyleSelector key naming which color to change, and the
 * StyleSelector. onCreateView builds the wheel with saturation-value and opacity bars and tracks
 * the last picked color. The OK button writes that color to the setting the key names. The key and
 * both colors survive recreation through the saved state, and destruction asks the StyleSelector
 * to refresh.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * Fragment for choosing a color
 */
public class ColorPickerDialog extends DialogFragment {

	View root;
	Activity activity;
	
	public ColorPickerDialog() {
	}
	
	ColorPicker colorPicker;
	SVBar svBar;
	OpacityBar opacityBar;
    Button okButton;
	StyleSelector styleSelector;
    Settings settings;
    /**
     * The OK handler compares this key with the StyleSelector constants; with the empty default no
     * branch matches and OK only closes the dialog.
     */
    String colorObject = "";
    int initialColor = 0xFFFFFF;
    /**
     * Holds the initial color until the wheel reports a change, so pressing OK without touching
     * the wheel saves the starting color again.
     */
    int resultColor = 0xFFFFFF;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system (e.g. after a rotation) no setter has run: the host StyleSelector
		// and the values saved below stand in.
		if (savedInstanceState != null) {
			activity = getActivity();
			styleSelector = (StyleSelector) activity;
			colorObject = savedInstanceState.getString("colorObject");
			initialColor = savedInstanceState.getInt("initialColor");
			resultColor = savedInstanceState.getInt("resultColor");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("colorObject", colorObject);
		outState.putInt("initialColor", initialColor);
		outState.putInt("resultColor", resultColor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 
        // setActivity must be called before the view is created (onCreate sets it after a
        // recreation), because both objects are built from activity.
        BubbleStyle bubbleStyle = new BubbleStyle(activity);
        settings = new Settings(activity);
       
        // A root kept from an earlier onCreateView is first detached from its old parent, so the
        // same view is not left attached twice.
        if(root != null){
              ViewGroup parent = (ViewGroup) root.getParent();
              if(parent != null) parent.removeView(root);
        }      
        try{
              // With attachToRoot true, inflate returns container itself when it is non-null, and
              // the inflated layout only when container is null; the lookups below search
              // whichever it returned.
              root = inflater.inflate(R.layout.colorpicker, container, true);
              colorPicker = (ColorPicker) root.findViewById(R.id.colorpicker_colorview);
              svBar = (SVBar) root.findViewById(R.id.colorpicker_svbar);
              opacityBar = (OpacityBar) root.findViewById(R.id.colorpicker_opacitybar);
              okButton = (Button) root.findViewById(R.id.colorpicker_ok);
              
              // Old and new centre both start at initialColor, so the wheel opens showing no
              // change.
              colorPicker.setOldCenterColor(initialColor);
              colorPicker.setNewCenterColor(initialColor);
              colorPicker.addSVBar(svBar);
              colorPicker.addOpacityBar(opacityBar);
              
              colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
                  @Override
                  public void onColorChanged(int color) {
                      resultColor = color;                      
                  }
              });
              
              okButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      // Example: RHFR stores the color through setColorRight, which BubbleStyle
                      // later reads as colorRight. A key matching none of the five saves nothing.
                      if(colorObject.equals(StyleSelector.RSFL)){
                          settings.setFontColorLeft(resultColor);
                      }
                      else if(colorObject.equals(StyleSelector.RSFR)){
                          settings.setFontColorRight(resultColor);
                      }
                      else if(colorObject.equals(StyleSelector.RHFR)){
                          settings.setColorRight(resultColor);
                      }
                      else if(colorObject.equals(StyleSelector.RHFL)){
                          settings.setColorLeft(resultColor);
                      }
                      else if(colorObject.equals(StyleSelector.SENDBAR)){
                          settings.setColorSendbar(resultColor);
                      }
                      getDialog().dismiss();
                  }
              });
              
        }catch(InflateException e) {
              //vazio
        }  
  
        // If inflation throws, root keeps its earlier value, which is null on a first call, and no
        // listeners are installed.
        return root;
	}
	
	/**
	 * This is the only way activity is set on a first show; onCreate sets it only when restoring.
	 */
	public void setActivity(Activity k){
		activity = k;
	}
	
	/**
	 * Sets both fields, so the result equals the start until the user moves the wheel.
	 */
	public void setInitialColor(int c){
		initialColor = c;
        resultColor = c;
	}
	
	public void setColorObject(String s){
		this.colorObject = s;
	}
	
	public void setStyleSelector(StyleSelector s){
		styleSelector = s;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// setStyleSelector (or onCreate after a recreation) must have set it before the dialog is
		// destroyed.
		styleSelector.refresh();
	}
	
}
