/*
 * Swipe action that loads the previous post; it is disabled on the first post.
 */
package ru.qualatix.myreader.feeds.actions;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.newimpl.post.PostFragment;

public class LoadPrevAction extends AbstractPostAction {
	public LoadPrevAction(PostFragment post) {
		super(post);
	}

	@Override
	public boolean canExecute() {
		return !post.isFirst();
	}

	@Override
	public void execute() {
        post.loadPrev();
	}

	@Override
	public int getIconResource() {
		return R.drawable.arrow_left;
	}
}
