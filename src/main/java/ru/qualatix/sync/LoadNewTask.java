/*
 * Downloads new reading-list posts in pages of fifty, excluding read items, and inserts them
 * through dao.insertLentaPosts. That call is given the account's unread limit and returns where to
 * continue. An intermediate sync runs after every three follow-up pages, and once more after the
 * loop for any remainder.
 */
package ru.qualatix.sync;

import android.util.Log;

import java.util.Map;

import ru.qualatix.myreader.model.AtomResult;
import ru.qualatix.myreader.model.Cat;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.LoadInfo;

public final class LoadNewTask extends AbstractSyncTask {
	
	public static final String DEFAULT_XT = "user/-/state/com.google/read";
	
	private final Map<String, Cat> cats;
	private final Map<String, Feed> feeds;
	public LoadNewTask(MainSyncTask parent, Map<String, Feed> feeds, Map<String, Cat> cats) {
		super(parent);
		this.cats = cats;
		this.feeds = feeds;
	}
	@Override
	public int getPriority() {
		return 20;
	}

	@Override
	protected SyncTaskType getTaskType() {
		return SyncTaskType.LOAD_NEW;
	}

	@Override
	protected void doInBackground0() throws Exception {
		
		final int maxPosts = ap.maxUnreadPosts;
		int c = 0;
		LoadInfo current = new LoadInfo("account" , account.id);
		AtomResult result = engine.getAtom("reading-list", 50, null, DEFAULT_XT, true);
		while(true) {
			// A null result from the DAO ends the loop; otherwise its token, which may differ from
			// the server's, is used for the next fetch.
			final String nextContinuation = dao.insertLentaPosts(account.id, result, feeds, cats, maxPosts, current);
			if(nextContinuation == null) {
				Log.d("SyncNewsTask", "Found posts on mobile phone. No more posts found with continuation set");
				break;
			}
			if(result.continuation == null) {
				Log.d("SyncNewsTask", "All posts loaded from server. No more new posts");
				break;
			}
			// Cancellation is checked only after a page has been inserted.
			if(isCancelled())
				break;
			if(!nextContinuation.equals(result.continuation)) {
				Log.d("SyncNewsTask", "Found saved posts. next continuation = " + nextContinuation);
			}
			result = engine.getAtom("reading-list", 50, nextContinuation, DEFAULT_XT, false);
			c++;
			// c counts follow-up pages fetched since the last intermediate sync; at three it syncs
			// and resets, and a leftover 1 or 2 is synced after the loop.
			if(c == 3) {
				context.syncIntermediate(account);
				c = 0;
			}
		}
		if(c > 0)
			context.syncIntermediate(account);
		
	}

}
