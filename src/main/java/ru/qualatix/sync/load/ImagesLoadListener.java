/*
 * Marks all of a post's images as loaded, with its error flag, through the dao, and forwards
 * intermediate events to the context's intermediate content sync.
 */
package ru.qualatix.sync.load;

import ru.qualatix.sync.SyncContext;
import ru.qualatix.sync.SyncDao;

public final class ImagesLoadListener implements LoadListener {
	
	@Override
	public void onContentLoaded(long postId, boolean hasErrors, SyncDao dao) {
		dao.updateAllImagesLoaded(postId, hasErrors);
	}
	
	@Override
	public void onIntermediateEvent(SyncContext ctx) {
		ctx.syncContentIntermediate();
	}

}
