package ru.seldalin.lists;

public interface LoadingContentDescriptor
{
	ContentDescriptor getDescriptor();
	void loadNext();
	int getCount();
	boolean isStartLoading();
	/**
	 * Flags showing whether loading has started or has ended.
	 */
	boolean isEndLoading();
}
