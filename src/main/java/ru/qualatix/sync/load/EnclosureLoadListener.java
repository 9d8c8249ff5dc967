/*
 * Marks a post's enclosures as loaded, with its error flag, through the dao, and forwards
 * intermediate events to the context's intermediate content sync.
 */
package ru.qualatix.sync.load;

import ru.qualatix.sync.SyncContext;
import ru.qualatix.sync.SyncDao;

public final class EnclosureLoadListener implements LoadListener {
	
	@Override
	public void onContentLoaded(long postId, boolean hasErrors, SyncDao dao) {
		dao.updateEnclosureLoaded(postId, hasErrors);
	}
	
	@Override
	public void onIntermediateEvent(SyncContext ctx) {
		ctx.syncContentIntermediate();
	}
	
}
