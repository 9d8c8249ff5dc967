/*
 * Horizontal row that shows a spinning image beside a bold loading text, built in code. The image
 * has a fixed 30 by 30 size and no weight, while the label takes weight 1 to fill the remaining
 * width and centers its text vertically. The three setters only forward to the inner label.
 */
package ru.seldalin.loading;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.qualatix.myreader.R;

public final class LoadingLabel extends LinearLayout {
	public final void setText(int r) {
		label.setText(r);
	}
	
	public final void setTextColor(int color) {
		label.setTextColor(color);
	}
	
	public final void setTextSize(int sp) {
		label.setTextSize(sp);
	}
	
	private final TextView label;
	public final ImageView image;
	
	public LoadingLabel(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		
		image = new ImageView(context);
		// LinearLayout sizes are in pixels, so the spinner is 30 pixels square whatever the screen
		// density.
		LayoutParams iparams = new LayoutParams(30, 30);
		iparams.setMargins(10, 10, 10, 10);
		iparams.weight = 0f;
		addView(image, iparams);
		
		label = new TextView(context);
		LayoutParams lparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		lparams.weight = 1f;
		lparams.setMargins(10, 10, 10, 10);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setTypeface(Typeface.DEFAULT_BOLD);
		addView(label, lparams);
		
		image.setImageResource(R.drawable.spinner_ring);
		label.setText(R.string.loading);
		
		// The rotation starts in the constructor, so callers need no further call to animate the
		// spinner.
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
		image.startAnimation(animation);
	}
}
