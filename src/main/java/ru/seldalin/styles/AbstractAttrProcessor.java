/*
 * Base processor that stores the attribute id it was given and returns it from getAttrId.
 */
package ru.seldalin.styles;

public abstract class AbstractAttrProcessor implements AttrProcessor {
	protected final int attr;
	
	public AbstractAttrProcessor(int attr) {
		this.attr = attr;
	}
	
	@Override
	public int getAttrId() {
		return attr;
	}
}
