/*
 * Sets a TextView's text colour from the style's textColor attribute, using 0 when absent; other
 * views fail the cast.
 */
package ru.qualatix.common.styles;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

public class TextColorProcessor extends AbstractAttrProcessor
{

	public TextColorProcessor(){
		super(android.R.attr.textColor);
	}
	
	@Override
	public void apply(View view, TypedArray typedArray, int pos)
	{
		((TextView)view).setTextColor(typedArray.getColor(pos, 0));
	}

}
