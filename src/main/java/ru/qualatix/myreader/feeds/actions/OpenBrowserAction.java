/*
 * Swipe action that always opens the post in a browser, with a globe icon.
 */
package ru.qualatix.myreader.feeds.actions;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.newimpl.post.PostFragment;

public class OpenBrowserAction extends AbstractPostAction {
	public OpenBrowserAction(PostFragment post) {
		super(post);
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
        post.showBrowser();
	}

	@Override
	public int getIconResource() {
		return R.drawable.tree_globe;
	}
}
