package ru.qualatix.myreader.newimpl.toolbars;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Toolbar button: an icon above a short label. In XML the icon is android:src (a theme attribute
 * such as ?attr/i_start_sync works) and the label android:text; both can be changed later.
 */
public class ToolbarButton extends LinearLayout {

	/**
	 * Attributes read from XML. obtainStyledAttributes needs them in ascending id order, so src
	 * comes before text.
	 */
	private static final int[] ATTRS = { android.R.attr.src, android.R.attr.text };

	private ImageView image;
	private TextView text;

	public ToolbarButton(Context context) {
		super(context);
		init(context, null);
	}

	public ToolbarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);
		setFocusable(true);
		image = new ImageView(context);
		text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
			image.setImageDrawable(a.getDrawable(0));
			text.setText(a.getText(1));
			a.recycle();
		}
		// A button without a label shows only its icon.
		if (text.getText().length() == 0) {
			text.setVisibility(GONE);
		}
	}

	public void setText(int resId) {
		text.setText(resId);
		text.setVisibility(VISIBLE);
	}

	/**
	 * 0 clears the icon.
	 */
	public void setImageResource(int resId) {
		image.setImageResource(resId);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		image.setEnabled(enabled);
		text.setEnabled(enabled);
		// Most icons have no disabled state, so a disabled button also dims its icon.
		image.setAlpha(enabled ? 255 : 96);
	}
}
