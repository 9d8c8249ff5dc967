package ru.qualatix.common.styles;

import android.content.res.TypedArray;
import android.view.View;

/**
 * An implementation reads only its own slot, pos, which matches its getAttrId in the requested
 * array.
 */
public interface AttrProcessor
{
	/**
	 * @return an attribute resource id, that is used for this styles
	 */
	int getAttrId();

	/**
	 * Apply a style
	 * 
	 * @param view
	 *            a current view
	 * @param typedArray
	 *            set of styles
	 * @param pos
	 *            a position of an attribute, that declared by this instance in
	 *            {@link #getAttrId()}
	 */
	void apply(View view, TypedArray typedArray, int pos);
}
