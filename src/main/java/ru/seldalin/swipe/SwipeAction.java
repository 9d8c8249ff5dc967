/*
 * Action offered for one swipe direction, with label, icon and availability check.
 */
package ru.seldalin.swipe;

public interface SwipeAction {
	public int getLabelResource();
	public int getIconResource();
	public void execute();
	public boolean canExecute();
}
