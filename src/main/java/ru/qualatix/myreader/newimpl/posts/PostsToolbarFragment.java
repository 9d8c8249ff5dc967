package ru.qualatix.myreader.newimpl.posts;

import android.os.Bundle;

import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.newimpl.feeds.FeedsToolbarFragment;
import ru.qualatix.myreader.progress.ProgressDialog;
import ru.qualatix.myreader.services.MarkAsReadTask;

/**
 * Toolbar of the phone post list: the feed list's toolbar, except that marking read covers only
 * this list and then closes it through the ClosePosts broadcast.
 */
public class PostsToolbarFragment extends FeedsToolbarFragment {

	private long accountId;
	private long parentId;
	private PostListType type = PostListType.CAT;

	/**
	 * Keys: accountId, parentId and type (a PostListType name). Needs onCreateView to have run.
	 */
	public void initFromArgs(Bundle args) {
		accountId = args.getLong("accountId");
		parentId = args.getLong("parentId");
		type = PostListType.valueOf(args.getString("type"));
		initFromArguments(args);
	}

	@Override
	protected void markAllAsRead() {
		ProgressDialog.showProgressDialog(getActivity(),
				new MarkAsReadTask(accountId, parentId, type, Global.getType(), null, null,
						"ru.qualatix.myreader.ClosePosts"));
	}
}
