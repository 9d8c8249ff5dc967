/*
 * Applies a style's background attribute as the view's background resource.
 */
package ru.seldalin.styles;

import android.content.res.TypedArray;
import android.view.View;

public class BackgroundProcessor extends AbstractAttrProcessor {
	
	public BackgroundProcessor() {
		super(android.R.attr.background);
	}

	@Override
	public void apply(View view, TypedArray values, int pos) {
		// A missing attribute yields resource id 0, which removes the background.
		view.setBackgroundResource(values.getResourceId(pos, 0));
	}
}
