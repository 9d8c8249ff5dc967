/*
 * Syncs membership of one tag. When the oldest local crawl time is nonzero, it fetches the server
 * ids with that tag since then and applies them through dao.updatePostTagFromServer with the tag
 * map.
 */
package ru.qualatix.sync;

import java.util.List;
import java.util.Map;

import ru.qualatix.myreader.model.Cat;

public final class LoadTagTask extends AbstractSyncTask {

	private final String tag;
	private final Map<String, Cat> tags;
	public LoadTagTask(MainSyncTask parent, String tag, Map<String, Cat> tags) {
		super(parent);
		this.tag = tag;
		this.tags = tags;
	}
	
	@Override
	public int getPriority() {
		return 12;
	}

	@Override
	protected SyncTaskType getTaskType() {
		return SyncTaskType.LOAD_TAG;
	}
	
	@Override
	protected void doInBackground0() throws Exception {
		Long oldestPostCrawlTime = dao.getOldestCrawlTime(account.id); // millis
		if(oldestPostCrawlTime != 0) {
			int count = engine.getCount(tag, null);
			// Milliseconds to seconds by truncating division, the unit getIds receives.
			long oct = oldestPostCrawlTime/1000;
			final List<String> ids = engine.getIds(tag, count, null, oct); // seconds since jan-1-1970
			dao.updatePostTagFromServer(account.id, tag, ids, tags);
		}
	}

	
}
