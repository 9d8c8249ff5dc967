/*
 * Applies the server's list of read post ids as local read status, then deletes old posts
 * according to the account's age settings.
 */
package ru.qualatix.sync;

import java.util.List;

import ru.qualatix.myreader.model.PostStatus;

public final class LoadReadTask extends AbstractSyncTask {	
	public LoadReadTask(MainSyncTask parent) {
		super(parent);
	}
	@Override
	public int getPriority() {
		return 15;
	}
	
	@Override
	protected SyncTaskType getTaskType() {
		return SyncTaskType.LOAD_READ;
	}
	
	@Override
	protected void doInBackground0() throws Exception {
		
		// With no unread limit (0) the engine is asked for the count, using the same stream and
		// state arguments as getIds; otherwise 100 more than the limit is requested, e.g. 200
		// becomes 300.
		int count = ap.maxUnreadPosts;
		if(count == 0) {
			count = engine.getCount("user/-/state/com.google/reading-list", "user/-/state/com.google/read");			
		} else {
			count += 100;
		}
		List<String> ids = engine.getIds("user/-/state/com.google/reading-list", count, "user/-/state/com.google/read", null);
		dao.updatePostStatusesFromServer(account.id, PostStatus.READ, false, ids);
		// With keepStarred the starred-age argument is 0; otherwise starred posts get maxPostAge
		// as well.
		dao.deleteOldPosts(account.id, ap.maxPostAge, ap.keepStarred ? 0 : ap.maxPostAge);
	}
	
}
