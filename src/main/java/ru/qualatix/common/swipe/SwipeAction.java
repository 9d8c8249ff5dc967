/*
 * Swipe action: an icon resource id, an availability check, and execution.
 */
package ru.qualatix.common.swipe;

public interface SwipeAction
{
	int getIconResource();

	boolean canExecute();

	void execute();
}
