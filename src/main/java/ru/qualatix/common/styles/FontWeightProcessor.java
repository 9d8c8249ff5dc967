/*
 * Sets a TextView's typeface to the default bold face when the style's boldText attribute is true,
 * otherwise to the default face; other views fail the cast.
 */
package ru.qualatix.common.styles;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import ru.qualatix.myreader.R;

public class FontWeightProcessor extends AbstractAttrProcessor
{

	public FontWeightProcessor()
	{
		super(R.attr.boldText);
	}

	@Override
	public void apply(View view, TypedArray typedArray, int pos)
	{
		((TextView)view).setTypeface(typedArray.getBoolean(pos, false)
				? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}
}
