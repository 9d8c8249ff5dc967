/*
 * Maps one style attribute to code that applies its TypedArray value to a view.
 */
package ru.seldalin.styles;

import android.content.res.TypedArray;
import android.view.View;

public interface AttrProcessor {
	public int getAttrId();
	public void apply(View view, TypedArray values, int pos);
}
