/*
 * Background sync task that loads ids whose state for one PostStatus has changed and passes them,
 * with the invert flag and the caller's posts container, to updateSimpleChangedStatuses. The
 * caller also supplies the start time and the MaxCrawlContainer that go straight into the reader
 * call. It has no SyncItem of its own and runs at priority 202.
 */
package ru.valrazo.sync.newtasks;

import java.util.List;

import ru.seldalin.task.ProgressListener;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.model.MaxCrawlContainer;
import ru.qualatix.greader.model.NewPostsContainer;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.ValraZo;
import ru.logs.Logs;

public final class LoadSimpleStatusTask extends NewSyncTask {
	private final long lastUpdate;
	private final PostStatus status;
	private final boolean invert;
	private final MaxCrawlContainer maxContainer;
	private final NewPostsContainer postsContainer;

	public LoadSimpleStatusTask(long accountId, GoogleReader reader, ProgressListener<SyncTaskProgress> syncTaskProgressProgressListener, long lastUpdate, PostStatus status, boolean invert, MaxCrawlContainer maxContainer, NewPostsContainer postsContainer) {
		super(accountId, reader, syncTaskProgressProgressListener, null);
		this.lastUpdate = lastUpdate;
		this.status = status;
		this.invert = invert;
		this.maxContainer = maxContainer;
		this.postsContainer = postsContainer;
	}

	@Override
	protected boolean isRoot(Exception e) {
		return false;
	}

	@Override
	protected void doInBackground() throws Exception {
		// invert swaps the two tags: false asks for addStatusGoogleTag items excluding
		// removeStatusGoogleTag, true asks for removeStatusGoogleTag items excluding
		// addStatusGoogleTag, in both cases at most 1000 ids with lastUpdate as the start time.
		final List<String> ids = reader.getIds(invert ? status.removeStatusGoogleTag : status.addStatusGoogleTag, 1000, invert ? status.addStatusGoogleTag : status.removeStatusGoogleTag, lastUpdate, null, maxContainer);
		if (Logs.enabled) {
			Logs.d("Sync", "LoadSimpleStatusTask ids.size=" + ids.size());
		}
		ValraZo.getNewSyncDao().updateSimpleChangedStatuses(status, invert, ids, postsContainer);
	}

	@Override
	protected int getPriority() {
		return 202;
	}
}
