/*
 * Defines a ClickableSpan that draws its text yellow, fake-bold, serif, underlined and struck
 * through, at size 15 with a white shadow. On tap it opens its stored URL through the given
 * activity with an ACTION_VIEW intent. The static helper instead linkifies plain text with
 * Linkify.ALL and does not create SpannableLink spans.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

public class SpannableLink extends ClickableSpan {
	
	String Url;
	Activity activity;
	
	public SpannableLink(String Url,Activity activity){
		this.Url = Url;
		this.activity = activity;
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(Color.YELLOW);
		ds.setFakeBoldText(true);
		ds.setStrikeThruText(true);
		ds.setTypeface(Typeface.SERIF);
		ds.setUnderlineText(true);
		ds.setShadowLayer(10, 1, 1,Color.WHITE);
		ds.setTextSize(15);
	}
	
	@Override   
	public void onClick(View widget) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(getUrl()));
	    activity.startActivity(intent);
	}

	public String getUrl() {
		return this.Url;
	}
	public static void setTextViewSpannableText(TextView textview,String spannableText,Activity activity){
		SpannableString s = new SpannableString(spannableText);
		android.text.util.Linkify.addLinks(s, Linkify.ALL);
		textview.setText(s);
		// Without LinkMovementMethod the TextView would not pass taps on to the link spans.
		textview.setMovementMethod(LinkMovementMethod.getInstance());
		textview.setFocusable(true);
	}
}
