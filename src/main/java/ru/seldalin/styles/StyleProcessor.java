/*
 * Applies a chosen set of style attributes to a view. The constructor collects each processor's
 * attribute id in order. applyStyle then reads those attributes from a style resource and passes
 * each processor its value by the same index.
 */
package ru.seldalin.styles;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class StyleProcessor {
	private int[] attrs;
	private final List<AttrProcessor> processors;
	
	public StyleProcessor(AttrProcessor ... processors) {
		attrs = new int[processors.length];
		int i = 0;
		for (AttrProcessor proc : processors) {
			attrs[i] = proc.getAttrId();
			i++;
		}
		
		this.processors = Arrays.asList(processors);
	}

	public void applyStyle(Context context, View view, int style) {
		TypedArray arr = context.obtainStyledAttributes(style, attrs);
		
		int i = 0;
		for (AttrProcessor proc : processors) {
			proc.apply(view, arr, i);
			i++;
		}
		arr.recycle();
	}
	
}
