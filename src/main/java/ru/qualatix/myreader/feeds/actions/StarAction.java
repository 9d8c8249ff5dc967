/*
 * Swipe action that calls star on the post. Its icon shows whether the post is currently starred.
 */
package ru.qualatix.myreader.feeds.actions;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.model.PostStatus;
import ru.qualatix.myreader.newimpl.post.PostFragment;

public class StarAction extends AbstractPostAction {
	public StarAction(PostFragment post) {
		super(post);
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
        post.star();
	}

	@Override
	public int getIconResource() {
		return post.getStatus(PostStatus.STARRED) ?
				R.drawable.status_starred :
				R.drawable.status_starred_s;
	}
}
