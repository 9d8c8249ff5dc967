/*
 * Horizontal swipe direction passed to handlers and used to choose indicators.
 */
package ru.seldalin.swipelist;

public enum Swipe {
	LEFT,
	RIGHT
	
}
