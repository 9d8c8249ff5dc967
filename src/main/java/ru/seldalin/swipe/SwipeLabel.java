/*
 * Strip of an arrow image, a text label and a second image, laid out vertically or horizontally as
 * chosen at construction. In vertical mode the text goes into a VerticalLabelView and the TextView
 * field stays null; in horizontal mode it is the other way round, so exactly one of the two label
 * fields is set. The text setters check which one exists and forward to it. arrow and image are
 * public so callers can set their drawables.
 */
package ru.seldalin.swipe;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SwipeLabel extends LinearLayout {
	/**
	 * label is null only in vertical mode, and vLabel is always set there, so the else branch
	 * never gets a null.
	 */
	public final void setText(int r) {
		if (label != null) {
			label.setText(r);
		}
		else {
			vLabel.setText(r);
		}
	}
	
	public final void setTextColor(int color) {
		if (label != null) {
			label.setTextColor(color);
		}
		else {
			vLabel.setTextColor(color);
		}
	}
	
	/**
	 * TextView.setTextSize reads the value as scaled pixels; the value is passed on unchanged in
	 * both modes.
	 */
	public final void setTextSize(int dp) {
		if (label != null) {
			label.setTextSize(dp);
		}
		else {
			vLabel.setTextSize(dp);
		}
	}
	
	private final TextView label;
	private final VerticalLabelView vLabel;
	public final ImageView arrow;
	public final ImageView image;
	
	public SwipeLabel(Context context, boolean down) {
		super(context);
		
		if (down) {
			setOrientation(VERTICAL);
			
			arrow = new ImageView(context);
			// Children fill the width and take their content height; the weight-1 label takes the
			// height left over.
			LayoutParams iparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			iparams.setMargins(10, 10, 10, 10);
			iparams.weight = 0f;
			addView(arrow, iparams);
			
			vLabel = new VerticalLabelView(context);
			LayoutParams lparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lparams.weight = 1f;
			lparams.setMargins(10, 10, 10, 10);
			addView(vLabel, lparams);
			
			image = new ImageView(context);
			LayoutParams siparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			siparams.setMargins(10, 10, 10, 10);
			siparams.weight = 0f;
			addView(image, siparams);
			
			label = null;
		}
		else {
			setOrientation(HORIZONTAL);
			
			arrow = new ImageView(context);
			// Children fill the height; the weight-1 label takes the width left over and centers
			// its bold text vertically.
			LayoutParams iparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			iparams.setMargins(10, 10, 10, 10);
			iparams.weight = 0f;
			addView(arrow, iparams);
			
			label = new TextView(context);
			LayoutParams lparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			lparams.weight = 1f;
			lparams.setMargins(10, 10, 10, 10);
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTypeface(Typeface.DEFAULT_BOLD);
			addView(label, lparams);
			
			image = new ImageView(context);
			LayoutParams siparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			siparams.setMargins(10, 10, 10, 10);
			siparams.weight = 0f;
			addView(image, siparams);
			
			vLabel = null;
		}
	}
}
