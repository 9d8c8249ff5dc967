/*
 * Reads single attributes from a theme and caches each result by attribute id, so repeated lookups
 * skip obtainStyledAttributes. All three getters share one map, so the first call for an attribute
 * fixes the cached value. A later call with a different default gets that cached value and not its
 * own default.
 */
package ru.seldalin.styles;

import android.content.res.Resources.Theme;
import android.content.res.TypedArray;

import java.util.HashMap;
import java.util.Map;

public class StyleHelper {
	private final Theme theme;
	private final Map<Integer, Object> values = new HashMap<Integer, Object>();
	
	public StyleHelper(Theme theme) {
		this.theme = theme;
	}
	
	public int getColor(int attr, int defaultColor) {
		Object val = values.get(attr);
		if (val == null) {
			// The TypedArray is recycled right after its one value is read, before the value is
			// cached.
			TypedArray arr = theme.obtainStyledAttributes(new int[] { attr });
			val = arr.getColor(0, defaultColor);
			arr.recycle();
			values.put(attr, val);
		}
		
		return ((Integer)val).intValue();
	}
	
	public int getResourceId(int attr, int defaultId) {
		Object val = values.get(attr);
		if (val == null) {
			TypedArray arr = theme.obtainStyledAttributes(new int[] { attr });
			val = arr.getResourceId(0, defaultId);
			arr.recycle();
			values.put(attr, val);
		}
		
		return ((Integer)val).intValue();
	}
	
	public boolean getBoolean(int attr, boolean defaultValue) {
		Object val = values.get(attr);
		if (val == null) {
			TypedArray arr = theme.obtainStyledAttributes(new int[] { attr });
			val = arr.getBoolean(0, defaultValue);
			arr.recycle();
			values.put(attr, val);
		}
		
		return ((Boolean)val).booleanValue();
	}
}
