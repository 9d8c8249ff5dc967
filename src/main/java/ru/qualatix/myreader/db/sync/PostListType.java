/*
 * Two constants, FEED and CAT, naming the kinds of post list.
 */
package ru.qualatix.myreader.db.sync;

public enum PostListType {

	FEED,
	CAT
}
