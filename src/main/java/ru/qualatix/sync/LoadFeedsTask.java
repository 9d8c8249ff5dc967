/*
 * Fetches the account's subscriptions and tags from the sync engine and stores them through the
 * DAO. Both engine calls fill the same SortInfo. It is then passed to updateFeeds with the
 * engine's ordering, the built categories and the feeds and cats maps given to the constructor.
 */
package ru.qualatix.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.qualatix.common.UrlTools;
import ru.qualatix.myreader.model.Cat;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.SortInfo;

public final class LoadFeedsTask extends AbstractSyncTask {

	private final Map<String, Feed> feeds;
	private final Map<String, Cat> cats;

	public LoadFeedsTask(MainSyncTask parent, Map<String, Feed> feeds,
			Map<String, Cat> cats) {
		super(parent);
		this.feeds = feeds;
		this.cats = cats;
	}

	@Override
	public int getPriority() {
		return 100;
	}

	@Override
	protected SyncTaskType getTaskType() {
		return SyncTaskType.LOAD_FEEDS;
	}

	@Override
	protected void doInBackground0() throws Exception {
		SortInfo si = new SortInfo(new HashMap<String, String>(),
				new HashMap<String, Integer>());
		List<Feed> subsc = engine.getSubscriptions(si);
		List<String> tags = engine.getTags(si);
		List<Cat> categories = new ArrayList<Cat>(tags.size());
		// Each tag becomes a category with id 0, named by its last path segment, except the
		// blogger-following, broadcast and starred states; the broadcast test also matches
		// broadcast-friends, which is why that tag is added back after the loop.
		for (String t : tags) {
			if (t.contains("/state/com.blogger/blogger-following")
					|| t.contains("/state/com.google/broadcast")
					|| t.contains("/state/com.google/starred"))
				continue;
			categories.add(new Cat(0L, t, UrlTools
					.getLastPathSegment(t)));
		}
		// also load shared items from friends
		categories.add(new Cat(0L,
				"user/-/state/com.google/broadcast-friends", "broadcast-friends"));
		// Everything goes to the DAO in one call, with the SortInfo as filled by the two engine
		// calls.
		dao.updateFeeds(account.id, subsc, feeds, cats, categories, si,
				engine.getOrdering());
	}

}
