/*
 * Background sync task that asks the reader for ids in the reading-list state, excluding the read
 * state, and hands the list to the DAO's updateAllUnread for one account. It runs under a SyncItem
 * of kind CHANGES, and its priority 203 sits one above LoadSimpleStatusTask's 202.
 */
package ru.valrazo.sync.newtasks;

import java.util.List;
import java.util.Set;

import ru.seldalin.task.ProgressListener;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.model.MaxCrawlContainer;
import ru.qualatix.greader.model.NewPostsContainer;
import ru.valrazo.ValraZo;
import ru.valrazo.Settings;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;

public final class LoadChangedStatusesTask extends NewSyncTask {
	private final NewPostsContainer postsContainer;

	public LoadChangedStatusesTask(long accountId, GoogleReader reader, ProgressListener<SyncTaskProgress> syncTaskProgressProgressListener, NewPostsContainer postsContainer) {
		super(accountId, reader, syncTaskProgressProgressListener, new SyncItem(accountId, Sync.CHANGES));
		this.postsContainer = postsContainer;
	}

	@Override
	protected boolean isRoot(Exception e) {
		return false;
	}

	@Override
	protected void doInBackground() throws Exception {
		Settings.getLastStatusUpdateTime(accountId);

		Set<LoadSimpleStatusTask> waitFor = null;
		MaxCrawlContainer container = null;
		// The 10000 limit is passed in one call, and the three trailing nulls leave out the start
		// time and max-crawl container that LoadSimpleStatusTask supplies.
		List<String> ids = reader.getIds("state/com.google/reading-list", 10000, "state/com.google/read", null, null, null);
		ValraZo.getNewSyncDao().updateAllUnread(accountId, ids);

		if (waitFor != null) {
			for (LoadSimpleStatusTask sync : waitFor) {
				checkAndThrow(sync.get());
			}
			Settings.setLastStatusUpdateTime(accountId, container.getMax());
		}
	}

	@Override
	protected int getPriority() {
		return 203;
	}
}
