/*
 * Callbacks RealLoadTask makes when all of a post's files are done, and at intervals during
 * loading.
 */
package ru.qualatix.sync.load;

import ru.qualatix.sync.SyncContext;
import ru.qualatix.sync.SyncDao;

public interface LoadListener {
	
	void onContentLoaded(long postId, boolean hasErrors, SyncDao dao);
	
	void onIntermediateEvent(SyncContext ctx);

}
