/*
 * Base for attribute processors: keeps the attribute id given at construction and returns it.
 */
package ru.qualatix.common.styles;

public abstract class AbstractAttrProcessor implements AttrProcessor {

	protected final int attr;

	public AbstractAttrProcessor(final int attr)
	{
		super();
		this.attr = attr;
	}

	@Override
	public int getAttrId()
	{
		return attr;
	}
}
