/*
 * Content that loads in steps: its query, next step, count and loading-state flags.
 */
package ru.seldalin.lists;

import ru.qualatix.common.lists.ContentDescriptor;

public interface LoadingContentDescriptor
{
	ContentDescriptor getDescriptor();
	void loadNext();
	int getCount();
	boolean isStartLoading();
	boolean isEndLoading();
}
