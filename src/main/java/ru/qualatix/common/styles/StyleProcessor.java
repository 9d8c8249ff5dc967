/*
 * Resolves a style resource against the attribute ids of a fixed set of processors, then hands
 * each processor the typed array and its own index.
 */
package ru.qualatix.common.styles;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class StyleProcessor
{
	private final List<AttrProcessor> processors;
	private int[] attrs;

	public StyleProcessor(AttrProcessor... processors)
	{
		// attrs[i] holds the attribute of processor i, so the index passed to apply matches the
		// typed array slot.
		this.attrs = new int[processors.length];
		int idx = 0;
		for (AttrProcessor processor : processors)
		{
			attrs[idx] = processor.getAttrId();
			idx++;
		}
		this.processors = Arrays.asList(processors);
	}

	public void applyStyle(Context ctx, View view, int style)
	{
		TypedArray typedArray = ctx.obtainStyledAttributes(style, attrs);
		int idx = 0;
		for (AttrProcessor processor : processors)
		{
			processor.apply(view, typedArray, idx);
			idx++;
		}
		// The typed array is recycled only after every processor has read from it.
		typedArray.recycle();
	}

}
