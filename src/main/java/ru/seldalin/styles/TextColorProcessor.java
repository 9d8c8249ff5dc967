/*
 * Applies a style's textColor attribute to a view, which must be a TextView or the cast fails.
 */
package ru.seldalin.styles;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

public class TextColorProcessor extends AbstractAttrProcessor {
	
	public TextColorProcessor() {
		super(android.R.attr.textColor);
	}

	/**
	 * A missing attribute gives color 0, which is fully transparent.
	 */
	@Override
	public void apply(View view, TypedArray values, int pos) {
		((TextView)view).setTextColor(values.getColor(pos, 0));
	}
}
