/*
 * Swipe action that shares the post and always shows the share icon.
 */
package ru.qualatix.myreader.feeds.actions;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.newimpl.post.PostFragment;

public class ShareAction extends AbstractPostAction {
	public ShareAction(PostFragment post) {
		super(post);
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
        post.share();
	}

	@Override
	public int getIconResource() {
		return R.drawable.ic_menu_share;
	}
}
