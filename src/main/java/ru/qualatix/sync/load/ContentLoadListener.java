/*
 * Marks a post's content as loaded, with its error flag, through the dao, and forwards
 * intermediate events to the context's intermediate content sync.
 */
package ru.qualatix.sync.load;

import ru.qualatix.sync.SyncContext;
import ru.qualatix.sync.SyncDao;

public final class ContentLoadListener implements LoadListener {
	
	@Override
	public void onContentLoaded(long postId, boolean hasErrors, SyncDao dao) {
		dao.updateContentLoaded(postId, hasErrors);
	}
	
	@Override
	public void onIntermediateEvent(SyncContext ctx) {
		ctx.syncContentIntermediate();
	}
	
}
