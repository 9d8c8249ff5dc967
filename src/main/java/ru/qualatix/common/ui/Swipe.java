package ru.qualatix.common.ui;

/**
 * Linear swipe type
 */
public enum Swipe
{
	/**
	 * Chosen by the sign of the horizontal drag: positive is RIGHT, negative is LEFT.
	 */
	LEFT, RIGHT;
}
