/*
 * Sets the view's background to the style's background resource; a missing attribute yields
 * resource id 0.
 */
package ru.qualatix.common.styles;

import android.content.res.TypedArray;
import android.view.View;

public class BackgroundProcessor extends AbstractAttrProcessor
{

	public BackgroundProcessor()
	{
		super(android.R.attr.background);
	}

	@Override
	public void apply(View view, TypedArray typedArray, int pos)
	{
		view.setBackgroundResource(typedArray.getResourceId(pos, 0));
	}

}
