/*
 * Syncs one post status from the server and applies the ids carrying it through the DAO. The ids
 * are limited to those crawled since the oldest local post, except for starred posts when contents
 * are loaded. When loadContents is set, it downloads full contents for the ids the DAO did not
 * find, twenty per request.
 */
package ru.qualatix.sync;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.qualatix.myreader.model.AtomResult;
import ru.qualatix.myreader.model.Cat;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.PostStatus;

public final class LoadStatusTask extends AbstractSyncTask {

	private final PostStatus status;
	private final boolean loadContents;
	private final Map<String, Feed> feeds;
	private final Map<String, Cat> cats;
	public LoadStatusTask(MainSyncTask parent, PostStatus status, boolean loadContents, Map<String, Feed> feeds, Map<String, Cat> cats) {
		super(parent);
		this.status = status;
		this.loadContents = loadContents;
		this.feeds = feeds;
		this.cats = cats;
	}
	@Override
	public int getPriority() {
		return 12;
	}

	@Override
	protected SyncTaskType getTaskType() {
		return SyncTaskType.LOAD_STATUS;
	}
	
	@Override
	protected void doInBackground0() throws Exception {
		// Crawl time is in milliseconds; a value of 0 with loadContents false skips the whole
		// task.
		Long oldestPostCrawlTime = dao.getOldestCrawlTime(account.id); // millis
		if(oldestPostCrawlTime != 0 || loadContents) {
			Log.d("SyncNewsTask", "Loading status: " + status + "; oldestPostCrawlTime=" + oldestPostCrawlTime + "; sysdate=" + System.currentTimeMillis());
			int count = engine.getCount(status.addStatusGoogleTag, null);
			// Converted to seconds by truncating division, e.g. 1500999 ms becomes 1500.
			Long oct = oldestPostCrawlTime/1000;
			// Starred posts loaded with contents are requested with a null time bound.
			if(status == PostStatus.STARRED && loadContents) {
				oct = null;
			}
			final List<String> ids = engine.getIds(status.addStatusGoogleTag, count, null, oct); // seconds since jan-1-1970
			Log.d("SyncNewsTask", "updating posts with status from server: " + status);
			// The DAO returns the server ids it had no local post for; only these are fetched when
			// loadContents is set.
			Collection<String> notFound = dao.updatePostStatusesFromServer(account.id, status, true, ids);
			if(loadContents) {
				List<String> batch = new ArrayList<String>(20);
				for (String element : notFound) {
					// Each bare id is prefixed to form the full item tag that getItemContents
					// receives.
					batch.add("tag:google.com,2005:reader/item/" + element);
					// Full batches of 20 are fetched inside the loop; e.g. 45 ids give two calls
					// here and one for the last 5 below.
					if(batch.size() == 20) {
						AtomResult feed = engine.getItemContents(batch);
						dao.updatePosts(account.id, feed, feeds, cats, true);
						batch.clear();
					}
				}
				if(batch.size() > 0) {
					AtomResult feed = engine.getItemContents(batch);
					dao.updatePosts(account.id, feed, feeds, cats, true);
					batch.clear();
				}
			}
			Log.d("SyncNewsTask", "updated posts with status from server: " + status);
		}
	}

}
