/*
 * Shows a dialog where the user picks one of eight bubble styles, each row's background previewing
 * its style. onCreateView reads the stored style type from Settings, checks the matching box, and
 * attaches listeners that keep one box checked and write its index back to Settings. Box index,
 * preview style and stored value all use the same 0 to 7 numbering. setActivity supplies the
 * context for Settings and BubbleStyle, and setStyleSelector must run before the dialog is
 * destroyed, since onDestroy dereferences it.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FormDialog extends DialogFragment {
	View root;
	StyleSelector styleSelector;
	Activity activity;
	/**
	 * Index into boxes of the checked style; the initial 1 is overwritten by the stored value in
	 * onCreateView.
	 */
	int currentForm=1;
	
	Settings settings;
	
	CheckBox checkBox1,checkBox2,checkBox3,checkBox4,checkBox5,checkBox6,checkBox7,checkBox8;
	RelativeLayout layout1,layout2,layout3,layout4,layout5,layout6,layout7,layout8;
	TextView textView1,textView2,textView3;
	
	/**
	 * List order defines the index that is stored as the style type, so checkBox1 is 0 and
	 * checkBox8 is 7.
	 */
	ArrayList<CheckBox> boxes;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
		
		BubbleStyle bst = new BubbleStyle(activity);
		settings = new Settings(activity);
	
		currentForm=settings.getStyleType();
		
		// A view can have only one parent, so a root kept from an earlier creation is detached
		// before a new one is inflated.
		if (root !=null) {
	         ViewGroup parent = (ViewGroup) root.getParent();
	         if (parent != null)
	             parent.removeView(root);
	     }
		// An InflateException is swallowed, leaving root as it was before and returning that.
		try {
			boxes = new ArrayList<CheckBox>();
			getDialog().setTitle("Form");
			root = inflater.inflate(R.layout.formlist_new, container, true);
			
			
			checkBox1 = (CheckBox) root.findViewById(R.id.formlistentry1_checkbox);
			checkBox2 = (CheckBox) root.findViewById(R.id.formlistentry2_checkbox);
			checkBox3 = (CheckBox) root.findViewById(R.id.formlistentry3_checkbox);
			checkBox4 = (CheckBox) root.findViewById(R.id.formlistentry4_checkbox);
			checkBox5 = (CheckBox) root.findViewById(R.id.formlistentry5_checkbox);
			checkBox6 = (CheckBox) root.findViewById(R.id.formlistentry6_checkbox);
			checkBox7 = (CheckBox) root.findViewById(R.id.formlistentry7_checkbox);
			checkBox8 = (CheckBox) root.findViewById(R.id.formlistentry8_checkbox);
			
			boxes.add(checkBox1);
			boxes.add(checkBox2);
			boxes.add(checkBox3);
			boxes.add(checkBox4);
			boxes.add(checkBox5);
			boxes.add(checkBox6);
			boxes.add(checkBox7);
			boxes.add(checkBox8);
			
			int i =0;
			for (CheckBox b : boxes) {
				// The state is set before this box's listener is attached, so the initial check
				// does not write to Settings. If the stored value is outside 0 to 7, no box starts
				// checked.
				if (i == currentForm) b.setChecked(true); else b.setChecked(false);
				
				// keeps exactly one box checked and stores its index as the style type
				b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int i = 0;
						int j = 0;
						for (CheckBox boxN: boxes) {
							if (boxN.isChecked()) i++;
							j++;
						}
						// Two checked boxes mean the user just checked a new one, so the old one
						// is unchecked. That call re-enters this listener, which now counts one
						// box and stores the new index. Example: currentForm 1, user checks box 4,
						// box 1 is unchecked, currentForm becomes 4.
						if (i==2) {
							boxes.get(currentForm).setChecked(false);
						} else
						if (i==0) {
							boxes.get(currentForm).setChecked(true);
						}
						i=0;
						// Stores the index of the checked box; if several were checked, the last
						// one wins.
						for (CheckBox boxN: boxes) {
							if (boxN.isChecked()) {
								currentForm=i;
								settings.setStyleType(i);
							} 
							i++;
						}
					}
				});
				// Keeps i aligned with the list position so the initial check matches currentForm.
				i++;
			}
			
			layout1 = (RelativeLayout) root.findViewById(R.id.formlist_r1);
			layout2 = (RelativeLayout) root.findViewById(R.id.formlist_r2);
			layout3 = (RelativeLayout) root.findViewById(R.id.formlist_r3);
			layout4 = (RelativeLayout) root.findViewById(R.id.formlist_r4);
			layout5 = (RelativeLayout) root.findViewById(R.id.formlist_r5);
			layout6 = (RelativeLayout) root.findViewById(R.id.formlist_r6);
			layout7 = (RelativeLayout) root.findViewById(R.id.formlist_r7);
			layout8 = (RelativeLayout) root.findViewById(R.id.formlist_r8);
			
			// Row n is painted with the right-hand bubble of preview style n-1, matching the index
			// of the checkbox in the same row.
			BubbleStyle bubbleStyle1 = new BubbleStyle(activity);
			bubbleStyle1.setPreviewStyleType(0);
			Drawable drawable1 = bubbleStyle1.getBackgroundDrawableRight();
			layout1.setBackgroundDrawable(drawable1);
			
			BubbleStyle bubbleStyle2 = new BubbleStyle(activity);
			bubbleStyle2.setPreviewStyleType(1);
			Drawable drawable2 = bubbleStyle2.getBackgroundDrawableRight();
			layout2.setBackgroundDrawable(drawable2);
			
			BubbleStyle bubbleStyle3 = new BubbleStyle(activity);
			bubbleStyle3.setPreviewStyleType(2);
			Drawable drawable3 = bubbleStyle3.getBackgroundDrawableRight();
			layout3.setBackgroundDrawable(drawable3);
			
			BubbleStyle bubbleStyle4 = new BubbleStyle(activity);
			bubbleStyle4.setPreviewStyleType(3);
			Drawable drawable4 = bubbleStyle4.getBackgroundDrawableRight();
			layout4.setBackgroundDrawable(drawable4);
			
			BubbleStyle bubbleStyle5 = new BubbleStyle(activity);
			bubbleStyle5.setPreviewStyleType(4);
			Drawable drawable5 = bubbleStyle5.getBackgroundDrawableRight();
			layout5.setBackgroundDrawable(drawable5);
			
			BubbleStyle bubbleStyle6 = new BubbleStyle(activity);
			bubbleStyle6.setPreviewStyleType(5);
			Drawable drawable6 = bubbleStyle6.getBackgroundDrawableRight();
			layout6.setBackgroundDrawable(drawable6);
			
			BubbleStyle bubbleStyle7 = new BubbleStyle(activity);
			bubbleStyle7.setPreviewStyleType(6);
			Drawable drawable7 = bubbleStyle7.getBackgroundDrawableRight();
			layout7.setBackgroundDrawable(drawable7);
			
			BubbleStyle bubbleStyle8 = new BubbleStyle(activity);
			bubbleStyle8.setPreviewStyleType(7);
			Drawable drawable8 = bubbleStyle8.getBackgroundDrawableRight();
			layout8.setBackgroundDrawable(drawable8);
			
			
		} catch (InflateException e) {}

        return root;
    }
	
	public void setStyleSelector(StyleSelector styleSelector) {
		this.styleSelector = styleSelector;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets the style selector redraw with the style type stored by the checkbox listeners.
		styleSelector.refresh();
		Log.d("FormDialog","refresh");
	}
}
