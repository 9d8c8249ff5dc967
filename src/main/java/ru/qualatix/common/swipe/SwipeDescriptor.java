/*
 * Swipe context: two mode switches, four edge checks, and an action for each of four directions.
 */
package ru.qualatix.common.swipe;

public interface SwipeDescriptor
{
	void enterReadMode();

	void enterMoveMode();

	boolean isLeft();

	boolean isRight();

	boolean isTop();

	boolean isBottom();

	SwipeAction getLeftAction();

	SwipeAction getDownAction();

	SwipeAction getRightAction();

	SwipeAction getUpAction();

}
