/*
 * Swipe action that always returns from the post to the list.
 */
package ru.qualatix.myreader.feeds.actions;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.newimpl.post.PostFragment;

public class GoBackAction extends AbstractPostAction {
	public GoBackAction(PostFragment post) {
		super(post);
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
        post.goBackToList();
	}

	@Override
	public int getIconResource() {
		return R.drawable.ic_menu_revert;
	}
}
