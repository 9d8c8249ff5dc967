/*
 * Pages through the kept-unread stream twenty entries at a time, excluding read items. Each page
 * is stored through dao.updatePosts until a page is empty, no continuation is returned or the task
 * is cancelled.
 */
package ru.qualatix.sync;

import java.util.Map;

import ru.qualatix.myreader.model.AtomResult;
import ru.qualatix.myreader.model.Cat;
import ru.qualatix.myreader.model.Feed;

public final class LoadKeptUnreadTask extends AbstractSyncTask {

	private final Map<String, Feed> feeds;
	private final Map<String, Cat> cats;

	public LoadKeptUnreadTask(MainSyncTask parent,
			Map<String, Feed> feeds,
			Map<String, Cat> cats) {
		super(parent);
		this.feeds = feeds;
		this.cats = cats;
	}

	@Override
	public int getPriority() {
		return 20;
	}

	@Override
	protected SyncTaskType getTaskType() {
		return SyncTaskType.LOAD_KEPT_UNREAD;
	}

	@Override
	protected void doInBackground0() throws Exception {
		AtomResult result = engine.getAtom("kept-unread", 20, null,
				"user/-/state/com.google/read", false);

		// If the first page is empty, nothing is stored; otherwise each page's continuation token
		// selects the next page.
		while (result.entries.size() != 0) {
			dao.updatePosts(account.id, result, feeds, cats, true);
			// Cancellation is checked only between pages, so a page already fetched is always
			// stored.
			if (result.continuation != null && !isCancelled())
				result = engine
						.getAtom("kept-unread", 20, result.continuation,
								"user/-/state/com.google/read", false);
			else
				break;
		}
	}

}
