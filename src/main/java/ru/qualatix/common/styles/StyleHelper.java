/*
 * Reads single theme attributes as resource ids or booleans and caches each result by attribute
 * id, so the theme is queried once per attribute.
 */
package ru.qualatix.common.styles;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.HashMap;
import java.util.Map;

public class StyleHelper
{

	private final Resources.Theme theme;
	/**
	 * Both getters share this cache, so reading one attribute through both getters fails the cast
	 * in the second call.
	 */
	private final Map<Integer, Object> values = new HashMap<Integer, Object>();

	public StyleHelper(Resources.Theme theme)
	{
		this.theme = theme;
	}
	
	public int getResourceId(int attrId, int def)
	{
		// The first result, default included, is cached, so a later call with another def for the
		// same attribute still returns the first value.
		Object o = values.get(attrId);
		if (o == null)
		{
			TypedArray typedArray = theme.obtainStyledAttributes(new int[] { attrId });
			o = typedArray.getResourceId(0, def);
			typedArray.recycle();
			values.put(attrId, o);
		}
		return (Integer)o;
	}
	
	public boolean getBoolean(int attrId, boolean def)
	{
		Object o = values.get(attrId);
		if (o == null)
		{
			TypedArray typedArray = theme.obtainStyledAttributes(new int[] { attrId });
			o = typedArray.getBoolean(0,def);
			typedArray.recycle();
			values.put(attrId, o);
		}
		return (Boolean)o;
	}	
}
