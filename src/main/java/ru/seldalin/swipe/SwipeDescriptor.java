/*
 * Gives the action for each swipe direction, a flag for each edge, two mode switches, and the
 * arrow resource and text color for labels.
 */
package ru.seldalin.swipe;

public interface SwipeDescriptor {
	public SwipeAction getLeftAction();
	public SwipeAction getRightAction();
	public SwipeAction getUpAction();
	public SwipeAction getDownAction();
	
	public boolean isTop();
	public boolean isBottom();
	public boolean isLeft();
	public boolean isRight();

	public void enterMoveMode();
	public void enterReadMode();
	
	public int getDownArrowResource();
	public int getTextColor();
}
